/*
 * Keeps the agent's settings in one private preferences file and builds an immutable snapshot of
 * the gateway URL, agent id and secret. load reuses the stored id or derives a new one once, and
 * reads the secret from SecretStore. Pairing is two-step: savePairing holds a temporary token,
 * code and expiry, then saveCredentials stores the id, slot and license, drops the pairing keys
 * and saves the secret. clearBinding removes both sets. Other helpers keep the enabled flag, the
 * runtime version and a one-time initialization marker.
 */
package com.elmerel.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class AgentConfig {
    static final String PREFS = "elmerel_agent";
    static final String KEY_PAIR_TOKEN = "pair_token";
    static final String KEY_PAIR_CODE = "pair_code";
    static final String KEY_PAIR_EXPIRES = "pair_expires";
    static final String KEY_SLOT_NAME = "slot_name";
    static final String KEY_LICENSE_STATUS = "license_status";
    static final String KEY_LICENSE_EXPIRES = "license_expires";
    static final String KEY_ENABLED = "enabled";
    static final String KEY_AGENT_ID = "agent_id";
    static final String KEY_RUNTIME_VERSION = "runtime_version";
    static final String KEY_INITIALIZED = "initialized";

    final String gatewayUrl;
    final String agentId;
    final String agentSecret;

    /**
     * Null becomes "" and input is trimmed, so isPaired and validateCredentials can call isEmpty
     * and length without null checks.
     */
    AgentConfig(String gatewayUrl, String agentId, String agentSecret) {
        this.gatewayUrl = gatewayUrl == null ? "" : gatewayUrl.trim();
        this.agentId = agentId == null ? "" : agentId.trim();
        this.agentSecret = agentSecret == null ? "" : agentSecret.trim();
    }

    /**
     * The id is generated and written only when none is stored, so later loads keep the first id
     * even if the device inputs change. The gateway URL is "" when the endpoints are not
     * configured.
     */
    static AgentConfig load(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String agentId = prefs.getString(KEY_AGENT_ID, "");
        if (agentId.isEmpty()) {
            agentId = stableAgentId(context);
            prefs.edit().putString(KEY_AGENT_ID, agentId).apply();
        }
        return new AgentConfig(AgentEndpoints.isConfigured() ? AgentEndpoints.gatewayUrl() : "", agentId, SecretStore.load(context));
    }

    /**
     * Any non-empty secret counts as paired, which is looser than the 24-character minimum in
     * validateCredentials: a 10-character secret is paired here but fails validation.
     */
    boolean isPaired() { return !agentSecret.isEmpty(); }

    void validateCredentials() throws Exception {
        if (!AgentEndpoints.isConfigured()) throw new IllegalStateException("ElmeRel server is not configured in this build");
        // The pattern needs at least one character, so the empty check only gives an earlier exit.
        // A generated "elmerel-" id of 32 characters passes.
        if (agentId.isEmpty() || agentId.length() > 128 || !agentId.matches("[A-Za-z0-9._:-]+")) throw new IllegalArgumentException("Device identity is invalid");
        if (agentSecret.length() < 24) throw new IllegalArgumentException("Device is not connected to ElmeRel Hub");
    }

    static void saveCredentials(Context context, String agentId, String agentSecret, String slotName, String licenseStatus, String licenseExpires) throws Exception {
        // {1,128} checks length and allowed characters together; null is rejected before matches
        // is called.
        if (agentId == null || !agentId.matches("[A-Za-z0-9._:-]{1,128}")) throw new IllegalArgumentException("Device identity is invalid");
        if (agentSecret == null || agentSecret.length() < 24) throw new IllegalArgumentException("Device credentials are invalid");
        // apply() queues the preference write before SecretStore.save runs, so an exception from
        // save leaves the new id and license stored with the pairing keys already removed.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_AGENT_ID, agentId)
                .putString(KEY_SLOT_NAME, slotName == null ? "" : slotName)
                .putString(KEY_LICENSE_STATUS, licenseStatus == null ? "" : licenseStatus)
                .putString(KEY_LICENSE_EXPIRES, licenseExpires == null ? "" : licenseExpires)
                .remove(KEY_PAIR_TOKEN).remove(KEY_PAIR_CODE).remove(KEY_PAIR_EXPIRES)
                .apply();
        SecretStore.save(context, agentSecret);
    }
    /**
     * Each call overwrites the previous token, code and expiry as one edit.
     */
    static void savePairing(Context context, PairingClient.Pairing pairing) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PAIR_TOKEN, pairing.token)
                .putString(KEY_PAIR_CODE, pairing.code)
                .putLong(KEY_PAIR_EXPIRES, pairing.expiresAt)
                .apply();
    }
    static void clearPairing(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_PAIR_TOKEN).remove(KEY_PAIR_CODE).remove(KEY_PAIR_EXPIRES)
                .apply();
    }
    /**
     * The agent id, enabled flag, runtime version and initialized marker are kept, so pairing
     * again reuses the same device identity.
     */
    static void clearBinding(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_SLOT_NAME).remove(KEY_LICENSE_STATUS).remove(KEY_LICENSE_EXPIRES)
                .remove(KEY_PAIR_TOKEN).remove(KEY_PAIR_CODE).remove(KEY_PAIR_EXPIRES)
                .apply();
        SecretStore.clear(context);
    }
    static String pairingToken(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PAIR_TOKEN, ""); }
    static String pairingCode(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PAIR_CODE, ""); }
    /**
     * Returns 0 when no pairing is stored.
     */
    static long pairingExpires(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_PAIR_EXPIRES, 0L); }
    static String slotName(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SLOT_NAME, ""); }
    static String licenseStatus(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LICENSE_STATUS, ""); }
    static void setEnabled(Context context, boolean enabled) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply(); }
    /**
     * Defaults to false, so nothing that checks this flag starts the service until
     * setEnabled(true) has been called.
     */
    static boolean isEnabled(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false); }
    /**
     * Null or blank expected versions never ask for a refresh; otherwise any mismatch does,
     * including no stored version. For example, stored "1.2" and expected "1.3" gives true.
     */
    static boolean runtimeNeedsRefresh(Context context, String expectedVersion) {
        if (expectedVersion == null || expectedVersion.trim().isEmpty()) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return !expectedVersion.equals(prefs.getString(KEY_RUNTIME_VERSION, ""));
    }
    static void markRuntimeVersion(Context context, String version) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_RUNTIME_VERSION, version).apply();
    }

    /**
     * Returns true only for the first call that finds the flag unset, and false afterwards until
     * the preferences are cleared.
     */
    static boolean markInitialized(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_INITIALIZED, false)) return false;
        prefs.edit().putBoolean(KEY_INITIALIZED, true).apply();
        return true;
    }

    static String stableAgentId(Context context) throws Exception {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // If ANDROID_ID is null, Java string concatenation puts the text "null" into the seed.
        String seed = androidId + ":" + Build.BOARD + ":" + Build.HARDWARE;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder("elmerel-");
        // The first 12 digest bytes give 24 hex characters, so ids look like "elmerel-" plus 24
        // hex (32 characters). This fits the id pattern.
        for (int i = 0; i < 12; i++) out.append(String.format(Locale.US, "%02x", digest[i]));
        return out.toString();
    }

    /**
     * Hashes the full 32-byte SHA-256 into 64 lowercase hex characters. Build.FINGERPRINT is part
     * of the seed, so the value changes after a system build update, while stableAgentId does not.
     */
    static String fingerprint(Context context) throws Exception {
        String seed = stableAgentId(context) + ":" + Build.FINGERPRINT;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(String.format(Locale.US, "%02x", b));
        return out.toString();
    }

}
