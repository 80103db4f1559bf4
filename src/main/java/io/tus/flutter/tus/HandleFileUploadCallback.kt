/*
 * Receives progress as a fraction, error text, and the upload URL.
 */
package io.tus.flutter.tus

interface HandleFileUploadCallback {
    fun onProgressChanged(progress: Double)
    fun onError(error: String)
    fun onComplete(url: String)
}
