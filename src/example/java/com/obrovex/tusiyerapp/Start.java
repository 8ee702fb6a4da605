/*
 * Drives the app under Robolectric from system properties, which choose the activity, turn on log
 * output and give the command script. Before the activity exists, the run either registers Serviss
 * as the bind target or writes a study session row. It then builds the activity, points
 * MainActivity's verify URL at a local VerificationServer, attaches a printing sink to each stream
 * the activity offers, and pumps once. Each command is sent over a channel and followed by 800 ms
 * of simulated time, and the notification's texts are printed whenever they change.
 */
package com.obrovex.tusiyerapp;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.VerificationServer;

/**
 * The start: runs the app under Robolectric as Android would and plays its Dart side. It launches
 * MainActivity (MainActivity2 with -Dactivity=MainActivity2), listens on its streams, and sends the
 * calls given in -Dstart, separated by ';': a method with key=value arguments, "wait N" for N seconds,
 * or "odeme ..." on the payment channel. It prints each reply, stream event and notification text.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String WORK = "com.obrovex.obrovex/calismamethod";
    private static final String PAYMENT = "com.obrovex.obrovex/odememethod";

    private final AndroidSystem system = new AndroidSystem();
    /**
     * The texts printed last; it starts empty, so nothing is printed until a notification with
     * texts appears.
     */
    private List<String> shown = List.of();

    @Test
    public void run() throws Exception {
        // Robolectric's log goes to standard output only with -Dlog=true.
        if ("true".equals(System.getProperty("log"))) {
            ShadowLog.stream = System.out;
        }
        boolean second = "MainActivity2".equals(System.getProperty("activity"));
        // Only its URL is used, and only by MainActivity; it is stopped after the last command.
        VerificationServer server = new VerificationServer();
        if (second) {
            // MainActivity2 binds to Serviss, so the binder has to be registered before the
            // activity is built.
            system.bindable(Serviss.class);
        } else {
            // The Dart side records the study session before it calls "basla"; the service reads it.
            StudySession session = new StudySession();
            session.setSubjectId(0);
            session.setFirstStart(System.currentTimeMillis() / 1000);
            session.setStartTime(System.currentTimeMillis() / 1000);
            session.setStatus(0);
            new SessionDatabase(system.app).insertSession(session);
        }
        Class<? extends FlutterActivity> activity = second ? MainActivity2.class : MainActivity.class;
        // Only create runs here, so the verify URL below is set before start and resume run.
        ActivityController<? extends FlutterActivity> controller = Robolectric.buildActivity(activity).create();
        if (!second) {
            ((MainActivity) controller.get()).paymentHandler.verifyUrl = server.url();
        }
        controller.start().resume().visible();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        // Events are printed as they arrive, each prefixed with the stream's name in brackets.
        for (String stream : new String[]{"calismastream", "zamanstream", "servisdurumstream", "odemestream"}) {
            try {
                dart.listen("com.obrovex.obrovex/" + stream, printer(stream));
            } catch (IllegalStateException absent) {
                // This activity has no such stream.
            }
        }
        // One pump before any command starts whatever the activity's lifecycle asked for.
        system.pump();
        // Without -Dstart the split gives one empty command, which is skipped.
        for (String command : System.getProperty("start", "").split(";")) {
            String[] words = command.trim().split("\\s+");
            // Blank commands, such as the one after a trailing ';', are skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            if (words[0].equals("wait")) {
                System.out.println("... " + words[1] + " s");
                // For example, "wait 3" passes 3000 ms, which is thirty pump steps; "wait" alone
                // throws on the missing number.
                system.pass(Long.parseLong(words[1]) * 1000);
            } else {
                Map<String, Object> arguments = new LinkedHashMap<>();
                for (int i = 1; i < words.length; i++) {
                    // Splits at the first '=' only, so a=b=c gives key a and value "b=c"; a word
                    // without '=' throws.
                    String[] pair = words[i].split("=", 2);
                    arguments.put(pair[0], value(pair[1]));
                }
                System.out.println("-> " + command.trim());
                String method = words[0];
                // Only the method named odeme goes to the payment channel; every other method goes
                // to the work channel.
                dart.invokeMethod(method.equals("odeme") ? PAYMENT : WORK, method, arguments, new MethodChannel.Result() {
                    public void success(Object result) {
                        System.out.println("<- " + method + ": " + result);
                    }

                    public void error(String code, String message, Object details) {
                        System.out.println("<- " + method + " error: " + code + " " + message);
                    }

                    public void notImplemented() {
                        System.out.println("<- " + method + ": not implemented");
                    }
                });
                // 800 ms lets replies and service starts that the app delays come in before the
                // next command.
                system.pass(800);
            }
            // The notification is checked after every command, waits included; the id depends on
            // the activity.
            showNotification(second ? 107 : 590156112);
        }
        server.stop();
    }

    private void showNotification(int id) {
        List<String> texts = system.notificationTexts(id);
        // Prints only when the texts differ from the last printed ones, so unchanged rounds stay
        // silent.
        if (!texts.equals(shown)) {
            System.out.println("[notification] " + String.join(" | ", texts));
            shown = texts;
        }
    }

    /**
     * "true" or "false" becomes a Boolean, "30" or "-1" becomes an Integer, and anything else,
     * such as "3.5", stays a String.
     */
    private static Object value(String text) {
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException notNumber) {
            return text;
        }
    }

    /**
     * Prints every event, error and end of the stream, each prefixed with the stream's name.
     */
    private static EventChannel.EventSink printer(String stream) {
        return new EventChannel.EventSink() {
            public void success(Object event) {
                System.out.println("[" + stream + "] " + event);
            }

            public void error(String code, String message, Object details) {
                System.out.println("[" + stream + "] error " + code + " " + message);
            }

            public void endOfStream() {
                System.out.println("[" + stream + "] end");
            }
        };
    }
}
