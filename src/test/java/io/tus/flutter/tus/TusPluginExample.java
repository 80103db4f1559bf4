/*
 * Runs one upload end to end with verbose output. It attaches the plugin to a PluginHost and
 * starts an upload of the file named by the system property file to a local UploadWebApi. While
 * the server holds the upload's data, it optionally queues a post and a cancel, then releases the
 * data. It then waits up to 60 seconds for resultBlock, onPostPublished, failureBlock or the
 * service's end, asks again for the uploading information, and tears everything down.
 */
package io.tus.flutter.tus;

import io.flutter.plugin.common.MethodCall;
import io.tus.flutter.tus.server.UploadWebApi;

import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Flutter engine and Dart around the plugin, against the upload web API
 * stand-in of stubs/server. Run it with
 * mvn -B test -Dtest=TusPluginExample -Dfile=PATH [-Dtitle=TEXT] [-Dcancel=true]
 */
@RunWith(RobolectricTestRunner.class)
public class TusPluginExample {
    @Test
    public void run() throws Exception {
        UploadWebApi api = new UploadWebApi();
        PluginHost host = new PluginHost();
        host.verbose = true;
        TusPlugin plugin = new TusPlugin();
        plugin.onAttachedToEngine(host.binding());
        host.call("getPlatformVersion", null);

        // The stand-in holds the upload's data until the calls below are sent, so that they
        // land while the upload runs, however fast this machine is.
        api.hold();
        HashMap<String, Object> upload = new HashMap<>();
        upload.put("endpointUrl", api.url("/files/"));
        upload.put("fileUploadUrl", System.getProperty("file"));
        upload.put("metadata", new HashMap<>(java.util.Map.of("filetype", "video/mp4")));
        host.call("uploadFile", upload);
        // A null service means uploadFile did not start one, for example because it answered with
        // an error, so there is nothing to wait for.
        if (host.service != null) {
            // The first progressBlock shows the upload is running. A service that vanishes also
            // ends the wait.
            host.await(call -> call.method.equals("progressBlock") || host.service == null, 20000);
        }
        if (System.getProperty("title") != null) {
            HashMap<String, Object> post = new HashMap<>();
            post.put("endPoint", api.url("/posts"));
            post.put("body", new HashMap<>(java.util.Map.of("title", System.getProperty("title"))));
            host.call("createPostAfterUpload", post);
        }
        host.call("getUploadingInformation", null);
        // Boolean.getBoolean is true only when the property cancel equals "true", ignoring case.
        if (Boolean.getBoolean("cancel")) {
            host.call("destroyUploading", null);
        }
        api.release();

        List<String> ends = List.of("resultBlock", "onPostPublished", "failureBlock");
        Predicate<MethodCall> end = call -> ends.contains(call.method) || host.service == null;
        // Because the predicate is true once the service is gone, await returns null only on
        // timeout. The message is printed only while the service still runs.
        if (host.await(end, 60000) == null && host.service != null) {
            System.out.println("no end within 60 s");
        }
        host.call("getUploadingInformation", null);
        // Detach comes first so that its tick handles any stop it triggers; stopService then
        // destroys a service still left, before the server shuts.
        plugin.onDetachedFromEngine(host.binding());
        host.tick();
        host.stopService();
        api.stop();
    }
}
