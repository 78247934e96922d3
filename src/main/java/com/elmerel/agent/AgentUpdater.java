package com.elmerel.agent;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the Hub for the current agent release and hands a newer one to PackageInstaller. Blocking,
 * so callers run it off the main thread.
 */
final class AgentUpdater {
    enum State { UP_TO_DATE, INSTALLING, FAILED }

    static final class Result {
        final State state; final String message;
        Result(State state, String message) { this.state = state; this.message = message; }
    }

    private AgentUpdater() {}

    static Result checkAndInstall(Context context, boolean force) {
        JSONObject release;
        long installed;
        try {
            // versionCode, since getLongVersionCode needs API 28 and the app runs from 26.
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            release = PairingClient.post("/api/agent/update", new JSONObject()
                    .put("packageName", context.getPackageName()).put("versionCode", installed));
        } catch (Exception e) {
            return new Result(State.FAILED, "Update check failed: " + e.getMessage());
        }
        if (!force && release.optLong("versionCode", 0) <= installed) return new Result(State.UP_TO_DATE, "Up to date");
        try {
            install(context, release.getString("url"));
        } catch (Exception e) {
            return new Result(State.FAILED, "Update installation failed: " + e.getMessage());
        }
        return new Result(State.INSTALLING, "Installing update " + release.optString("versionName"));
    }

    private static void install(Context context, String url) throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(12000); connection.setReadTimeout(60000);
            if (connection.getResponseCode() >= 400) throw new IOException("download failed with HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream(); OutputStream out = session.openWrite("agent.apk", 0, -1)) {
                byte[] buffer = new byte[65536]; int count;
                while ((count = in.read(buffer)) >= 0) out.write(buffer, 0, count);
            }
            // The installer fills in the status, so the PendingIntent must be mutable.
            PendingIntent done = PendingIntent.getBroadcast(context, id, new Intent(context, InstallReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(done.getIntentSender());
        } catch (Exception e) {
            installer.abandonSession(id);
            throw e;
        }
    }

    /** Starts the confirmation the system hands over when the installation needs the user. */
    public static final class InstallReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
