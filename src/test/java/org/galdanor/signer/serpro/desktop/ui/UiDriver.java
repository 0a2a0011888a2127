package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

import org.galdanor.signer.serpro.desktop.LoadingScreen;

/**
 * Plays the user at the desktop (under Xvfb): runs a button's action on the event thread as the
 * button does, and meanwhile answers what the program shows. A file chooser gets the next queued
 * file(s); a message or confirm box is read into {@link #messages} and answered with its first
 * option (or the one {@link #answer} set for a title); any other window (a result screen) is read
 * into {@link #screens} and handed to the handler registered for its title, else closed.
 */
final class UiDriver implements AutoCloseable {

    /**
     * Concurrent because the test thread adds files while the event thread polls them. Entries are
     * File or File[].
     */
    final Deque<Object> files = new ConcurrentLinkedDeque<>();
    /**
     * Synchronized lists: the event thread appends while the test thread reads. screen() locks
     * screens while it iterates.
     */
    final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    final List<String> screens = Collections.synchronizedList(new ArrayList<>());
    /**
     * Insertion order matters: the first key contained in a title wins. Set answers and handlers
     * before run, because scan reads them on the event thread.
     */
    private final Map<String, Integer> answers = new LinkedHashMap<>();
    private final Map<String, Consumer<Window>> handlers = new LinkedHashMap<>();
    /**
     * Identity-based, so each window showing on screen is handled once, whatever its equals does.
     */
    private final Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Thread poller;
    private volatile boolean running = true;

    UiDriver() {
        poller = new Thread(() -> {
            while (running) {
                try {
                    // scan runs on the event thread, and only one scan runs at a time.
                    Thread.sleep(150);
                    SwingUtilities.invokeAndWait(this::scan);
                } catch (InterruptedException e) {
                    // The interrupt from close ends the poller.
                    return;
                } catch (Exception e) {
                    // Other errors are printed and polling goes on.
                    e.printStackTrace();
                }
            }
        }, "ui-driver");
        // Daemon, so a driver that is never closed does not keep the JVM alive.
        poller.setDaemon(true);
        poller.start();
    }

    /** Queues the file(s) the next file chooser gets. */
    UiDriver choose(Object... filesOrArrays) {
        for (Object f : filesOrArrays) {
            // A Path becomes a File; a File[] is kept as it is for multiple selection.
            files.add(f instanceof java.nio.file.Path ? ((java.nio.file.Path) f).toFile() : f);
        }
        return this;
    }

    /** The option (index) to answer for a box whose title contains {@code title}. */
    UiDriver answer(String title, int option) {
        answers.put(title, option);
        return this;
    }

    /** What to do with a window whose title contains {@code title} (instead of closing it). */
    UiDriver on(String title, Consumer<Window> handler) {
        handlers.put(title, handler);
        return this;
    }

