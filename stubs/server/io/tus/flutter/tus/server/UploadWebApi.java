// Replacement for the upload web API that the plugin talks to (not to be had here), for the tests
// and the example only. The tus protocol on /files/ is handed to tus-java-server; beside it, a GET
// on a finished upload's URL answers {"video_key": its id}, and a form POSTed to /posts creates a
// post, {"post_id": n}, when its field "video" names a finished upload. hold() makes upload
// requests wait until release(), so that a caller can act while an upload is surely running.
package io.tus.flutter.tus.server;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import me.desair.tus.server.TusFileUploadService;
import me.desair.tus.server.upload.UploadInfo;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

public class UploadWebApi extends HttpServlet {
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final Path storage;
    private final TusFileUploadService tus;
    private final List<Map<String, String>> posts = new ArrayList<>();
    private volatile CountDownLatch gate = new CountDownLatch(0);

    public UploadWebApi() throws Exception {
        storage = Files.createTempDirectory("tus-server");
        tus = new TusFileUploadService().withUploadUri("/files/?").withStoragePath(storage.toString());
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(this), "/*");
        server.setHandler(context);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + connector.getLocalPort() + path;
    }

    public synchronized List<Map<String, String>> posts() {
        return new ArrayList<>(posts);
    }

    public void hold() {
        gate = new CountDownLatch(1);
    }

    public void release() {
        gate.countDown();
    }

    public void stop() throws Exception {
        release();
        server.stop();
        try (Stream<Path> files = Files.walk(storage)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String uri = request.getRequestURI();
        if (uri.startsWith("/posts") && request.getMethod().equals("POST")) {
            createPost(request, response);
        } else if (request.getMethod().equals("GET")) {
            UploadInfo upload = finishedUpload(uri);
            reply(response, upload == null ? 404 : 200,
                    upload == null ? Map.of("message", "No finished upload") : Map.of("video_key", upload.getId().toString()));
        } else {
            if ("PATCH".equals(request.getMethod()) || "PATCH".equals(request.getHeader("X-HTTP-Method-Override"))) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            tus.process(request, response);
        }
    }

    private void createPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String video = request.getParameter("video");
        if (video == null || finishedUpload("/files/" + video) == null) {
            reply(response, 422, Map.of("message", "video names no finished upload"));
            return;
        }
        Map<String, String> post = new HashMap<>();
        request.getParameterMap().forEach((name, values) -> post.put(name, values[0]));
        int postId;
        synchronized (this) {
            posts.add(post);
            postId = posts.size();
        }
        reply(response, 200, Map.of("post_id", postId));
    }

    private UploadInfo finishedUpload(String uri) {
        try {
            UploadInfo upload = tus.getUploadInfo(uri);
            return upload == null || upload.isUploadInProgress() ? null : upload;
        } catch (Exception e) {
            return null;
        }
    }

    private static void reply(HttpServletResponse response, int status, Map<String, ?> json) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.getWriter().write(new Gson().toJson(json));
    }
}
