/*
 * Sends JSON POSTs to the agent pairing API. request trades an agent id and fingerprint for a
 * code, a token and an expiry, and status sends the token to check on pairing progress. Both go
 * through post, which checks configuration and sends a UTF-8 body. post then reads the reply from
 * the error or normal stream and throws IllegalStateException unless the HTTP code is below 400
 * and "ok" is true. friendly turns server error codes into the text users see.
 */
package com.elmerel.agent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONObject;

final class PairingClient {
    /**
     * Holds the code shown to the user, the token used for status calls and the expiry in epoch
     * milliseconds.
     */
    static final class Pairing {
        final String code, token; final long expiresAt;
        Pairing(String code, String token, long expiresAt) {
            this.code = code; this.token = token; this.expiresAt = expiresAt;
        }
    }

    private PairingClient() {}

    static Pairing request(String agentId, String fingerprint) throws Exception {
        JSONObject response = post("/api/agent/pairing/request", new JSONObject()
                .put("agentId", agentId).put("fingerprint", fingerprint));
        // getString throws if a field is missing, so an incomplete reply fails as an exception
        // rather than producing a partial Pairing.
        return new Pairing(response.getString("code"), response.getString("pairingToken"),
                parseTime(response.getString("expiresAt")));
    }

    static JSONObject status(String token) throws Exception {
        return post("/api/agent/pairing/status", new JSONObject().put("pairingToken", token));
    }

    static JSONObject post(String path, JSONObject data) throws Exception {
        if (!AgentEndpoints.isConfigured())
            throw new IllegalStateException("ElmeRel server is not configured in this build");
        HttpURLConnection connection = (HttpURLConnection)
                new URL(AgentEndpoints.api(path)).openConnection();
        connection.setConnectTimeout(12000); connection.setReadTimeout(12000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
        // A fixed length sends a Content-Length header instead of chunked transfer.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) { out.write(body); }
        int code = connection.getResponseCode();
        // Replies with status 400 or above carry their body on the error stream, which may be
        // null; that case reads as an empty body.
        InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String text = input == null ? "" : read(input);
        JSONObject response = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        // An empty or unparsed body has no "ok", so it fails with "connection failed". For
        // example, 200 with {"ok":false,"error":"deviceInUse"} throws the device-in-use message.
        if (code >= 400 || !response.optBoolean("ok", false))
            throw new IllegalStateException(friendly(response.optString("error", "connection failed")));
        return response;
    }

    // Reads the whole stream as UTF-8 and closes it.
    private static String read(InputStream input) throws Exception {
        try (InputStream in = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int count;
            while ((count = in.read(buffer)) >= 0) if (count > 0) output.write(buffer, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Expects an ISO-8601 instant; an unparsable value falls back to now plus five minutes.
     */
    private static long parseTime(String value) {
        try { return Instant.parse(value).toEpochMilli(); }
        catch (Exception ignored) { return System.currentTimeMillis() + 5 * 60_000L; }
    }

    static String friendly(String error) {
        if ("pairingCodeExpired".equals(error)) return "The connection code expired. A new code will be created.";
        if ("pairingAttemptsExceeded".equals(error)) return "Too many attempts. Wait a few minutes and try again.";
        if ("licenseUnavailable".equals(error)) return "The selected license is unavailable.";
        if ("deviceChangeLimit".equals(error)) return "The device change limit has been reached.";
        if ("deviceInUse".equals(error)) return "This emulator is already connected to another license.";
        // Unknown codes are passed through with underscores turned into spaces, e.g.
        // "rate_limited" becomes "rate limited".
        return error.replace('_', ' ');
    }
}
