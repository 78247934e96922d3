/*
 * Holds two fixed HTTPS base URLs and turns them into REST addresses (api) and the websocket
 * gateway address (gatewayUrl). isConfigured checks both, and AgentConfig calls it before asking
 * for the gateway URL.
 */
package com.elmerel.agent;

import java.net.URI;

/** Fixed server endpoints. */
final class AgentEndpoints {
    static final String PUBLIC_BASE_URL = "https://app.agenthub.example";
    static final String GATEWAY_BASE_URL = "https://api.agenthub.example";

    private AgentEndpoints() { }

    static boolean isConfigured() {
        return PUBLIC_BASE_URL.startsWith("https://")
                && !PUBLIC_BASE_URL.endsWith(".invalid")
                && GATEWAY_BASE_URL.startsWith("https://")
                && !GATEWAY_BASE_URL.endsWith(".invalid");
    }

    /**
     * Trailing slashes are stripped from the base and one slash is added to the path when needed,
     * so the two never join with zero or two slashes.
     */
    static String api(String path) {
        String base = PUBLIC_BASE_URL.replaceAll("/+$", "");
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    static String gatewayUrl() throws Exception {
        URI uri = new URI(GATEWAY_BASE_URL);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalStateException("Server configuration is unavailable");
        }
        return "wss://" + uri.getRawAuthority() + "/ws";
    }
}
