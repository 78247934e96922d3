package com.elmerel.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Foreground service that pairs the device with ElmeRel Hub and keeps its gateway connection open.
 * All network work runs on one worker thread.
 */
public final class AgentService extends Service {
    private static final String CHANNEL = "elmerel_agent";
    private static final int NOTIFICATION_ID = 1;
    private static final long POLL_MS = 3000, RETRY_MS = 5000;

    private final OkHttpClient client = new OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build();
    private volatile Thread worker;

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Agent status", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.elmerel.agent.STOP".equals(intent.getAction())) {
            stop();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, notification(getSharedPreferences(AgentConfig.PREFS, MODE_PRIVATE)
                .getString("last_status", "Connecting")));
        synchronized (this) {
            // A START while the worker runs starts no second one.
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(this::run, "elmerel-agent");
                show("Connecting");
                worker.start();
            }
        }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void stop() {
        Thread old;
        synchronized (this) { old = worker; worker = null; }
        // The worker closes its connection when interrupted.
        if (old != null) old.interrupt();
        show("Stopped");
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void run() {
        Thread self = Thread.currentThread();
        while (self == worker && AgentConfig.isEnabled(this)) {
            boolean paired = false;
            try {
                AgentConfig config = AgentConfig.load(this);
                paired = config.isPaired();
                if (paired) connect(self, config); else pair(self, config);
            } catch (InterruptedException stopped) {
                return;
            } catch (Exception e) {
                publish(self, (paired ? "Connection" : "Pairing") + " failed: " + e.getMessage());
                try { Thread.sleep(RETRY_MS); } catch (InterruptedException stopped) { return; }
            }
        }
    }

    private void pair(Thread self, AgentConfig config) throws Exception {
        // A pending code is reused while it is valid, so the code on screen stays the same.
        if (AgentConfig.pairingToken(this).isEmpty() || AgentConfig.pairingExpires(this) <= System.currentTimeMillis()) {
            AgentConfig.savePairing(this, PairingClient.request(config.agentId, AgentConfig.fingerprint(this)));
        }
        publish(self, "Waiting for the code to be connected in ElmeRel Hub");
        while (true) {
            JSONObject reply;
            try {
                reply = PairingClient.status(AgentConfig.pairingToken(this));
            } catch (IllegalStateException e) {
                if (!PairingClient.friendly("pairingCodeExpired").equals(e.getMessage())) throw e;
                AgentConfig.clearPairing(this);
                return;
            }
            if ("paired".equals(reply.optString("status"))) {
                AgentConfig.saveCredentials(this, reply.optString("agentId", config.agentId), reply.optString("agentSecret"),
                        reply.optString("slotName"), reply.optString("licenseStatus"), reply.optString("licenseExpires"));
                return;
            }
            Thread.sleep(POLL_MS);
        }
    }

    private void connect(Thread self, AgentConfig config) throws Exception {
        config.validateCredentials();
        CountDownLatch ended = new CountDownLatch(1);
        String[] reason = {"connection lost"};
        int[] refusal = {0};
        Request request = new Request.Builder().url(config.gatewayUrl)
                .header("X-Agent-Id", config.agentId)
                .header("Authorization", "Bearer " + config.agentSecret)
                .build();
        WebSocket socket = client.newWebSocket(request, new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) { publish(self, "Connected"); }
            @Override public void onClosing(WebSocket webSocket, int code, String why) {
                webSocket.close(1000, null);
                ended.countDown();
            }
            @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (response != null) refusal[0] = response.code();
                reason[0] = String.valueOf(t.getMessage());
                ended.countDown();
            }
        });
        try {
            ended.await();
        } finally {
            socket.close(1000, "Agent stopped");
        }
        if (refusal[0] == 401 || refusal[0] == 403) {
            // The Hub no longer knows these credentials: drop them and pair again.
            AgentConfig.clearBinding(this);
            publish(self, "Device credentials were refused");
            return;
        }
        throw new IOException(reason[0]);
    }

    // A worker that was stopped says nothing more, so "Stopped" stays the last status.
    private synchronized void publish(Thread from, String status) {
        if (from == worker) show(status);
    }

    private void show(String status) {
        getSharedPreferences(AgentConfig.PREFS, MODE_PRIVATE).edit().putString("last_status", status).apply();
        sendBroadcast(new Intent("com.elmerel.agent.STATUS").setPackage(getPackageName()).putExtra("status", status));
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(status));
    }

    private Notification notification(String status) {
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.elmerel_icon)
                .setContentTitle("ElmeRel Agent")
                .setContentText(status)
                .setOngoing(true)
                .build();
    }
}
