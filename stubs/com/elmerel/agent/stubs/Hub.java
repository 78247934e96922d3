package com.elmerel.agent.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;

/**
 * Stand-in for ElmeRel Hub, which cannot be had here: the pairing and release API and the gateway,
 * served over HTTPS on 127.0.0.1:443 for both of the app's host names. Its key is the certificate
 * the build makes, read from the trust store that the JVM is given. It grants no licence.
 */
public final class Hub extends Dispatcher {
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final class Pending {
        final String agentId, code; final Instant expires; volatile String slot;
        Pending(String agentId, String code, Instant expires) { this.agentId = agentId; this.code = code; this.expires = expires; }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();
    private final long releaseCode;
    private final Path releaseFile;

    /** release: "versionCode:file" offered to the update check, or empty for none. */
    public Hub(String release) {
        String[] parts = release == null ? new String[0] : release.split(":", 2);
        releaseCode = parts.length == 2 ? Long.parseLong(parts[0]) : 0;
        releaseFile = parts.length == 2 ? Paths.get(parts[1]) : null;
    }

    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    public void stop() throws IOException { server.shutdown(); }

    /** What the person does in the Hub (My Bots → Connect Device): binds a pending code to a slot. */
    public boolean connect(String code, String slot) {
        for (Pending p : pending.values()) {
            if (p.code.equalsIgnoreCase(code) && p.expires.isAfter(Instant.now())) {
                p.slot = slot;
                return true;
            }
        }
        return false;
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getPath();
            if ("/ws".equals(path)) return gateway(request);
            if ("/release".equals(path) && releaseFile != null && Files.isReadable(releaseFile)) {
                return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(releaseFile)));
            }
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            if ("/api/agent/pairing/request".equals(path)) return request(body.getString("agentId"));
            if ("/api/agent/pairing/status".equals(path)) return status(body.getString("pairingToken"));
            if ("/api/agent/update".equals(path)) {
                JSONObject reply = new JSONObject().put("ok", true);
                if (releaseFile == null) return json(200, reply);
                return json(200, reply.put("versionCode", releaseCode).put("versionName", String.valueOf(releaseCode))
                        .put("url", "https://" + request.getHeader("Host") + "/release"));
            }
            return error(404, "notFound");
        } catch (Exception e) {
            return error(400, "badRequest");
        }
    }

    private MockResponse request(String agentId) throws Exception {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        String token = UUID.randomUUID().toString();
        Pending p = new Pending(agentId, code.toString(), Instant.now().plusSeconds(300));
        pending.put(token, p);
        return json(200, new JSONObject().put("ok", true).put("code", p.code).put("pairingToken", token)
                .put("expiresAt", p.expires.toString()));
    }

    private MockResponse status(String token) throws Exception {
        Pending p = pending.get(token);
        // A token the Hub no longer holds has expired.
        if (p == null || p.expires.isBefore(Instant.now())) {
            pending.remove(token);
            return error(410, "pairingCodeExpired");
        }
        if (p.slot == null) return json(200, new JSONObject().put("ok", true).put("status", "pending"));
        pending.remove(token);
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        String agentSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        secrets.put(p.agentId, agentSecret);
        return json(200, new JSONObject().put("ok", true).put("status", "paired").put("agentId", p.agentId)
                .put("agentSecret", agentSecret).put("slotName", p.slot).put("licenseStatus", "inactive"));
    }

    private MockResponse gateway(RecordedRequest request) {
        String secret = secrets.get(String.valueOf(request.getHeader("X-Agent-Id")));
        if (secret == null || !("Bearer " + secret).equals(request.getHeader("Authorization"))) return error(401, "unauthorized");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onClosing(WebSocket webSocket, int code, String reason) { webSocket.close(1000, null); }
        });
    }

    private static MockResponse error(int code, String error) {
        try {
            return json(code, new JSONObject().put("ok", false).put("error", error));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
