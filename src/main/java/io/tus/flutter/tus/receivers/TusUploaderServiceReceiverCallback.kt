/*
 * Actions TusUploaderServiceReceiver invokes: create a post, or check it for publishing.
 */
package io.tus.flutter.tus.receivers

interface TusUploaderServiceReceiverCallback {
    fun onCreatePostAfterUpload(apiUrl: String, body: HashMap<String, String>)
    fun checkPostForPublish()
}
