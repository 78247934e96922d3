package com.elmerel.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts the agent foreground service when the agent is enabled.
 */
public final class AgentRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Does nothing unless the agent was enabled. The flag defaults to false.
        if (!AgentConfig.isEnabled(context)) return;
        context.startForegroundService(new Intent(context, AgentService.class).setAction("com.elmerel.agent.START"));
    }
}
