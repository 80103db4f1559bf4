package io.tus.flutter.tus

import android.util.Log
import com.google.gson.GsonBuilder
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Sends body as a URL-encoded form POST and reports whether the JSON reply holds a post_id.
 */
class CreatePostRpc(
    private val url: String,
    private val body: HashMap<String, String>
) {
    fun execute(callBack: CreatePostRpcCallBack) = GlobalScope.launch(Dispatchers.IO) {
        val client = OkHttpClient()

        val formBodyBuilder = FormBody.Builder()

        // Add form fields from the body HashMap

        for((k, v) in body.entries) {
            formBodyBuilder.add(k, v)
        }



        // Build the request body
        val requestBody = formBodyBuilder.build()

        // Build the request
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // A failed connection reports false, like any other failed post.
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            callBack.onResult(false)
            return@launch
        }
        // The body can be read only once, so it is kept here for the checks below. A body that
        // cannot be read counts as empty.
        var responseData = try { response.body?.string() } catch (e: IOException) { null }

        // Only a 2xx status with a non-empty body containing "post_id" reports true; every other
        // case reports false.
        if(response.isSuccessful) {
            if(responseData.isNullOrEmpty()) {
                callBack.onResult(false)
            } else {
                val gson = GsonBuilder().create()
                val responseMap = gson.fromJson(responseData, HashMap::class.java) as HashMap<String, String>
                Log.d("log",responseMap.toString())
                val status = responseMap["post_id"] != null
                callBack.onResult(status)
            }
        } else {
            callBack.onResult(false)
        }
    }
}
