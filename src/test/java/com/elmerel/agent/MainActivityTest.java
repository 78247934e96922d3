package com.elmerel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elmerel.agent.stubs.Device;
import com.elmerel.agent.stubs.Hub;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private View screen;
    private Hub hub;

    private String shown() { return Device.texts(screen, new StringBuilder()).toString(); }

    private void tap(String text) {
        Device.find(screen, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() { screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView(); }

    @Test public void opensWithTheSavedState() {
        open();
        String text = shown();
        assertTrue(text, text.startsWith("ElmeRel  ·  v1.0\nDisconnected\nNot connected to a bot yet\n"));
        assertTrue(text, text.contains("------\n") && text.contains("Start Agent\n✓  Stop Agent\n"));
    }

    @Test public void startAndStopReachTheService() {
        open();
        tap("Start Agent");
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(AgentService.class.getName() + " com.elmerel.agent.START", started.getComponent().getClassName() + " " + started.getAction());
        assertTrue(AgentConfig.isEnabled(context));
        assertTrue(shown(), shown().contains("Connecting\n") && shown().contains("✓  Start Agent\nStop Agent\n"));
        tap("Stop Agent");
        assertEquals("com.elmerel.agent.STOP", shadowOf(context).getNextStartedService().getAction());
        assertFalse(AgentConfig.isEnabled(context));
        assertTrue(shown(), shown().contains("Stopped\n") && shown().contains("✓  Stop Agent\n"));
    }

    @Test public void codeIsCopiedOnlyOnceThereIsOne() {
        open();
        tap("------");
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(clipboard.getPrimaryClip());
        AgentConfig.savePairing(context, new PairingClient.Pairing("ABC234", "token", System.currentTimeMillis() + 60_000));
        context.sendBroadcast(new Intent("com.elmerel.agent.STATUS").putExtra("status", "Waiting for the code"));
        shadowOf(Looper.getMainLooper()).idle();
        tap("ABC234");
        assertEquals("ABC234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Connection code copied", ShadowToast.getTextOfLatestToast());
    }

    @Test public void statusBroadcastShowsTheSlotOncePaired() throws Exception {
        open();
        AgentConfig.saveCredentials(context, "elmerel-abc", "s3cret-of-at-least-24-characters", "Slot 1", "inactive", "");
        context.sendBroadcast(new Intent("com.elmerel.agent.STATUS").putExtra("status", "Connected"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(), shown().contains("Connected\nSlot 1 · License inactive\nAGENT CONTROL\n"));
        TextView status = (TextView) Device.find(screen, "Connected");
        assertEquals(Color.rgb(118, 235, 166), status.getCurrentTextColor());
        context.sendBroadcast(new Intent("com.elmerel.agent.STATUS").putExtra("status", "Disconnected"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.rgb(210, 220, 232), status.getCurrentTextColor());
    }

    @Test public void newerReleaseIsInstalledAndShown() throws Exception {
        startHub("2:" + release());
        open();
        AgentServiceTest.await(() -> shown().contains("Installing update 2\n"));
        assertEquals(1, context.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertTrue(shadowOf(context).getBroadcastIntents().stream().anyMatch(sent -> sent.getComponent() != null
                && AgentUpdater.InstallReceiver.class.getName().equals(sent.getComponent().getClassName())));
    }

    @Test public void installedReleaseIsUpToDate() throws Exception {
        startHub("1:" + release());
        assertEquals(AgentUpdater.State.UP_TO_DATE, AgentUpdater.checkAndInstall(context, false).state);
        assertTrue(context.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test public void failedDownloadIsShownAsBlocked() throws Exception {
        startHub("2:/nonexistent/agent.apk");
        open();
        AgentServiceTest.await(() -> shown().contains("Update blocked: Update installation failed: "));
        assertTrue(context.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    private static String release() throws Exception {
        File apk = File.createTempFile("agent", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        return apk.getPath();
    }

    private void startHub(String release) throws Exception {
        hub = new Hub(release);
        hub.start();
    }

    @After public void tearDown() throws Exception {
        if (hub != null) hub.stop();
    }
}
