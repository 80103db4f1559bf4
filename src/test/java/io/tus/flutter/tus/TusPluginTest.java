/*
 * Checks the plugin's channel methods through PluginHost, against a local UploadWebApi or, where
 * exact replies are needed, a MockWebServer. JUnit builds a fresh instance for each test, so host,
 * plugin and server are new every time. attach binds the plugin before the test. detach releases
 * any held upload, destroys a leftover service, detaches the plugin and ticks so its teardown
 * runs, then stops the server. Tests send calls with host.call, wait for calls to Dart with
 * host.await, and read host.service and host.stoppedItself to see how the service ended.
 */
package io.tus.flutter.tus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry;
import io.tus.android.client.TusPreferencesURLStore;
import io.tus.flutter.tus.server.UploadWebApi;
import io.tus.java.client.TusClient;
import io.tus.java.client.TusUpload;
import io.tus.java.client.TusUploader;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TusPluginTest {
    private final PluginHost host = new PluginHost();
    private final TusPlugin plugin = new TusPlugin();
    private UploadWebApi api;

    @Before
    public void attach() throws Exception {
        api = new UploadWebApi();
        plugin.onAttachedToEngine(host.binding());
    }

    @After
    public void detach() throws Exception {
        // Releasing first lets an upload blocked in the server's hold finish instead of hanging
        // while the service is destroyed.
        api.release();
        host.stopService();
        plugin.onDetachedFromEngine(host.binding());
        host.tick();
        api.stop();
    }

    /**
     * Seeding Random with the size makes equal sizes give equal bytes. The file is removed when
     * the JVM exits.
     */
    private static File file(int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = File.createTempFile("video", ".mp4");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Even positions are keys cast to String and odd positions their values. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Sends only the two arguments the plugin requires, with no metadata.
     */
    private Object upload(String endpoint, File file) {
        return host.call("uploadFile", map("endpointUrl", endpoint, "fileUploadUrl", file.getPath()));
    }

    @Test
    public void attachedPluginAnswersPlatformVersionAndNotImplemented() {
        assertEquals("Android " + Build.VERSION.RELEASE, host.call("getPlatformVersion", null));
        // An unknown method comes back as the string PluginHost records for notImplemented.
        assertEquals("notImplemented", host.call("noSuchMethod", null));
    }

    @Test
    public void uploadFileReportsProgressThenResultWithItsEndpoint() throws Exception {
        File video = file(5 * 1024 * 1024);
        String endpoint = api.url("/files/");
        assertEquals(true, upload(endpoint, video));
        MethodCall result = host.await("resultBlock");
        assertNotNull(result);
        List<Object> progress = new ArrayList<>();
        for (MethodCall call : host.toDart) {
            if (call.method.equals("progressBlock")) {
                assertEquals(endpoint, ((Map<?, ?>) call.arguments).get("endpointUrl"));
                progress.add(((Map<?, ?>) call.arguments).get("progress"));
            }
        }
        // Progress arrives as strings, each a fraction of the file's size. For example, 2 MiB of
        // the 5 MiB file gives 0.4 and 4 MiB gives 0.8.
        assertEquals(List.of("0.0", "0.4", "0.8", "1.0"), progress);
        String resultUrl = (String) ((Map<?, ?>) result.arguments).get("resultUrl");
        assertEquals(endpoint, ((Map<?, ?>) result.arguments).get("endpointUrl"));
        assertTrue(resultUrl.startsWith(endpoint));
        String details = new OkHttpClient().newCall(new Request.Builder().url(resultUrl).build()).execute().body().string();
        // The server's details for the upload carry its id, which is the part of resultUrl after
        // the endpoint.
        assertEquals("{\"video_key\":\"" + resultUrl.substring(endpoint.length()) + "\"}", details);
        // The service ended by stopping itself, not by a stopService call.
        assertTrue(host.stoppedItself);
    }

    @Test
    public void interruptedUploadResumesFromTheServerOffset() throws Exception {
        File video = file(3 * 1024 * 1024);
        // An earlier service instance was killed after its first chunk: its URL stays in "tus".
        TusClient client = new TusClient();
        client.setUploadCreationURL(new URL(api.url("/files/")));
        // This uses the same preferences name, "tus", that the service's resuming store must read.
        // The resultUrl check below proves that the service reused this upload rather than
        // creating one.
        client.enableResuming(new TusPreferencesURLStore(host.application.getSharedPreferences("tus", Context.MODE_PRIVATE)));
        TusUploader first = client.createUpload(new TusUpload(video));
        first.setRequestPayloadSize(1024 * 1024);
        // One 1 MiB request and chunk send exactly a third of the 3 MiB file before the service
        // starts.
        first.setChunkSize(1024 * 1024);
        first.uploadChunk();
        first.finish();

        upload(api.url("/files/"), video);
        MethodCall result = host.await("resultBlock");
        assertEquals(first.getUploadURL().toString(), ((Map<?, ?>) result.arguments).get("resultUrl"));
        // Since await returns the oldest match, this is the first progress, 1/3. It shows that the
        // service began at the server's offset, not at zero.
        assertEquals("0.3333333333333333", ((Map<?, ?>) host.await("progressBlock").arguments).get("progress"));
    }

    @Test
    public void callsWithoutTheirArgumentsGiveErrors() {
        // Each call lacks a required argument or gives it blank, and the plugin answers with an
        // error code instead of starting the service.
        assertEquals("error InvalidEndpointURL", host.call("uploadFile", map("fileUploadUrl", "/a.mp4")));
        assertEquals("error InvalidFileUploadUrlProvided", host.call("uploadFile", map("endpointUrl", api.url("/files/"), "fileUploadUrl", "")));
        // createPostAfterUpload needs both endPoint and body and fails this way even with no
        // upload running.
        assertEquals("error ErrorCreateUpload", host.call("createPostAfterUpload", map("endPoint", api.url("/posts"))));
        assertEquals("error ErrorCreateUpload", host.call("createPostAfterUpload", map("body", map("title", "t"))));
        assertNull(host.service);
    }

    @Test
    public void registerWithGivesAHandlerThatReachesTheReceiver() throws Exception {
        // A second host, separate from the one attach bound, is driven only through the registrar
        // that registerWith receives.
        PluginHost v1 = new PluginHost();
        TusPlugin.registerWith(new PluginRegistry.Registrar() {
            @Override
            public BinaryMessenger messenger() {
                return v1;
            }

            @Override
            public Context context() {
                return v1.application;
            }
        });
        v1.call("getUploadingInformation", null);
        // The status is not the call's answer: it comes back later as an uploadedStatus call to
        // Dart. With no service running it is false.
        assertEquals(Map.of("isRunning", false), v1.await("uploadedStatus").arguments);
        v1.call("uploadFile", map("endpointUrl", api.url("/files/"), "fileUploadUrl", file(1000).getPath()));
        assertNotNull(v1.await("resultBlock"));
    }

    @Test
    public void uploadsThatCannotStartReportFailureAndStopTheService() throws Exception {
        upload(api.url("/files/"), new File("/no/such/video.mp4"));
        MethodCall failure = host.await("failureBlock");
        assertEquals("Error uploading", ((Map<?, ?>) failure.arguments).get("error"));
        // The reason names the missing path, so Dart can show which file failed.
        assertTrue(((String) ((Map<?, ?>) failure.arguments).get("reason")).contains("/no/such/video.mp4"));
        assertNull(host.service);
        assertTrue(host.stoppedItself);
        // A start without the headers extra fails in the service's setup.
        host.toDart.clear();
        // Built by hand so the service gets an intent without the headers extra. The tick inside
        // await creates the service from it.
        Intent start = new Intent(host.application, TusUploaderService.class);
        start.putExtra("endpointUrl", api.url("/files/"));
        start.putExtra("fileUploadUrl", file(1000).getPath());
        host.application.startService(start);
        failure = host.await("failureBlock");
        assertTrue(((String) ((Map<?, ?>) failure.arguments).get("reason")).contains("headers"));
        assertTrue(host.stoppedItself);
    }

    @Test
    public void uploadingInformationTellsWhetherAnUploadAndAPostAreThere() throws Exception {
        upload(api.url("/files/"), file(1000));
        host.await("resultBlock");
        host.toDart.clear();
        // The call itself answers null; the status arrives separately.
        assertNull(host.call("getUploadingInformation", null));
        assertEquals(Map.of("isRunning", false), host.await("uploadedStatus").arguments);
        // Holding the upload's data keeps the service running, so the next status reports true.
        api.hold();
        upload(api.url("/files/"), file(1000));
        host.await("progressBlock");
        host.toDart.clear();
        host.call("getUploadingInformation", null);
        assertEquals(Map.of("isRunning", true), host.await("uploadedStatus").arguments);
        host.toDart.clear();
        host.call("createPostAfterUpload", map("endPoint", api.url("/posts"), "body", map("title", "Holiday")));
        host.call("getUploadingInformation", null);
        // Once a post is queued, the status also carries its body.
        assertEquals(Map.of("isRunning", true, "post", Map.of("title", "Holiday")), host.await("uploadedStatus").arguments);
        // A predicate that never matches just ticks for 200 ms. One recorded call means the status
        // was sent once, and nothing else reached Dart while the upload was held.
        host.await(call -> false, 200);
        assertEquals(1, host.toDart.size());
    }

    @Test
    public void postIsCreatedAfterTheUpload() throws Exception {
        api.hold();
        upload(api.url("/files/"), file(1000));
        host.await("progressBlock");
        NotificationManager notifications = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the upload's, shown while it runs; id 200 is checked for the
        // published post.
        assertEquals("Uploading video", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(true, host.call("createPostAfterUpload", map("endPoint", api.url("/posts"), "body", map("title", "Holiday"))));
        api.release();
        assertNotNull(host.await("onPostPublished"));
        Notification published = shadowOf(notifications).getNotification(200);
        assertEquals("Post successfully published", published.extras.getString(Notification.EXTRA_TITLE));
        Map<String, String> post = api.posts().get(0);
        assertEquals("Holiday", post.get("title"));
        // The stand-in creates a post only when "video" names a finished upload.
        assertNotNull(post.get("video"));
        // After a post flow, neither resultBlock nor failureBlock reaches Dart, and the service
        // has stopped.
        assertNull(host.await(call -> call.method.equals("resultBlock") || call.method.equals("failureBlock"), 200));
        assertNull(host.service);
    }

    @Test
    public void postFailuresReachDartWithTheirReason() throws Exception {
        // Each case holds the reply to the GET of the upload's details, the reply to the post, and
        // the reason Dart should get. For example, details without video_key fail as getting
        // details, while a post reply that is no success fails as posting.
        String[][] cases = {
                {"{\"id\":\"k\"}", null, "An error occurred while getting uploading details"},
                {"{\"message\":\"File type not supported\"}", null, "Video format not supported"},
                {"{\"video_key\":\"k\"}", "{\"message\":\"saved\"}", "An error occurred while posting"},
                // null: the connection drops.
                {null, null, "An error occurred while getting uploading details"},
                {"{\"video_key\":\"k\"}", null, "An error occurred while posting"},
        };
        for (String[] replies : cases) {
            File video = file(1000);
            try (MockWebServer server = new MockWebServer()) {
                CountDownLatch postRequested = new CountDownLatch(1);
                // A QueueDispatcher answers requests in enqueue order: upload creation, the chunk,
                // the details GET, then the post.
                server.setDispatcher(new QueueDispatcher() {
                    @Override
                    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                        // The upload's chunk is answered only once the post is requested.
                        if ("PATCH".equals(request.getHeader("X-HTTP-Method-Override"))) {
                            // The 10-second bound keeps a case that never posts from hanging the
                            // test.
                            postRequested.await(10, TimeUnit.SECONDS);
                        }
                        return super.dispatch(request);
                    }
                });
                server.enqueue(new MockResponse().setResponseCode(201).setHeader("Location", "/files/k"));
                // An Upload-Offset equal to the file's length ends the upload after one chunk.
                // EXPECT_CONTINUE makes the server answer 100 Continue before it reads the body.
                server.enqueue(new MockResponse().setResponseCode(204).setHeader("Upload-Offset", video.length())
                        .setSocketPolicy(SocketPolicy.EXPECT_CONTINUE));
                for (int i = 0; i < 2; i++) {
                    // A null reply drops the connection before any response, as in the fourth
                    // case.
                    server.enqueue(replies[i] == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                            : new MockResponse().setBody(replies[i]));
                }
                host.toDart.clear();
                upload(server.url("/files").toString(), video);
                host.await("progressBlock");
                host.call("createPostAfterUpload", map("endPoint", server.url("/posts").toString(), "body", map("title", "t")));
                // The count-down comes after the call returns, so the post is queued before the
                // chunk is answered.
                postRequested.countDown();
                MethodCall failure = host.await("failureBlock");
                assertEquals(replies[2], ((Map<?, ?>) failure.arguments).get("reason"));
                // A 100 ms check is enough because the failure has already arrived.
                assertNull(host.await(call -> call.method.equals("onPostPublished"), 100));
            }
        }
    }

    @Test
    public void destroyUploadingStopsTheServiceWithNoResult() throws Exception {
        api.hold();
        upload(api.url("/files/"), file(1000));
        host.await("progressBlock");
        // The tick inside call has already processed the stop, so the service is gone when call
        // returns.
        assertEquals(true, host.call("destroyUploading", null));
        assertNull(host.service);
        api.release();
        // After release, only progress may still arrive: no result or failure within one second.
        assertNull(host.await(call -> !call.method.equals("progressBlock"), 1000));
    }

    @Test
    public void detachedPluginDropsItsHandlerAndItsReceiver() throws Exception {
        plugin.onDetachedFromEngine(host.binding());
        host.tick();
        assertNull(host.handlers.get(PluginHost.CHANNEL));
        // This action and extra are what the plugin's receiver listens for. Sent after detach,
        // they must reach no handler.
        Intent progress = new Intent("tus.uploader.receiver.locals.TusUploaderReceiver");
        progress.putExtra("on_progress", 0.5);
        LocalBroadcastManager.getInstance(host.application).sendBroadcast(progress);
        host.tick();
        assertTrue(host.toDart.isEmpty());
    }
}
