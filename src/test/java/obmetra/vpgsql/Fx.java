package obmetra.vpgsql;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

// Runs test code on the JavaFX thread, which it starts once.
public final class Fx {
    static {
        // Platform.startup throws if called a second time; a static block runs once per JVM, so
        // every test class can share this start.
        Platform.startup(() -> {});
        // Otherwise closing the last window would end the JavaFX runtime and later tests could not
        // run on it.
        Platform.setImplicitExit(false);
    }

    /**
     * Empty on purpose: calling it loads the class, which runs the static block above.
     */
    public static void start() {
    }

    public static <T> T call(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        // Waits at most 60 seconds; anything the callable throws comes back wrapped in an
        // ExecutionException.
        return task.get(60, TimeUnit.SECONDS);
    }

    public interface Block {
        void run() throws Exception;
    }

    public static void run(Block block) throws Exception {
        call(() -> { block.run(); return null; });
    }

    // waits until the condition, checked on the JavaFX thread, holds
    public static void await(Callable<Boolean> condition) throws Exception {
        // 300 checks 100 ms apart, so about 30 seconds plus the time each check takes.
        for (int i = 0; i < 300; i++) {
            if (call(condition)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting");
    }

    // waits for the showing window with this title
    public static Stage window(String title) throws Exception {
        // An array because the lambda may only capture effectively final locals.
        Stage[] found = new Stage[1];
        await(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Stage && title.equals(((Stage) w).getTitle())) found[0] = (Stage) w;
            return found[0] != null;
        });
        return found[0];
    }
}
