/*
 * Uploads a local file to a tus server with TusClient and reports progress, errors and the
 * finished upload URL through HandleFileUploadCallback. execute runs the upload on the IO
 * dispatcher. cancel launches on Main plus this class's job, sets the shared disposed flag,
 * finishes the current uploader and cancels the job. The upload loop checks that flag after each
 * progress report, so a cancel stops it only between chunks.
 */
package io.tus.flutter.tus

import io.tus.java.client.ProtocolException
import io.tus.java.client.TusClient
import io.tus.java.client.TusExecutor
import io.tus.java.client.TusUpload
import io.tus.java.client.TusUploader
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HandleFileUploadV2(val client: TusClient,
                         private val uploadFileUrl:  String,
                         private val metadata: HashMap<String, String>,
                         private val callBack: HandleFileUploadCallback) : CoroutineScope {

    /**
     * Set by dispose and read by the upload loop, which may run on another thread, so it is
     * volatile.
     */
    @Volatile
    private var disposed: Boolean = false
    /**
     * Set by each executor attempt and set back to null by dispose.
     */
    private var uploader: TusUploader? = null
    private var job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel() = launch {dispose()}

    private suspend fun dispose() = withContext(Dispatchers.IO) {
        try {
            disposed = true
            uploader?.finish()
            uploader = null
        } catch (e: Exception){}
        // This runs even when finish throws, because the catch above ignores every exception.
        job.cancel()
    }

    suspend fun execute() = doInBackground()

    private suspend fun doInBackground() = withContext(Dispatchers.IO) {
        val errorMsg = ""
        val videoFile = File(uploadFileUrl)
        val upload : TusUpload

        try {
            upload = TusUpload(videoFile)
            // The caller's metadata map is changed in place, so any filename entry already in it
            // is replaced.
            metadata["filename"] = videoFile.name
            upload.metadata = metadata
        } catch (e: FileNotFoundException){
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            val errorMap = hashMapOf<String, String?>(
                "error" to e.message,
                "reason" to sw.toString()
            )
            // A missing file reports its message and returns before any network call.
            callBack.onError(e.message ?: errorMsg)
            return@withContext
        }

        val executor = object : TusExecutor() {
            override fun makeAttempt() {
                uploader = client.resumeOrCreateUpload(upload)
                if (uploader != null) {
                    do {
                        val totalBytes = upload.size
                        val bytesUploaded: Long = uploader!!.offset
                        // For example, 2,500,000 of 10,000,000 bytes gives 0.25, printed as
                        // 025.00%; an empty file gives 0/0, which is NaN for Double.
                        val progress = bytesUploaded.toDouble() / totalBytes
                        System.out.printf(
                            "Upload at %06.2f%%.\n",
                            100 * progress
                        )
                        callBack.onProgressChanged(progress)
                        // Progress is reported before each chunk is sent, so the last report shows
                        // the full offset unless a cancel breaks out first.
                        if (disposed) {
                            break
                        }
                    } while (uploader!!.uploadChunk() > -1)
                    uploader?.finish()
                    callBack.onComplete(uploader!!.uploadURL.toString())
                }
            }
        }

        try {
            // Every exception type leads to the same onError call, with its message or empty text
            // when it has none.
            executor.makeAttempts()
        } catch (e: ProtocolException) {
            callBack.onError(e.message ?: errorMsg)
        } catch (e: IOException) {
            callBack.onError(e.message ?: errorMsg)
        } catch (e: Exception) {
            callBack.onError(e.message ?: errorMsg)
        }

    }
}
