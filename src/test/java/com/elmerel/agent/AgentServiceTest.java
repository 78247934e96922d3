package com.elmerel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elmerel.agent.stubs.Hub;
import com.elmerel.agent.stubs.KeyStoreStandIn;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public final class AgentServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private Hub hub;
    private ServiceController<AgentService> service;

    @Before public void setUp() throws Exception {
        KeyStoreStandIn.install();
        hub = new Hub("");
        hub.start();
        AgentConfig.setEnabled(context, true);
        service = Robolectric.buildService(AgentService.class).create();
    }

    @After public void tearDown() throws Exception {
        send("com.elmerel.agent.STOP");
        hub.stop();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void send(String action) { service.withIntent(new Intent(action)).startCommand(0, 1); }

    private String lastStatus() { return context.getSharedPreferences(AgentConfig.PREFS, 0).getString("last_status", ""); }

    @Test public void pairsThenConnects() throws Exception {
        send("com.elmerel.agent.START");
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        await(() -> !AgentConfig.pairingCode(context).isEmpty());
        assertTrue(hub.connect(AgentConfig.pairingCode(context), "Slot 1"));
        await(() -> "Connected".equals(lastStatus()));
        assertEquals("Slot 1 inactive", AgentConfig.slotName(context) + " " + AgentConfig.licenseStatus(context));
        assertEquals("", AgentConfig.pairingCode(context));
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.elmerel.agent.STATUS Connected", last.getAction() + " " + last.getStringExtra("status"));
    }

    @Test public void refusedCredentialsAreDroppedForANewCode() throws Exception {
        AgentConfig.saveCredentials(context, "elmerel-unknown", "a-secret-the-hub-never-gave", "Old slot", "active", "");
        send("com.elmerel.agent.START");
        await(() -> !AgentConfig.pairingCode(context).isEmpty());
        assertEquals("", AgentConfig.slotName(context));
        assertFalse(AgentConfig.load(context).isPaired());
    }

    @Test public void codeTheHubDroppedIsReplaced() throws Exception {
        AgentConfig.savePairing(context, new PairingClient.Pairing("OLDOLD", "forgotten", System.currentTimeMillis() + 60_000));
        send("com.elmerel.agent.START");
        await(() -> !AgentConfig.pairingCode(context).matches("|OLDOLD"));
    }

    @Test public void stopEndsAtStopped() throws Exception {
        send("com.elmerel.agent.START");
        await(() -> !AgentConfig.pairingCode(context).isEmpty());
        send("com.elmerel.agent.STOP");
        Thread.sleep(500);
        assertEquals("Stopped", lastStatus());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void bootRestartsTheAgentOnlyWhenEnabled() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(AgentService.class.getName() + " com.elmerel.agent.START", started.getComponent().getClassName() + " " + started.getAction());
        AgentConfig.setEnabled(context, false);
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test public void secretIsKeptEncryptedOutsideTheSettings() throws Exception {
        String secret = "s3cret-of-at-least-24-characters";
        AgentConfig.saveCredentials(context, "elmerel-abc", secret, "Slot", "inactive", "");
        assertEquals(secret, AgentConfig.load(context).agentSecret);
        assertFalse(context.getSharedPreferences(AgentConfig.PREFS, 0).getAll().toString().contains(secret));
        assertFalse(context.getSharedPreferences("elmerel_secret", 0).getAll().toString().contains(secret));
        AgentConfig.clearBinding(context);
        assertEquals("", AgentConfig.load(context).agentSecret);
    }
}
