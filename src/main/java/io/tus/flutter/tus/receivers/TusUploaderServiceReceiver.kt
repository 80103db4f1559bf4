/*
 * Turns incoming broadcasts into callback calls. A JSON extra becomes an endpoint and a string
 * body passed to onCreatePostAfterUpload, while a non-empty check extra triggers
 * checkPostForPublish.
 */
package io.tus.flutter.tus.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.GsonBuilder
import com.google.gson.internal.LinkedTreeMap

// For getting callback from background uploading service
class TusUploaderServiceReceiver(
    private val tusUploaderServiceReceiverCallback: TusUploaderServiceReceiverCallback
) : BroadcastReceiver() {

    companion object {
        const val ACTION = "tus.uploader.receiver.locals.TusUploaderServiceReceiver"
        const val CREATE_POST_AFTER_UPLOAD: String = "create_post_after_upload"
        const val CHECK_POST_FOR_PUBLISH: String = "check_post_for_publish"
        const val TRUE: String = "1"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            // When both extras are present, the create-post extra wins, so each broadcast runs at
            // most one callback.
            if (!intent.getStringExtra(CREATE_POST_AFTER_UPLOAD).isNullOrEmpty()) {
                val value = intent.getStringExtra(CREATE_POST_AFTER_UPLOAD)
                // The JSON must be an object holding a string endPoint and a nested object body;
                // otherwise the casts throw inside onReceive.
                val mapping = GsonBuilder().create().fromJson(
                    value,
                    HashMap::class.java
                ) as HashMap<String, *>
                val endPoint = mapping["endPoint"] as String
                val body = mapping["body"] as LinkedTreeMap<String, String>
                val result = HashMap<String, String>()
                // Copies Gson's tree map into a plain HashMap, so {"title":"x"} becomes title → x.
                for ((key, data) in body.entries) {
                    result[key] = data
                }
                tusUploaderServiceReceiverCallback.onCreatePostAfterUpload(endPoint, result)
            } else if (!intent.getStringExtra(CHECK_POST_FOR_PUBLISH).isNullOrEmpty()) {
                tusUploaderServiceReceiverCallback.checkPostForPublish()
            }
        }
    }
}
