/*
 * Helpers the tests use to drive the desktop program. req builds a JSON command, call runs it
 * through Execute with an origin and parses the answer, and the assert helpers judge signatures
 * against the DesktopFixture user. The window helpers start daemon threads that poll every open
 * AWT window for a matching component and then act on it on the event dispatch thread. A test
 * therefore starts them before running the command that shows the window.
 */
package org.galdanor.signer.serpro.desktop.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.serpro.desktop.DesktopFixture;
import org.galdanor.signer.serpro.desktop.web.Execute;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The web socket API as the servers call it, and answers to the windows a command opens. */
public final class Api {

    private Api() {
    }

    /** A request: the command and then name/value pairs (strings, booleans, lists). */
    public static String req(String command, Object... nameValues) {
        // Arguments are read two at a time as name then value; an odd count throws on the last
        // name. Example: req("sign", "attached", true) gives {"command":"sign","attached":true},
        // and a List value becomes a JSON array through Gson.
        JsonObject o = new JsonObject();
        o.addProperty("command", command);
        Gson gson = new Gson();
        for (int i = 0; i < nameValues.length; i += 2) {
            o.add((String) nameValues[i], gson.toJsonTree(nameValues[i + 1]));
        }
        return o.toString();
    }

    /** Runs the message through Execute, from a local origin, and parses the answer. */
    public static JsonObject call(String json) throws Exception {
        return call(json, "https://127.0.0.1");
    }

    /** Runs the message through Execute from this origin. */
    public static JsonObject call(String json, String origin) throws Exception {
        // The answer must be a JSON object, or getAsJsonObject throws.
        String out = new Execute().executeCommand(json, origin);
        return JsonParser.parseString(out).getAsJsonObject();
    }

    public static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    public static String b64(String text) {
        return b64(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] unb64(String s) {
        return Base64.getDecoder().decode(s);
    }

    /** Each signature verifies up to the root and the fixture's user is among the signers. */
    public static void assertSignedByUser(List<SignatureInformations> infos, int expected) {
        assertEquals(expected, infos.size(), "number of signatures");
        for (SignatureInformations si : infos) {
            assertTrue(!si.isInvalidSignature() && si.getValidatorErrors().isEmpty(),
                    "signature invalid: " + si.getValidatorErrors());
            assertEquals(3, si.getChain().size(), "chain up to the root");
            assertNotNull(si.getSignDate());
            assertNotNull(si.getIcpBrasilcertificate());
        }
        // Matched by certificate equality with the fixture user; DesktopFixture.get() builds the
        // fixture if no test has yet.
        assertTrue(infos.stream().anyMatch(si -> si.getSignerCertificate().equals(DesktopFixture.get().user.getCertificate())),
                "the A1 user did not sign");
    }

    /** Answers the next file choosers with these files, in order (a background thread). */
    public static Thread chooseFiles(File... files) {
        // One chooser per file, in order; the thread waits for each chooser to close before
        // looking for the next, so the same chooser is not answered twice.
        Thread t = new Thread(() -> {
            for (File f : files) {
                JFileChooser fc = waitFor(c -> c instanceof JFileChooser && c.isShowing(), JFileChooser.class);
                onEdt(() -> {
                    fc.setSelectedFile(f);
                    fc.approveSelection();
                });
                waitGone(fc);
            }
        }, "test-file-chooser");
        // Daemon, so a thread still waiting does not keep the JVM alive; if nothing shows, waitFor
        // throws on this thread and the test itself does not fail.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Clicks the button with this text in the next window of this type (a background thread). */
    public static Thread click(Class<? extends Window> windowType, String buttonText) {
        Thread t = new Thread(() -> {
            // The button must have exactly this text, be showing, and sit in a window of the given
            // type.
            AbstractButton b = waitFor(c -> c instanceof AbstractButton && buttonText.equals(((AbstractButton) c).getText())
                    && c.isShowing() && windowType.isInstance(SwingUtilities.getWindowAncestor(c)), AbstractButton.class);
            onEdt(b::doClick);
        }, "test-click");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Closes the message boxes commands leave open on errors. */
    public static void closeDialogs() {
        // Only showing modal dialogs are disposed; other windows stay open.
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()) {
                    w.dispose();
                }
            }
        });
    }

    private static <T> T waitFor(Predicate<Component> p, Class<T> type) {
        // Polls every 100 ms for up to 30 s and returns the first match in the order
        // Window.getWindows lists the windows.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                Component c = find(w, p);
                if (c != null) {
                    return type.cast(c);
                }
            }
            sleep(100);
        }
        throw new IllegalStateException("not shown: " + type.getSimpleName());
    }

    /**
     * Depth-first: the component itself is tested before its children.
     */
    private static Component find(Component c, Predicate<Component> p) {
        if (p.test(c)) {
            return c;
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                Component f = find(k, p);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static void waitGone(Component c) {
        // Gives up silently after 10 s, so a window that stays open does not raise an error here.
        long end = System.currentTimeMillis() + 10_000;
        while (c.isShowing() && System.currentTimeMillis() < end) {
            sleep(50);
        }
    }

    private static void onEdt(Runnable r) {
        try {
            // invokeAndWait blocks until the task has run on the event dispatch thread, so callers
            // must not be on that thread themselves.
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        // parkNanos may return early, which only shortens one polling interval.
        java.util.concurrent.locks.LockSupport.parkNanos(ms * 1_000_000);
    }

    static void assertNoError(JsonObject a) {
        // && binds tighter than ||, so the check fails on an "error" or "erro" field, or on
        // "hasError" only when it is true; the whole answer is the failure message.
        assertFalse(a.has("error") || a.has("erro") || a.has("hasError") && a.get("hasError").getAsBoolean(), a.toString());
    }
}
