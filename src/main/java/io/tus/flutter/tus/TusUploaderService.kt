package io.tus.flutter.tus

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ListenableWorker
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.tus.android.client.TusPreferencesURLStore
import io.tus.flutter.tus.receivers.TusUploaderReceiver
import io.tus.flutter.tus.receivers.TusUploaderServiceReceiver
import io.tus.flutter.tus.receivers.TusUploaderServiceReceiverCallback
import io.tus.java.client.TusClient
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every notification posted by this service uses this channel.
 */
private const val CHANNEL_ID = "TusForegroundUploading"

/**
 * TusUploaderService is the main service responsible for:
 * - Uploading media files using the Tus protocol.
 * - Sending the uploaded url
 * - Reporting upload progress, results, and errors via Broadcast Receivers.
 *
 * This service handles video uploads using the TUS protocol. It manages the upload lifecycle, sends progress updates
 * and reports the result back to the calling module via a broadcast receiver.
 *
 * It also allows for:
 * - Enabling resumable uploads by storing information about the upload state.
 * - Enables resumable uploads of large media files via [TusPreferencesURLStore].
 * - Provides optional support for posting metadata to a remote API after successful upload.
 *
 */
class TusUploaderService : Service(), HandleFileUploadCallback, TusUploaderServiceReceiverCallback {
    /**
     * Set in onDestroy. Upload callbacks check it so that nothing is broadcast or shown for a
     * service that has already been destroyed.
     */
    private var stopped = false
    private var client: TusClient? = null
    private val receiver = TusUploaderServiceReceiver(this)
    private var apiForCreatePost: String? = null
    private var bodyForCreatePost: HashMap<String, String>? = null
    private lateinit var uploadHandler: HandleFileUploadV2
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var headers: HashMap<String, String>
    lateinit var notificationManager: NotificationManager
    private lateinit var endpointUrl: String
    private lateinit var metaData: HashMap<String, String>
    private lateinit var fileUploadUrl: String

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Incoming commands use the "TusUploaderServiceReceiver" action. Outgoing events use
        // "TusUploaderReceiver", so the service never receives its own broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            receiver,
            IntentFilter(TusUploaderServiceReceiver.ACTION)
        )
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // The manager is needed on every version, for the error and post notifications.
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * Starts the service and initializes upload logic when called via start command.
     *
     * Reads the received intent, sets up the notification and starts the upload.
     * The service is not restarted if the system stops it.
     *
     * @param intent The starting intent
     * @param flags Additional flags
     * @param startId A unique integer representing this specific request to start
     *
     * @see [HandleFileUploadV2]
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Missing extras become empty strings, and the checks below treat them as absent.
        val headersJson = intent?.getStringExtra("headers") ?: ""
        val metaDataJson = intent?.getStringExtra("metaData") ?: ""
        fileUploadUrl = intent?.getStringExtra("fileUploadUrl") ?: ""
        endpointUrl = intent?.getStringExtra("endpointUrl") ?: ""

        // If any of the three extras is empty, headers and metaData stay uninitialized. Reading
        // them in startUploading then throws, and the outer catch there reports it.
        if (headersJson.isNotEmpty() && metaDataJson.isNotEmpty() && fileUploadUrl.isNotEmpty()) {
            val gson = GsonBuilder().create()
            headers = gson.fromJson(headersJson, HashMap::class.java) as HashMap<String, String>
            metaData = gson.fromJson(metaDataJson, HashMap::class.java) as HashMap<String, String>
        }

        // Only on Android O and later is the service put in the foreground, with the progress
        // notification as ID 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Uploading video")
                .setSmallIcon(android.R.drawable.ic_menu_upload)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
            val notification = notificationBuilder.build()
            startForeground(1, notification)
        }
        // This file backs TusPreferencesURLStore in startUploading, so it must be set before the
        // upload starts.
        sharedPreferences = getSharedPreferences("tus", MODE_PRIVATE)

        startUploading()
        // The system does not restart the service after killing it. Resuming relies on the stored
        // URL store instead.
        return START_NOT_STICKY
    }

    /**
     * GlobalScope is not tied to the service's lifetime. onDestroy stops the work through
     * uploadHandler.cancel instead.
     */
    private fun startUploading() : Job = GlobalScope.launch(Dispatchers.IO) {
        try {
            // An empty endpoint reports "InvalidEndpointUrl", and onError stops the service.
            if (endpointUrl.isEmpty()) {
                onError("InvalidEndpointUrl")
                return@launch
            }

            client = TusClient();
            // Resume state is kept in the "tus" preferences, so an interrupted upload can continue
            // in a later service instance.
            client!!.enableResuming(TusPreferencesURLStore(sharedPreferences))
            // A malformed endpoint reports "InvalidEndpointUrl" too.
            try {
                client!!.setUploadCreationURL(URL(endpointUrl))
            } catch (e: MalformedURLException) {
                onError("InvalidEndpointUrl")
                return@launch
            }

            client?.setHeaders(headers)
            uploadHandler = HandleFileUploadV2(
                client!!,
                fileUploadUrl,
                metaData,
                this@TusUploaderService
            )
            uploadHandler.execute()
        } catch (e: Exception) {
            // Any exception during setup, such as headers left uninitialized by a missing extra,
            // is reported through onError, which stops the service. The Result value is discarded.
            onError(e.toString())
            ListenableWorker.Result.failure()
        }
    }

    /**
     * Invoked as the upload progresses.
     *
     * Sends upload progress to the calling module
     * and updates the Android notification with percentage completion.
     *
     * @param progress A value between 0.0 and 1.0 indicating upload progress.
     */
    override fun onProgressChanged(progress: Double) {
        if (stopped) {
            return
        }
        // Below Android O, notificationBuilder is never initialized. This catch absorbs that, so
        // progress is still broadcast.
        try {
            // Progress runs from 0.0 to 1.0 and is scaled to a bar of 100. For example, 0.42
            // becomes 42.
            notificationBuilder.setProgress(100, (progress * 100).toInt(), false)
            notificationManager.notify(1, notificationBuilder.build())
        } catch (e: Exception) {
        }
        val intent = Intent(TusUploaderReceiver.ACTION)
        intent.putExtra(TusUploaderReceiver.ON_PROGRESS, progress)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Called when the upload fails.
     *
     * Sends the error message to the calling module
     *
     * @param error Description of the error
     */
    override fun onError(error: String) {
        if (stopped) {
            return
        }
        sendError(error)
        // An error notification is shown only when a post was requested. ID 400 is shared by every
        // error notification, so a newer one replaces the older one.
        if(apiForCreatePost != null) {
            val builder =
                NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("An error occurred while posting")
                    .setSmallIcon(android.R.drawable.ic_menu_upload)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
            notificationManager.notify(400, builder.build())
        }
        this.stopSelf()
    }

    /**
     * internal function for sending
     * error messages to the broadcast receiver.
     *
     * @param error Error text
     */
    fun sendError(error: String) {
        val intent = Intent(TusUploaderReceiver.ACTION)
        intent.putExtra(TusUploaderReceiver.ON_ERROR, error)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Fetches the details of the uploaded video and posts them to the stored API.
     *
     * @param detailsUrl URL of the uploaded file.
     */
    private fun createPost(detailsUrl: String) : Job = GlobalScope.launch(Dispatchers.IO) {
        // A post is made only when both the API and the body are stored.
        if (apiForCreatePost == null || bodyForCreatePost == null) {
            return@launch
        }
        GetUploadedTusDetails(
            detailsUrl, headers
        ).execute(object : GetUploadedTusDetailsCallBack {
            override fun onResult(videoKey: String?) {
                if (videoKey == null) {
                    sendError("An error occurred while getting uploading details")
                    val builder =
                        NotificationCompat.Builder(this@TusUploaderService, CHANNEL_ID)
                            .setContentTitle("An error occurred while getting uploading details")
                            .setSmallIcon(android.R.drawable.ic_menu_upload)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                    notificationManager.notify(
                        400,
                        builder.build()
                    )
                    stopSelf()
                } else {
                    // Both values were checked for non-null at the start of createPost.
                    val url = apiForCreatePost as String
                    val body = bodyForCreatePost as HashMap<String, String>
                    // This writes into the stored map itself, so a later checkPostForPublish also
                    // returns the "video" entry.
                    body["video"] = videoKey
                    CreatePostRpc(url, body).execute(object : CreatePostRpcCallBack {
                        override fun onResult(successful: Boolean) {
                            // Removes the progress notification (ID 1) before the result
                            // notification is shown.
                            notificationManager.cancel(1)
                            if (successful) {
                                val intent =
                                    Intent(TusUploaderReceiver.ACTION)
                                intent.putExtra(TusUploaderReceiver.ON_POST_PUBLISHED, url)
                                LocalBroadcastManager.getInstance(applicationContext)
                                    .sendBroadcast(intent)

                                val builder =
                                    NotificationCompat.Builder(
                                        this@TusUploaderService,
                                        CHANNEL_ID
                                    )
                                        .setContentTitle("Post successfully published")
                                        .setSmallIcon(android.R.drawable.ic_menu_upload)
                                        .setPriority(NotificationCompat.PRIORITY_MAX)
                                notificationManager.notify(
                                    200,
                                    builder.build()
                                )
                            } else {
                                sendError("An error occurred while posting")
                                val builder =
                                    NotificationCompat.Builder(this@TusUploaderService, CHANNEL_ID)
                                        .setContentTitle("An error occurred while posting")
                                        .setSmallIcon(android.R.drawable.ic_menu_upload)
                                        .setPriority(NotificationCompat.PRIORITY_MAX)
                                notificationManager.notify(
                                    400,
                                    builder.build()
                                )
                            }
                            this@TusUploaderService.stopSelf()
                        }
                    })
                }
            }

            override fun onError(text: String) {
                sendError(text)
                val builder =
                    NotificationCompat.Builder(this@TusUploaderService, CHANNEL_ID)
                        .setContentTitle(text)
                        .setSmallIcon(android.R.drawable.ic_menu_upload)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                notificationManager.notify(400, builder.build())
                stopSelf()
            }
        })
    }

    /**
     * Called after a successful upload.
     *
     * Sends an event to the calling module or, if an API is stored, posts the video to it.
     *
     * @param url URL of the uploaded file
     */
    override fun onComplete(url: String) {
        if (stopped) {
            return
        }
        // With a stored API, the upload URL is not sent as on_complete. It goes to createPost, and
        // stopSelf waits until the post succeeds or fails.
        if (apiForCreatePost != null) {
            createPost(url)
        } else {
            val intent = Intent(TusUploaderReceiver.ACTION)
            intent.putExtra(TusUploaderReceiver.ON_COMPLETE, url)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            stopSelf()
        }
    }

    /**
     * Cancels the upload, releases the client and stops taking commands.
     */
    override fun onDestroy() {
        // The handler is assigned only inside the upload coroutine, and never when the endpoint is
        // empty. The service can therefore be destroyed before it exists.
        if (::uploadHandler.isInitialized) {
            uploadHandler.cancel()
        }
        client = null
        stopped = true
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    /**
     * Stores API and metadata for later use.
     *
     * @param apiUrl API to call
     * @param body Request body to include video ID
     */
    override fun onCreatePostAfterUpload(apiUrl: String, body: HashMap<String, String>) {
        // These must arrive before onComplete, or the upload finishes without posting.
        this.apiForCreatePost = apiUrl
        this.bodyForCreatePost = body
    }

    /**
     * Sends back the stored post body as JSON when requested.
     *
     * Broadcasts stored upload info so that the calling module can optionally handle post-upload steps.
     */
    override fun checkPostForPublish() {
        val gson: Gson = GsonBuilder().create()
        // Sends an empty string when no post body is stored.
        val json = if (bodyForCreatePost!=null) gson.toJson(bodyForCreatePost) else ""
        val intent = Intent(TusUploaderReceiver.ACTION)
        intent.putExtra(TusUploaderReceiver.ON_GET_UPLOADED_INFORMATION, json)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

}
