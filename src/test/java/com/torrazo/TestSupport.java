/*
 * Helpers shared by the test classes. One writes a temporary chain file and names it in the global
 * chain property. One watches from a background thread for a dialog that a blocked test call shows
 * and acts on it. One finds a Swing component of a given type in a component tree.
 */
package com.torrazo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class TestSupport {

    /** Points the stand-ins at a chain file of these lines. */
    public static void useChain(String... lines) throws Exception {
        Path file = Files.createTempFile("chain", ".txt");
        // The file outlives the test but is removed when the JVM exits. The property stays set
        // until some test clears it, which is why each setUp clears "chain".
        file.toFile().deleteOnExit();
        Files.write(file, List.of(lines));
        System.setProperty("chain", file.toString());
    }

    /** Once a dialog shows, runs action on it on the event thread. */
    public static void whenShown(Consumer<JDialog> action) {
        // The watcher polls from its own thread because the call that shows the dialog blocks the
        // test thread, so the watcher must be started before that call.
        Thread watcher = new Thread(() -> {
            // There is no time limit here. The loop ends only when a dialog shows or the thread is
            // interrupted.
            while (true) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        // The action runs once, on the event thread, for the first showing JDialog
                        // found. The watcher then stops.
                        SwingUtilities.invokeLater(() -> action.accept((JDialog) window));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        // As a daemon thread, a watcher whose dialog never shows does not keep the JVM alive.
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * The search is depth first in component order and each child is tested before its
     * descendants. It gives the first match, or null when none is found.
     */
    public static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
