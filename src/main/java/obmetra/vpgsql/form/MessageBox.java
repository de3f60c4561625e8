/*
 * Shows modal JavaFX alerts: error and info messages share one helper that moves worker-thread
 * calls onto the JavaFX thread, while confirmation builds its own Yes/No dialog and returns the
 * chosen button.
 */
package obmetra.vpgsql.form;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class MessageBox {

    public static void showError(String message, String title) {
        show(Alert.AlertType.ERROR, message, title);
    }

    public static void showInfo(String message, String title) {
        show(Alert.AlertType.INFORMATION, message, title);
    }

    /**
     * Calls showAndWait directly, so callers must already be on the JavaFX thread.
     */
    public static ButtonType showConfirmation(String message, String title, boolean withCancel) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        if (withCancel) alert.getButtonTypes().add(ButtonType.CANCEL);
        alert.setTitle(title);
        alert.setHeaderText(null);
        // Closing the dialog without pressing a button gives an empty result, read as Cancel when
        // offered, otherwise No.
        return alert.showAndWait().orElse(withCancel ? ButtonType.CANCEL : ButtonType.NO);
    }

    // shows a modal alert, on the JavaFX thread also when called from a worker thread
    private static void show(Alert.AlertType type, String message, String title) {
        if (!Platform.isFxApplicationThread()) {
            // The queued call re-enters here on the JavaFX thread; the caller returns at once
            // without waiting for the dialog.
            Platform.runLater(() -> show(type, message, title));
            return;
        }
        Alert alert = new Alert(type, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }
}
