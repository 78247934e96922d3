/*
 * Builds a single control screen in code, with no layout XML, that shows the agent's status, the
 * pairing code or the bound slot, and start/stop buttons. The status text comes from the saved
 * "last_status" preference when the screen starts, then from STATUS broadcasts while the screen is
 * visible. Each refresh rereads the code, slot, license and enabled flag from AgentConfig. The
 * buttons store the enabled flag and send START or STOP intents to AgentService. Each start also
 * runs an update check on a separate thread and shows only some of its results. buildUi must run
 * before any refresh, because the refresh methods use the views it creates.
 */
package com.elmerel.agent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class MainActivity extends Activity {
    private TextView status;
    private TextView pairingCode;
    private TextView codeHelp;
    private TextView slot;
    private TextView pairingHint;
    private Button startButton;
    private Button stopButton;
    /**
     * Set only after registerReceiver succeeds, so onStop unregisters only a receiver that is
     * registered; unregistering an unregistered receiver throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    /**
     * The broadcast carries only the status text, so the code, slot and enabled flag are reread
     * from AgentConfig after it arrives.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.elmerel.agent.STATUS".equals(intent.getAction())) {
                setStatus(intent.getStringExtra("status"));
                refreshDetails();
                refreshAgentButtons();
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUi();
    }

    @Override protected void onStart() {
        super.onStart();
        // The receiver is registered in onStart and removed in onStop, so broadcasts sent while
        // the screen is hidden are missed; the saved last_status read below covers that gap.
        registerReceiver(statusReceiver, new IntentFilter("com.elmerel.agent.STATUS"));
        receiverRegistered = true;
        // Falls back to "Disconnected" when no status has been saved yet.
        setStatus(getSharedPreferences(AgentConfig.PREFS, MODE_PRIVATE)
                .getString("last_status", "Disconnected"));
        refreshDetails();
        refreshAgentButtons();
        // The check runs off the main thread, and each UI change is posted back with runOnUiThread
        // because views may only be touched on the main thread.
        new Thread(() -> {
            AgentUpdater.Result updateStatus = AgentUpdater.checkAndInstall(this, false);
            // Only INSTALLING results and FAILED results whose message mentions signature, package
            // or installation are shown; other failures stay silent and leave the connection
            // status alone. For example, FAILED "Package conflict" shows "Update blocked: Package
            // conflict", while FAILED "Timed out" shows nothing.
            if (updateStatus.state == AgentUpdater.State.INSTALLING) {
                runOnUiThread(() -> setStatus(updateStatus.message));
            } else if (updateStatus.state == AgentUpdater.State.FAILED
                    && (updateStatus.message.toLowerCase(Locale.US).contains("signature")
                    || updateStatus.message.toLowerCase(Locale.US).contains("package")
                    || updateStatus.message.toLowerCase(Locale.US).contains("installation"))) {
                runOnUiThread(() -> setStatus("Update blocked: " + updateStatus.message));
            }
        }, "elmerel-update-check").start();
    }

    @Override protected void onStop() {
        if (receiverRegistered) unregisterReceiver(statusReceiver);
        receiverRegistered = false;
        super.onStop();
    }

    /**
     * Each field assigned here is later updated in place by setStatus, refreshDetails and
     * refreshAgentButtons.
     */
    private void buildUi() {
        int pad = dp(20);
        ScrollView root = new ScrollView(this);
        // fillViewport stretches the content to the full screen height when it is shorter than the
        // screen.
        root.setFillViewport(true);
        root.setBackgroundColor(Color.rgb(5, 17, 31));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, dp(14), pad, dp(24));
        // ScrollView extends FrameLayout, so its child takes FrameLayout params; the wrap-content
        // height lets taller content scroll.
        root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.elmerel_icon);
        icon.setAdjustViewBounds(true);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(125));
        iconLp.bottomMargin = dp(4);
        content.addView(icon, iconLp);

        TextView brand = text("ElmeRel  ·  v" + appVersionName(), 27, Color.rgb(235, 203, 113));
        brand.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        brand.setGravity(Gravity.CENTER);
        content.addView(brand, matchWrap(dp(16)));

        status = text("Disconnected", 17, Color.WHITE);
        status.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(14), dp(15), dp(14), dp(15));
        status.setBackground(rounded(Color.rgb(16, 45, 76), dp(14), Color.rgb(48, 83, 118)));
        content.addView(status, matchWrap(dp(12)));

        slot = text("", 15, Color.rgb(157, 190, 219));
        slot.setGravity(Gravity.CENTER);
        slot.setPadding(dp(8), dp(4), dp(8), dp(4));
        content.addView(slot, matchWrap(dp(18)));

        pairingHint = text("Open ElmeRel Hub → My Bots → Connect Device", 14,
                Color.rgb(157, 190, 219));
        pairingHint.setGravity(Gravity.CENTER);
        content.addView(pairingHint, matchWrap(dp(8)));

        // refreshDetails shows the same "------" placeholder while no code exists.
        pairingCode = text("------", 38, Color.rgb(235, 203, 113));
        pairingCode.setGravity(Gravity.CENTER);
        pairingCode.setLetterSpacing(0.12f);
        pairingCode.setPadding(dp(12), dp(15), dp(12), dp(15));
        pairingCode.setBackground(rounded(Color.rgb(10, 32, 56), dp(14), Color.rgb(91, 118, 143)));
        pairingCode.setOnClickListener(v -> copyCode());
        content.addView(pairingCode, matchWrap(dp(8)));

        codeHelp = text("Tap the code to copy it. The code is valid for 5 minutes.", 12,
                Color.rgb(115, 151, 184));
        codeHelp.setGravity(Gravity.CENTER);
        content.addView(codeHelp, matchWrap(dp(20)));

        content.addView(sectionTitle("AGENT CONTROL"), matchWrap(dp(8)));
        LinearLayout agentButtons = new LinearLayout(this);
        agentButtons.setOrientation(LinearLayout.HORIZONTAL);
        startButton = button("Start Agent");
        startButton.setOnClickListener(v -> startAgent());
        // Width 0 with weight 1 on both buttons splits the row into equal halves.
        agentButtons.addView(startButton, new LinearLayout.LayoutParams(0, dp(54), 1));
        stopButton = button("Stop Agent");
        stopButton.setOnClickListener(v -> stopAgent());
        LinearLayout.LayoutParams stopLp = new LinearLayout.LayoutParams(0, dp(54), 1);
        stopLp.leftMargin = dp(8);
        agentButtons.addView(stopButton, stopLp);
        content.addView(agentButtons, matchWrap(dp(18)));

        TextView footer = text("Start the Agent once, then open MU Immortal or MU Monarch SEA normally. The running game is detected automatically.",
                13, Color.rgb(157, 190, 219));
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(dp(12), dp(8), dp(12), 0);
        content.addView(footer, matchWrap(0));
        // Applies the saved enabled state to the buttons as soon as they exist, before the first
        // onStart refresh.
        refreshAgentButtons();
        setContentView(root);
    }

    private void startAgent() {
        // The flag is stored before refreshAgentButtons runs, so the buttons show the new state.
        // "Connecting" stays on screen until the service broadcasts a real status.
        AgentConfig.setEnabled(this, true);
        // startForegroundService requires the service to call startForeground shortly after it
        // starts.
        startForegroundService(new Intent(this, AgentService.class).setAction("com.elmerel.agent.START"));
        setStatus("Connecting");
        refreshAgentButtons();
    }

    private void stopAgent() {
        AgentConfig.setEnabled(this, false);
        // A plain startService call delivers the STOP action; "Stopped" is set locally without
        // waiting for a broadcast.
        startService(new Intent(this, AgentService.class).setAction("com.elmerel.agent.STOP"));
        setStatus("Stopped");
        refreshAgentButtons();
    }

    private void copyCode() {
        // The code is read from AgentConfig rather than from the TextView, so the "------"
        // placeholder is never copied; with no code, the method returns without a toast.
        String code = AgentConfig.pairingCode(this);
        if (code.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("ElmeRel connection code", code));
        Toast.makeText(this, "Connection code copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Pairing state depends only on a non-empty slot name, not on the code. When paired, the code,
     * hint and help text are hidden and the slot line reads like "Slot 1 · License active".
     */
    private void refreshDetails() {
        String code = AgentConfig.pairingCode(this);
        String slotName = AgentConfig.slotName(this);
        pairingCode.setText(code.isEmpty() ? "------" : code);
        boolean paired = !slotName.isEmpty();
        pairingCode.setVisibility(paired ? View.GONE : View.VISIBLE);
        pairingHint.setVisibility(paired ? View.GONE : View.VISIBLE);
        codeHelp.setVisibility(paired ? View.GONE : View.VISIBLE);
        slot.setText(paired ? slotName + " · License " + AgentConfig.licenseStatus(this)
                : "Not connected to a bot yet");
    }

    // Colors the status box by keywords in the status text.
    private void setStatus(String value) {
        // A null or blank status is shown as "Disconnected" rather than as an empty box.
        if (value == null || value.trim().isEmpty()) value = "Disconnected";
        status.setText(value);
        String lower = value.toLowerCase(Locale.US);
        // The colors follow the order failed, then connected, then working, then neutral. For
        // example, "Connected, waiting for game" sets both connected and working, but it is shown
        // green because connected is checked first.
        boolean failed = lower.contains("error") || lower.contains("failed")
                || lower.contains("unavailable") || lower.contains("not found");
        // "disconnected" contains "connected", so it is excluded here or it would turn the box
        // green.
        boolean connected = lower.contains("connected") && !lower.contains("disconnected");
        boolean working = lower.contains("connecting") || lower.contains("waiting")
                || lower.contains("starting");
        int foreground = failed ? Color.rgb(255, 126, 118)
                : connected ? Color.rgb(118, 235, 166)
                : working ? Color.rgb(235, 203, 113) : Color.rgb(210, 220, 232);
        int background = failed ? Color.rgb(75, 31, 39)
                : connected ? Color.rgb(23, 73, 57)
                : working ? Color.rgb(68, 57, 29) : Color.rgb(16, 45, 76);
        status.setTextColor(foreground);
        // The border uses the text color, so the outline matches the state.
        status.setBackground(rounded(background, dp(14), foreground));
    }

    private void refreshAgentButtons() {
        // Returns when the buttons do not exist yet, before buildUi has run.
        if (startButton == null || stopButton == null) return;
        boolean on = AgentConfig.isEnabled(this);
        // The check mark shows the active side: when enabled, Start is green and marked; when
        // disabled, Stop is red and marked.
        startButton.setText(on ? "✓  Start Agent" : "Start Agent");
        stopButton.setText(on ? "Stop Agent" : "✓  Stop Agent");
        styleButton(startButton, on ? Color.rgb(34, 132, 84) : Color.rgb(31, 63, 96),
                on ? Color.rgb(105, 230, 158) : Color.rgb(82, 124, 164));
        styleButton(stopButton, on ? Color.rgb(39, 54, 71) : Color.rgb(142, 55, 61),
                on ? Color.rgb(75, 96, 117) : Color.rgb(255, 126, 118));
    }

    private TextView sectionTitle(String value) {
        TextView view = text(value, 12, Color.rgb(125, 162, 196));
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setLetterSpacing(0.12f);
        return view;
    }

    private String appVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "?";
        }
    }

    private GradientDrawable rounded(int color, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    private void styleButton(Button button, int fill, int stroke) {
        button.setBackground(rounded(fill, dp(13), stroke));
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    private Button button(String value) {
        Button button = new Button(this);
        button.setText(value);
        styleButton(button, Color.rgb(31, 63, 96), Color.rgb(82, 124, 164));
        return button;
    }

    private LinearLayout.LayoutParams matchWrap(int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = bottom;
        return lp;
    }

    /**
     * Converts dp to pixels with the screen density and rounds, e.g. 20 dp at density 2.75 gives
     * 55 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
