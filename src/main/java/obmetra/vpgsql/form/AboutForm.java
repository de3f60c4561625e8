/*
 * Controller for the About dialog: it fills the version label when the FXML is loaded, closes its
 * stage on OK, and opens the help page from the link. On Windows and Mac it uses the desktop
 * browser; on other systems it starts firefox.
 */
package obmetra.vpgsql.form;

import java.awt.Desktop;
import java.net.URI;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

import obmetra.vpgsql.util.OSValidator;
import obmetra.vpgsql.util.VersionChecker;

public class AboutForm extends FxmlForm {

    @FXML
    private Label textVersion;

    @FXML
    void initialize() {
        // This runs after FXML has injected textVersion, so the label is set here; the text is the
        // prefix plus the VersionChecker constant.
        textVersion.setText("Version: v" + VersionChecker.APP_VERSION);
    }

    @FXML
    void onActionButtonOK(ActionEvent event) {
        closeForm();
    }

    @FXML
    void onActionLink(ActionEvent event) {
        String helpUrl = "https://sqltool.example/help.html";

        try {
            // On Windows or Mac the page opens only when both Desktop support and the BROWSE
            // action are available; otherwise the click does nothing and shows no message.
            if (OSValidator.isWindows()) {
                if (Desktop.isDesktopSupported()) {
                    if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Desktop.getDesktop().browse(URI.create(helpUrl));
                    }
                }
            } else
            if (OSValidator.isMac()) {
                if (Desktop.isDesktopSupported()) {
                    if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Desktop.getDesktop().browse(URI.create(helpUrl));
                    }
                }
            } else {
                // Other systems start a firefox process directly; if that fails, the exception's
                // message is shown in the error box below.
                new ProcessBuilder("firefox", helpUrl).start();
            }
        } catch (Exception e) {
            MessageBox.showError(e.getMessage(), "Error");
        }
    }
}
