package com.elmerel.agent.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmerel.agent.AgentService;
import com.elmerel.agent.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the Android device, run by Robolectric: it starts the Hub stand-in, launches
 * MainActivity, runs the services the app starts, keeps the main looper going and prints what the
 * screen shows. Commands on stdin: tap <text>, connect <code> <slot>, boot, quit.
 */
@RunWith(RobolectricTestRunner.class)
public final class Device {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        KeyStoreStandIn.install();
        Hub hub = new Hub(System.getProperty("release", ""));
        hub.start();
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line.trim());
            } catch (Exception ignored) {
                // End of input ends the device.
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Commands: tap <text> | connect <code> <slot> | boot | quit");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<AgentService> service = null;
        int startId = 0, toasts = 0;
        String shown = "";
        for (String command = ""; !"quit".equals(command); command = commands.poll(100, TimeUnit.MILLISECONDS)) {
            if (command != null && !command.isEmpty()) {
                System.out.println("> " + command);
                String[] words = command.split(" ", 3);
                if ("tap".equals(words[0]) && words.length > 1) {
                    View view = find(activity.getWindow().getDecorView(), command.substring(4));
                    if (view == null) System.out.println("Nothing on screen shows " + command.substring(4));
                    else view.performClick();
                } else if ("connect".equals(words[0]) && words.length == 3) {
                    System.out.println(hub.connect(words[1], words[2]) ? "Hub: code connected to " + words[2] : "Hub: no pending code " + words[1]);
                } else if ("boot".equals(words[0])) {
                    activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                } else {
                    System.out.println("Unknown command");
                }
            }
            // Every START and STOP goes to one service instance, as on a device.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(AgentService.class).create();
                service.withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            String screen = texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
            if (command != null || !screen.equals(shown)) System.out.println("---- screen ----\n" + (shown = screen));
        }
        hub.stop();
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    public static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
