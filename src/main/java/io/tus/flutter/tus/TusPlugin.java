/*
 * Connects a Flutter method channel to a background upload service on Android. Calls from Dart
 * start or stop the service, or send it requests as local broadcasts on
 * TusUploaderServiceReceiver.ACTION. The service's progress, error, completion and status
 * broadcasts on TusUploaderReceiver.ACTION arrive in onReceive and are passed back to Dart as
 * channel calls. The channel, the application context and the last endpoint URL are instance
 * fields, shared by the call handler and the receiver side. destroy clears them when a
 * destroy-plugin broadcast arrives.
 */
package io.tus.flutter.tus;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.tus.flutter.tus.receivers.TusUploaderReceiver;
import io.tus.flutter.tus.receivers.TusUploaderServiceReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * The class is itself the BroadcastReceiver, so one instance both handles channel calls and
 * receives the upload service's broadcasts, and it can answer with its own channel.
 */
public class TusPlugin extends BroadcastReceiver implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Channel calls only reach this handler when the Dart side opens a channel under this same
     * name.
     */
    private static final String CHANNEL = "io.tus.flutter_service";
    private MethodChannel methodChannel;
    private Context myAppContextRef;
    /**
     * Set by each uploadFile call and echoed in the progress, error and completion callbacks, so
     * they report the endpoint of the latest upload request on this instance.
     */
    private String endPointUrl;

    /**
     * Entry point for the older plugin registration; it wires a fresh instance exactly as
     * onAttachedToEngine does.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL);
        TusPlugin instance = new TusPlugin();
        instance.methodChannel = channel;
        instance.myAppContextRef = registrar.context();
        channel.setMethodCallHandler(instance);
        LocalBroadcastManager.getInstance(registrar.context())
                .registerReceiver(instance, new IntentFilter(TusUploaderReceiver.ACTION));
    }

    /**
     * Returns null once destroy has run, so no upload, stop or broadcast call should follow
     * destroy on the same instance.
     */
    private Context appContext() {
        return myAppContextRef;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The engine-attached object does not serve the channel; a new instance does, and it is
        // also the registered receiver. That is why detaching has to reach that instance through a
        // broadcast.
        MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);
        TusPlugin instance = new TusPlugin();
        instance.methodChannel = channel;
        instance.myAppContextRef = flutterPluginBinding.getApplicationContext();
        channel.setMethodCallHandler(instance);
        LocalBroadcastManager.getInstance(flutterPluginBinding.getApplicationContext())
                .registerReceiver(instance, new IntentFilter(TusUploaderReceiver.ACTION));
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Each branch answers result exactly once; unknown method names get notImplemented.
        switch (call.method) {
            case "uploadFile":
                createUpload(call, result);
                break;
            case "getUploadingInformation":
                getUploadingInformation();
                result.success(null);
                break;
            case "destroyUploading":
                stopUploading();
                result.success(true);
                break;
            case "createPostAfterUpload":
                createPostAfterUpload(call, result);
                break;
            case "getPlatformVersion":
                result.success("Android " + android.os.Build.VERSION.RELEASE);
                break;
            default:
                result.notImplemented();
        }
    }

    private void createPostAfterUpload(MethodCall methodCall, Result result) {
        // The arguments must be a map from Dart, or the cast throws.
        HashMap<String, Object> data = (HashMap<String, Object>) methodCall.arguments;
        if (data.containsKey("endPoint") && data.containsKey("body")) {
            final String url = (String) data.get("endPoint");
            final HashMap<String, Object> body = (HashMap<String, Object>) data.get("body");
            final HashMap<String, Object> bodyRequest = new HashMap<>();
            bodyRequest.put("endPoint", url);
            bodyRequest.put("body", body);
            // The endpoint and body are rebuilt into a new map and sent as one JSON string,
            // because broadcast extras here carry strings, not nested maps.
            final String json = new Gson().toJson(bodyRequest);
            final Intent createPostAfterUpload = new Intent(TusUploaderServiceReceiver.ACTION);
            createPostAfterUpload.putExtra(TusUploaderServiceReceiver.CREATE_POST_AFTER_UPLOAD, json);
            LocalBroadcastManager.getInstance(appContext()).sendBroadcast(createPostAfterUpload);
            // True means only that the request was broadcast to the service, not that the post was
            // created.
            result.success(true);
        } else {
            result.error("ErrorCreateUpload", "endpoint ot body is empty", "");
        }
    }

    private void getUploadingInformation() {
        final HashMap<String, Object> uploaderInformation = new HashMap<>();
        // The call itself is answered with null. The information arrives as an "uploadedStatus"
        // channel call, either directly or after the service replies.
        final Boolean isRunning = isUploadRunning();
        uploaderInformation.put("isRunning", isRunning);
        // While the service runs, the status is asked of it, and its reply comes back through
        // onReceive and onGetUploadedInformation. Otherwise the answer is sent at once with
        // isRunning false and no post.
        if (isRunning) {
            final Intent getPostUploaded = new Intent(TusUploaderServiceReceiver.ACTION);
            getPostUploaded.putExtra(TusUploaderServiceReceiver.CHECK_POST_FOR_PUBLISH, TusUploaderServiceReceiver.TRUE);
            LocalBroadcastManager.getInstance(appContext()).sendBroadcast(getPostUploaded);
        } else {
            methodChannel.invokeMethod("uploadedStatus", uploaderInformation);
        }
    }

    private void createUpload(MethodCall methodCall, Result result) {
        // Only a null endpoint is rejected below; an empty endpoint string passes on to the
        // service.
        HashMap<String, Object> requestData = (HashMap<String, Object>) methodCall.arguments;
        // Assigned before validation, so a rejected call still replaces the URL that later
        // callbacks report.
        endPointUrl = (String) requestData.get("endpointUrl");
        if (endPointUrl == null) {
            result.error("InvalidEndpointURL", "endpoint url is empty", "endpoint url is empty");
            return;
        }

        final String fileUploadUrl = (String) requestData.get("fileUploadUrl");
        if (fileUploadUrl == null || fileUploadUrl.isEmpty()) {
            result.error("InvalidFileUploadUrlProvided",
                    "file upload url is invalid.",
                    "Provide a local path to the file."
            );
        } else {
            // Headers and metadata default to empty maps when absent, so the service always
            // receives valid JSON, at least "{}".
            HashMap<String, String> headers = new HashMap<>();
            if (requestData.containsKey("headers")) {
                headers = (HashMap<String, String>) requestData.get("headers");
            }
            Map<String, String> metaData = new HashMap<>();
            if (requestData.containsKey("metadata")) {
                metaData = (HashMap<String, String>) requestData.get("metadata");
            }

            final Intent intent = new Intent(appContext(), TusUploaderService.class);
            final Gson gson = new GsonBuilder().create();

            intent.putExtra("endpointUrl", endPointUrl);
            // Maps cannot go into an Intent as they are, so they are passed as JSON strings.
            intent.putExtra("headers", gson.toJson(headers));
            intent.putExtra("metaData", gson.toJson(metaData));
            intent.putExtra("fileUploadUrl", fileUploadUrl);
            // From Android 8.0 (API 26), a background start must use startForegroundService, and
            // the started service must then call startForeground soon after or the system stops
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext().startForegroundService(intent);
            } else {
                appContext().startService(intent);
            }
            // Success here means only that the service was started, not that the upload ended.
            result.success(true);
        }
    }

    private void stopUploading() {
        // The intent names the service class only, so it stops the running service whatever upload
        // it holds; the caller gets true either way.
        final Intent stopUploadingService = new Intent(appContext(), TusUploaderService.class);
        appContext().stopService(stopUploadingService);
    }

    private boolean isUploadRunning() {
        ActivityManager manager = (ActivityManager) appContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name and returns on the first match; with no running
        // instance the loop ends and false is returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TusUploaderService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // This instance's own fields were never set (see onAttachedToEngine), so it uses the
        // binding's context and broadcasts a destroy request that the registered instance acts on
        // in onReceive.
        final Intent destroyPlugin = new Intent(TusUploaderReceiver.ACTION);
        destroyPlugin.putExtra(TusUploaderReceiver.DESTROY_PLUGIN, TusUploaderReceiver.TRUE);
        LocalBroadcastManager.getInstance(binding.getApplicationContext()).sendBroadcast(destroyPlugin);
    }

    @Override
    protected void finalize() throws Throwable {
        // Only logs when the garbage collector finalizes an instance; it releases nothing.
        Log.d("finalize", "FINISH");
        super.finalize();
    }

    public void onProgressChanged(double progress) {
        final Map<String, Object> arguments = new HashMap<>();
        arguments.put("endpointUrl", endPointUrl);
        // Progress is sent as a string, for example 0.5 becomes "0.5".
        arguments.put("progress", Double.toString(progress));
        if (methodChannel != null) {
            methodChannel.invokeMethod("progressBlock", arguments);
        }
    }

    public void onError(String message) {
        final Map<String, Object> arguments = new HashMap<>();
        arguments.put("error", "Error uploading");
        arguments.put("reason", message);
        arguments.put("endpointUrl", endPointUrl);
        methodChannel.invokeMethod("failureBlock", arguments);
    }

    public void onComplete(String resultUrl) {
        final Map<String, Object> arguments = new HashMap<>();
        arguments.put("endpointUrl", endPointUrl);
        arguments.put("resultUrl", resultUrl);
        methodChannel.invokeMethod("resultBlock", arguments);
    }

    public void onPostPublished() {
        methodChannel.invokeMethod("onPostPublished", true);
    }

    public void onGetUploadedInformation(HashMap<String, Object> postInformation) {
        final HashMap<String, Object> information = new HashMap<>();
        // isRunning is always true here, because this path is reached only through a reply from
        // the running service.
        information.put("isRunning", true);
        if (postInformation != null) {
            information.put("post", postInformation);
        }
        methodChannel.invokeMethod("uploadedStatus", information);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // Only the first matching extra is handled, so an intent carrying, for example, both
            // progress and error is reported as progress only.
            if (intent.getStringExtra(TusUploaderReceiver.DESTROY_PLUGIN) != null && intent.getStringExtra(TusUploaderReceiver.DESTROY_PLUGIN).equals(TusUploaderReceiver.TRUE)) {
                destroy();
            } else if (intent.getDoubleExtra(TusUploaderReceiver.ON_PROGRESS, -1) != -1) {
                onProgressChanged(intent.getDoubleExtra(TusUploaderReceiver.ON_PROGRESS, -1));
            } else if (intent.getStringExtra(TusUploaderReceiver.ON_ERROR) != null && !intent.getStringExtra(TusUploaderReceiver.ON_ERROR).equals("")) {
                onError(intent.getStringExtra(TusUploaderReceiver.ON_ERROR));
            } else if (intent.getStringExtra(TusUploaderReceiver.ON_COMPLETE) != null && !intent.getStringExtra(TusUploaderReceiver.ON_COMPLETE).equals("")) {
                onComplete(intent.getStringExtra(TusUploaderReceiver.ON_COMPLETE));
            } else if (intent.getStringExtra(TusUploaderReceiver.ON_POST_PUBLISHED) != null && !intent.getStringExtra(TusUploaderReceiver.ON_POST_PUBLISHED).equals("")) {
                onPostPublished();
            } else if (intent.getStringExtra(TusUploaderReceiver.ON_GET_UPLOADED_INFORMATION) != null) {
                final HashMap<String, Object> uploaderInformation;
                final String information = intent.getStringExtra(TusUploaderReceiver.ON_GET_UPLOADED_INFORMATION);
                if (information != null && !information.isEmpty()) {
                    final Gson gson = new GsonBuilder().create();
                    // Parsing into a raw HashMap makes Gson turn JSON numbers into Double, for
                    // example 42 arrives as 42.0.
                    uploaderInformation = gson.fromJson(information, HashMap.class);
                } else {
                    uploaderInformation = null;
                }
                onGetUploadedInformation(uploaderInformation);
            }
        }
    }

    void destroy() {
        // Unregistering has to come first, since it reads the context that the next line clears;
        // the handler is removed before the channel reference is dropped.
        LocalBroadcastManager.getInstance(appContext()).unregisterReceiver(this);
        this.myAppContextRef = null;
        this.methodChannel.setMethodCallHandler(null);
        this.methodChannel = null;
    }
}
