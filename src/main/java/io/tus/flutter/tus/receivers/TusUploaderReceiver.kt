/*
 * String constants for uploader events: a broadcast action name, keys for progress, completion,
 * error, uploaded information, published post and plugin teardown, and "1" as the true flag.
 */
package io.tus.flutter.tus.receivers

class TusUploaderReceiver {
    companion object {
        const val ACTION = "tus.uploader.receiver.locals.TusUploaderReceiver"
        const val ON_GET_UPLOADED_INFORMATION: String = "on_get_uploaded_information"
        const val ON_POST_PUBLISHED: String = "on_post_published"
        const val ON_PROGRESS: String = "on_progress"
        const val ON_COMPLETE: String = "on_complete"
        const val ON_ERROR: String = "on_error"
        const val DESTROY_PLUGIN: String = "destroy_plugin"
        const val TRUE: String = "1"
    }

}
