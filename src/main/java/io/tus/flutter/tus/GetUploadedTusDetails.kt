/*
 * Fetches upload details with a GET request on an IO coroutine and reports them through
 * GetUploadedTusDetailsCallBack. A success passes the JSON body's video_key, a known server
 * message becomes error text, and a failed connection, a failed status or an empty body all pass
 * null. The callback runs on an IO dispatcher thread, not on the caller's thread.
 */
package io.tus.flutter.tus

import android.util.Log
import com.google.gson.GsonBuilder
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class GetUploadedTusDetails(
    private val url: String,
    private val headersForAdd: HashMap<String, String>
) {
    fun execute(callBack: GetUploadedTusDetailsCallBack) = GlobalScope.launch(Dispatchers.IO) {
        val client = OkHttpClient()
        val request = Request.Builder()
        // Each map entry is added as a header before the URL and GET method are set on this
        // builder in the call below.
        for((k, v) in headersForAdd.entries) {
            request.addHeader(k, v)
        }
        // A failed connection reports null, like a failed status.
        val response = try {
            client.newCall(request.url(url)
                .get()
                .build()
            ).execute()
        } catch (e: IOException) {
            callBack.onResult(null)
            return@launch
        }
        // The body is read once, before the status check; an unreadable body becomes null and is
        // then handled like an empty one.
        val responseData = try { response.body?.string() } catch (e: IOException) { null }

        if(response.isSuccessful) {
            if(responseData.isNullOrEmpty()) {
                callBack.onResult(null)
            } else {
                val gson = GsonBuilder().create()
                val responseMap = gson.fromJson(responseData, HashMap::class.java) as HashMap<String, String>
                Log.d("responseMap", responseMap.toString())
                Log.d("message", responseMap["message"] ?: "null")
                // Only this exact message becomes an error; any other message, or none, goes on to
                // the video_key lookup.
                if(responseMap["message"] != null && responseMap["message"] == "File type not supported") {
                    callBack.onError("Video format not supported")
                } else {
                    // A map without video_key passes null, the same value a failure passes.
                    callBack.onResult(responseMap["video_key"])
                }
            }
        } else {
            callBack.onResult(null)
        }
    }
}
