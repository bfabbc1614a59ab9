/*
 * start launches the app on a daemon thread. awaitLoginStage and waitUntil poll from the test
 * thread. onFx hands work to the JavaFX thread and waits for the result. isShown, click and
 * lookupInWindows expect to run on that thread already, so tests call them through onFx. startJvm
 * and exitCode run and collect another JVM.
 */
package norvivex.dc.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import norvivex.Globals;

/**
 * Drives the real application for the UI tests: starts it through {@link NorvivexDC#main}, waits
 * for its screens, runs actions on the JavaFX thread and starts it again in a child JVM.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Runs NorvivexDC.main on a thread of its own (Application.launch blocks until the end). */
    public static void start(String... args) {
        // The working directory is set before the test thread can touch Globals, whose start fixes
        // it; only -hd, since a second parse of a flag such as -al would toggle it back.
        int hd = java.util.Arrays.asList(args).indexOf("-hd");
        // args must contain -hd followed by a directory; if -hd is the last argument, args[hd + 1]
        // throws.
        NorvivexDC.APPLICATION_CONTEXT.setParameters(new String[]{"-hd", args[hd + 1]});
        Thread main = new Thread(() -> NorvivexDC.main(args), "app-main");
        // As a daemon, the launcher thread does not keep the test JVM alive once the tests end.
        main.setDaemon(true);
        main.start();
    }

    /** Waits for the login screen and returns its stage. */
    public static Stage awaitLoginStage() throws Exception {
        // Globals.APP and its stage appear only after the app has started, so both are polled for
        // up to 60 s.
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        Stage stage = Globals.APP.getStage();
        // The lookup runs on the FX thread; a scene holding the node with id mUsername counts as
        // the login screen.
        waitUntil(() -> onFx(() -> stage.isShowing() && stage.getScene().lookup("#mUsername") != null), 60);
        return stage;
    }

    public static void waitUntil(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // A null result counts as false. The condition runs at least once, and an exception from
        // it ends the wait.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out after " + seconds + " s");
            }
            Thread.sleep(100);
        }
    }

    public static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Waits up to 30 s, and an exception from the action arrives wrapped in an
        // ExecutionException. Calling this on the FX thread blocks it until the timeout, because
        // the queued action cannot run meanwhile.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Whether the node and all its parents are visible (FX thread). */
    public static boolean isShown(Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        // A visible chain of nodes that is not attached to a scene still counts as not shown.
        return node.getScene() != null;
    }

    /** A primary-button click on the node (FX thread). */
    public static void click(Node node) {
        // Fires only a MOUSE_CLICKED event at 0,0, with one primary click and no modifier keys; no
        // press or release is sent.
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null));
    }

    /** The first node matching the selector in any showing window, or null (FX thread). */
    public static Node lookupInWindows(String selector) {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            Scene scene = window.getScene();
            Node node = window.isShowing() && scene != null ? scene.lookup(selector) : null;
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /** Starts a main class in a child JVM with this JVM's java and class path. */
    public static Process startJvm(List<String> jvmOptions, Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(List.of("--enable-native-access=ALL-UNNAMED", "-Djavafx.enablePreview=true",
                "-Djavafx.suppressPreviewWarning=true", "-Dprism.order=sw"));
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(List.of(args));
        // Standard error is merged into standard output, so exitCode has only one stream to drain.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Waits for the child's end; its output is drained meanwhile. Returns the exit code. */
    public static int exitCode(Process process, int seconds, StringBuilder output) throws Exception {
        // Reading on another thread keeps the child from blocking on a full output pipe while this
        // thread waits.
        Thread reader = new Thread(() -> {
            try {
                output.append(new String(process.getInputStream().readAllBytes()));
            } catch (Exception ignored) {
                // The process ended or was killed.
            }
        });
        reader.start();
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("The child JVM did not end within " + seconds + " s");
        }
        // Gives the reader up to 5 s to append the last of the output after the child has ended.
        reader.join(5000);
        return process.exitValue();
    }
}
