package com.lannotor.doloff;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the web UI's part: starts MainActivity and calls its plugins through Cordova's own bridge,
 * as cordova.js does in polling mode, collecting every answer and every message the app sends to
 * the UI callback (Common's setVMCallback).
 */
public class WebUi {
    /** One plugin answer: Cordova's status (1 OK, 9 ERROR ...) and its payload as text. */
    public static class Answer {
        public final int status;
        public final String text;

        Answer(int status, String text) {
            this.status = status;
            this.text = text;
        }

        public boolean ok() {
            return status == 1;
        }

        public JSONObject json() throws Exception {
            return new JSONObject(text);
        }

        @Override
        public String toString() {
            return (ok() ? "OK " : "ERROR(" + status + ") ") + text;
        }
    }

    public final MainActivity activity;
    /** The activity's Cordova web view, whose PluginManager holds the plugins. */
    public final CordovaWebView appView;
    public final CordovaBridge bridge;
    /** Messages that reached the UI callback, in order. */
    public final List<JSONObject> ui = new CopyOnWriteArrayList<>();
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final int secret;
    private int nextId = 1;
    private String uiCallbackId;
    public boolean echo = false;

    private WebUi(MainActivity activity) throws Exception {
        this.activity = activity;
        appView = ReflectionHelpers.getField(activity, "appView");
        SystemWebViewEngine engine = (SystemWebViewEngine) appView.getEngine();
        bridge = ReflectionHelpers.getField(engine, "bridge");
        secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
    }

    /**
     * Creates and resumes MainActivity, then opens the bridge as cordova.js does. The device has
     * its external storage mounted, with the public folders (Download) on it.
     */
    public static WebUi start() throws Exception {
        // a new app process: FileProvider's roots are those of this test's storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        return new WebUi(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Registers the UI callback (Common.setVMCallback). */
    public WebUi listen() throws Exception {
        uiCallbackId = send("Common", "setVMCallback", "[]");
        return this;
    }

    /** Calls an action and returns its callback id without waiting for the answer. */
    public String send(String service, String action, String args) throws Exception {
        String id = service + (nextId++);
        if (echo) {
            System.out.println("-> " + service + "." + action + " " + args);
        }
        take(bridge.jsExec(secret, service, action, id, args));
        return id;
    }

    /** Calls an action and waits up to ten seconds for its answer (null when none came). */
    public Answer call(String service, String action, String args) throws Exception {
        return answer(send(service, action, args), 10000);
    }

    public Answer answer(String id, long timeoutMs) throws Exception {
        until(() -> answers.containsKey(id), timeoutMs);
        return answers.get(id);
    }

    /** Waits up to ten seconds for a UI message with this cmd (null when none came). */
    public JSONObject waitUi(int cmd) throws Exception {
        return waitUi(m -> m.optInt("cmd", Integer.MIN_VALUE) == cmd);
    }

    /** Waits up to ten seconds for a UI message that matches (null when none came). */
    public JSONObject waitUi(Predicate<JSONObject> match) throws Exception {
        until(() -> ui.stream().anyMatch(match), 10000);
        return ui.stream().filter(match).findFirst().orElse(null);
    }

    /** Idles (see idle) until done holds or timeoutMs pass; whether it holds. */
    public boolean until(BooleanSupplier done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle();
        }
        return true;
    }

    /** The next intent the activity started with this action, skipping others (null: none). */
    public Intent started(String action) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !action.equals(intent.getAction()));
        return intent;
    }

    /** Runs what is due on the main looper and takes the queued messages, as cordova.js polls. */
    public void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String s;
        while ((s = bridge.jsRetrieveJsMessages(secret, false)) != null && take(s)) {
        }
        Thread.sleep(5);
    }

    /** Decodes Cordova's packed messages ("LEN MSG..."); true when more are pending. */
    private boolean take(String s) throws Exception {
        int pos = 0;
        while (s != null && pos < s.length() && s.charAt(pos) != '*') {
            int sp = s.indexOf(' ', pos);
            int len = Integer.parseInt(s.substring(pos, sp));
            String msg = s.substring(sp + 1, sp + 1 + len);
            pos = sp + 1 + len;
            if (msg.charAt(0) != 'S' && msg.charAt(0) != 'F') {
                continue;
            }
            int a = msg.indexOf(' ');
            int b = msg.indexOf(' ', a + 1);
            int status = Integer.parseInt(msg.substring(2, a));
            String id = msg.substring(a + 1, b);
            String payload = msg.substring(b + 1);
            char type = payload.isEmpty() ? 'N' : payload.charAt(0);
            String text = type == 's' || type == 'n' ? payload.substring(1)
                    : type == 't' ? "true" : type == 'f' ? "false" : type == 'N' ? "null" : payload;
            if (id.equals(uiCallbackId)) {
                ui.add(new JSONObject(text));
                if (echo) {
                    System.out.println("UI " + text);
                }
            } else {
                Answer answer = new Answer(status, text);
                answers.put(id, answer);
                if (echo) {
                    System.out.println("<- " + answer);
                }
            }
        }
        return s != null && s.endsWith("*");
    }
}
