/*
 * Receives the video key, null on failure, or error text.
 */
package io.tus.flutter.tus

interface GetUploadedTusDetailsCallBack {
    fun onResult(videoKey: String?)
    fun onError(text: String)
}