    /** Runs a button's action on the event thread and waits for it; its exception is rethrown. */
    void run(ThrowingRunnable action) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> error = new AtomicReference<>();
        // invokeLater, not invokeAndWait, so the test thread can time out. The action may block in
        // a modal box that the poller answers.
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                error.set(t);
            } finally {
                done.countDown();
            }
        });
        if (!done.await(180, TimeUnit.SECONDS)) {
            throw new AssertionError("action still running; messages " + messages + ", screens " + screens);
        }
        // Exceptions are rethrown as they are; errors, assertion errors included, are wrapped in a
        // RuntimeException.
        if (error.get() instanceof Exception) {
            throw (Exception) error.get();
        } else if (error.get() != null) {
            throw new RuntimeException(error.get());
        }
    }

    /** Waits (up to 60 s) until a screen whose title contains {@code title} has been read; its text. */
    String screen(String title) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            synchronized (screens) {
                for (String s : screens) {
                    // Entries read "title: text", so a match is either a prefix or the title
                    // followed by a colon.
                    if (s.startsWith(title) || s.contains(title + ":")) {
                        return s;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no screen " + title + "; " + shown());
    }

    /** The messages and screens read so far, for assertions. */
    String shown() {
        return "messages " + messages + ", screens " + screens;
    }

    private void scan() {
        // Windows no longer showing are forgotten, so a window shown again is handled again.
        seen.removeIf(w -> !w.isShowing());
        for (Window w : Window.getWindows()) {
            // Loading screens and progress bars are never answered. A failed add means the window
            // was already handled.
            if (!w.isShowing() || w instanceof LoadingScreen || w instanceof ProgressBar || !seen.add(w)) {
                continue;
            }
            // A window that is neither a Dialog nor a Frame has the empty title, so only a handler
            // or answer with key "" matches it.
            String title = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "";
            JFileChooser chooser = find(w, JFileChooser.class);
            JOptionPane pane = find(w, JOptionPane.class);
            if (chooser != null) {
                // Taken during the scan; an empty queue cancels the chooser.
                Object next = files.poll();
                // Answered after the scan returns rather than inside its pass over the windows.
                SwingUtilities.invokeLater(() -> {
                    if (next == null) {
                        chooser.cancelSelection();
                    } else if (next instanceof File[]) {
                        chooser.setSelectedFiles((File[]) next);
                        chooser.approveSelection();
                    } else {
                        chooser.setSelectedFile((File) next);
                        chooser.approveSelection();
                    }
                });
            } else if (pane != null) {
                String text = text(pane);
                messages.add("[" + title + "] " + text);
                int option = answers.entrySet().stream().filter(e -> title.contains(e.getKey()))
                        .map(Map.Entry::getValue).findFirst().orElse(0);
                Object[] options = pane.getOptions();
                // With custom options, the index selects an option object. With standard buttons,
                // the index itself is the value. An index past the options array throws on the
                // event thread.
                SwingUtilities.invokeLater(() -> pane.setValue(options != null ? options[option] : Integer.valueOf(option)));
            } else {
                screens.add(title + ": " + text(w));
                Consumer<Window> handler = handlers.entrySet().stream().filter(e -> title.contains(e.getKey()))
                        .map(Map.Entry::getValue).findFirst().orElse(Window::dispose);
                SwingUtilities.invokeLater(() -> handler.accept(w));
            }
        }
    }

    /** The first component of a type inside a container (depth first). */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first button or label whose text or tooltip contains {@code text}. */
    static Component widget(Component c, String text) {
        // Button and label text is matched after HTML is removed; the tooltip is matched as it is.
        String t = c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null;
        String tip = c instanceof javax.swing.JComponent ? ((javax.swing.JComponent) c).getToolTipText() : null;
        if ((t != null && plain(t).contains(text)) || (tip != null && tip.contains(text))) {
            return c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = widget(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All the text a window shows: labels, text fields and panes, tree nodes (HTML removed). */
    static String text(Component c) {
        StringBuilder sb = new StringBuilder();
        collect(c, sb);
        return plain(sb.toString());
    }

    private static void collect(Component c, StringBuilder sb) {
        if (c instanceof JLabel && ((JLabel) c).getText() != null) {
            sb.append(((JLabel) c).getText()).append(" | ");
        } else if (c instanceof JTextComponent) {
            sb.append(((JTextComponent) c).getText()).append(" | ");
        } else if (c instanceof JOptionPane) {
            Object m = ((JOptionPane) c).getMessage();
            sb.append(m instanceof Component ? text((Component) m) : String.valueOf(m)).append(" | ");
            // The message is read once, and the pane's children are skipped, so its text is not
            // collected twice.
            return;
        } else if (c instanceof JTree) {
            TreeModel model = ((JTree) c).getModel();
            node(model, model.getRoot(), sb);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, sb);
            }
        }
    }

    private static void node(TreeModel model, Object node, StringBuilder sb) {
        Object value = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : node;
        try {
            // Only a getName declared by the value's own class is used. A null user object throws
            // here and is appended as "null".
            Method getName = value.getClass().getDeclaredMethod("getName");
            getName.setAccessible(true);
            value = getName.invoke(value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // a plain user object: its text
        }
        sb.append(value).append(" | ");
        for (int i = 0; i < model.getChildCount(node); i++) {
            node(model, model.getChild(node, i), sb);
        }
    }

    private static String plain(String html) {
        // <br> and other tags become spaces, &nbsp; becomes a space, and whitespace runs collapse
        // to one space.
        return html.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]+>", " ").replace("&nbsp;", " ")
                .replaceAll("\\s+", " ").trim();
    }

    @Override
    public void close() {
        running = false;
        // The interrupt stops a poller that is sleeping now instead of after its next scan.
        poller.interrupt();
    }

    interface ThrowingRunnable {
        void run() throws Throwable;
    }
}
