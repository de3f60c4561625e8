/*
 * Builds the login and about dialogs through FxmlForm.build on the JavaFX thread and checks them
 * through their fields and through node ids in the form's private dialog Stage.
 */
package obmetra.vpgsql.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obmetra.vpgsql.Fx;
import obmetra.vpgsql.util.AppConfig;

// The dialogs as FxmlForm.build makes them from their views.
class FormsTest {

    @BeforeAll
    static void start() {
        Fx.start();
    }

    /**
     * Reads FxmlForm's private dialog field by reflection and finds a node by its id in that
     * Stage's scene; renaming the field breaks this lookup.
     */
    static Node lookup(FxmlForm form, String id) throws Exception {
        Field dialog = FxmlForm.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        return ((Stage) dialog.get(form)).getScene().lookup("#" + id);
    }

    @Test
    void loginKeepsRecentEntriesAndConnectSetsOk(@TempDir Path home) throws Exception {
        // Set before any AppConfig is made, as the config written and read here goes under
        // user.home.
        System.setProperty("user.home", home.toString());
        AppConfig config = new AppConfig();
        // Seeds one earlier login; the _0 suffix marks the first entry.
        config.writeString("FormData.LoginForm.Server_0", "old:5432");
        config.writeString("FormData.LoginForm.DB_0", "olddb");
        config.writeString("FormData.LoginForm.User_0", "olduser");
        Fx.run(() -> {
            LoginForm form = FxmlForm.build(LoginForm.class, null, Modality.APPLICATION_MODAL);
            form.loadRecent(config);
            assertEquals("old:5432", form.textServer.getEditor().getText());
            form.textServer.getEditor().setText("new:5433");
            form.textDB.getEditor().setText("newdb");
            form.textUser.getEditor().setText("newuser");
            form.textPassword.setText("secret");
            // Saving puts the typed values in front of the earlier ones and clears the password
            // field.
            form.saveRecent(config);
            assertEquals("", form.textPassword.getText());
        });
        config.save();
        AppConfig loaded = new AppConfig();
        loaded.load();
        Fx.run(() -> {
            LoginForm form = FxmlForm.build(LoginForm.class, null, Modality.APPLICATION_MODAL);
            form.loadRecent(loaded);
            // Newest entry first, then the older one, and each editor shows the newest, e.g.
            // newuser.
            assertEquals(List.of("new:5433", "old:5432"), form.textServer.getItems());
            assertEquals(List.of("newdb", "olddb"), form.textDB.getItems());
            assertEquals(List.of("newuser", "olduser"), form.textUser.getItems());
            assertEquals("newuser", form.textUser.getEditor().getText());
            ((Button) lookup(form, "buttonConnect")).fire();
            assertEquals(ModalResult.OK, form.getModalResult());
        });
    }

    @Test
    void aboutShowsVersion() throws Exception {
        Fx.run(() -> {
            AboutForm form = FxmlForm.build(AboutForm.class, null, Modality.APPLICATION_MODAL);
            assertEquals("Version: v1.1.2", ((Label) lookup(form, "textVersion")).getText());
        });
    }
}
