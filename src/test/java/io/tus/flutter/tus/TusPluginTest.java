package io.tus.flutter.tus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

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
        api.release();
        host.stopService();
        plugin.onDetachedFromEngine(host.binding());
        host.tick();
        api.stop();
    }

    private static File file(int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = File.createTempFile("video", ".mp4");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private Object upload(String endpoint, File file) {
        return host.call("uploadFile", map("endpointUrl", endpoint, "fileUploadUrl", file.getPath()));
    }

    @Test
    public void attachedPluginAnswersPlatformVersionAndNotImplemented() {
        assertEquals("Android " + Build.VERSION.RELEASE, host.call("getPlatformVersion", null));
        assertEquals("notImplemented", host.call("noSuchMethod", null));
    }

    @Test
    public void uploadFileReportsProgressThenResultWithItsEndpoint() throws Exception {
        File video = file(5 * 1024 * 1024);
        String endpoint = api.url("/files/");
        upload(endpoint, video);
        MethodCall result = host.await("resultBlock");
        assertNotNull(result);
        List<Object> progress = new java.util.ArrayList<>();
        for (MethodCall call : host.toDart) {
            if (call.method.equals("progressBlock")) {
                assertEquals(endpoint, ((Map<?, ?>) call.arguments).get("endpointUrl"));
                progress.add(((Map<?, ?>) call.arguments).get("progress"));
            }
        }
        assertEquals(List.of("0.0", "0.4", "0.8", "1.0"), progress);
        String resultUrl = (String) ((Map<?, ?>) result.arguments).get("resultUrl");
        assertEquals(endpoint, ((Map<?, ?>) result.arguments).get("endpointUrl"));
        assertTrue(resultUrl.startsWith(endpoint));
        String details = new OkHttpClient().newCall(new Request.Builder().url(resultUrl).build()).execute().body().string();
        assertEquals("{\"video_key\":\"" + resultUrl.substring(endpoint.length()) + "\"}", details);
        assertTrue(host.stoppedItself);
    }

    @Test
    public void interruptedUploadResumesFromTheServerOffset() throws Exception {
        File video = file(3 * 1024 * 1024);
        // An earlier service instance was killed after its first chunk: its URL stays in "tus".
        TusClient client = new TusClient();
        client.setUploadCreationURL(new URL(api.url("/files/")));
        client.enableResuming(new TusPreferencesURLStore(host.application.getSharedPreferences("tus", Context.MODE_PRIVATE)));
        TusUploader first = client.createUpload(new TusUpload(video));
        first.setRequestPayloadSize(1024 * 1024);
        first.setChunkSize(1024 * 1024);
        first.uploadChunk();
        first.finish();

        upload(api.url("/files/"), video);
        MethodCall result = host.await("resultBlock");
        assertEquals(first.getUploadURL().toString(), ((Map<?, ?>) result.arguments).get("resultUrl"));
        assertEquals("0.3333333333333333", ((Map<?, ?>) host.await("progressBlock").arguments).get("progress"));
    }
}
