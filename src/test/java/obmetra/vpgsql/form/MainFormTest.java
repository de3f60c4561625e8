/*
 * Opens the real main window over a temporary home and drives it through its menus, dialogs and
 * alerts as a user would. Most tests share one window, so tabs and the recent-file list carry over
 * between them, and each test works on the currently selected tab. Actions run on the JavaFX
 * thread; those that stop at a dialog are posted with runLater, and the test thread finds the
 * window by title and answers it.
 */
package obmetra.vpgsql.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obmetra.vpgsql.Fx;
import obmetra.vpgsql.util.AppConfig;

// The main window's menus, as a user reaches them.
class MainFormTest {
    /**
     * Shared by all tests; it holds the recent files written at startup and also serves as
     * user.home.
     */
    @TempDir
    static Path home;
    static Scene scene;

    @BeforeAll
    static void open() throws Exception {
        Fx.start();
        Db.create();
        System.setProperty("user.home", home.toString());
        AppConfig config = new AppConfig();
        // Files.writeString returns the path, stored as the first recent file; query.sql holds
        // select 1.
        config.writeString("LRU.File0", Files.writeString(home.resolve("query.sql"), "select 1").toString());
        // lost.sql sits in its own directory so a test can delete both and make saving fail.
        config.writeString("LRU.File1", Files.writeString(Files.createDirectories(home.resolve("gone")).resolve("lost.sql"), "select 2").toString());
        scene = show(config);
    }

    static Scene show(AppConfig config) throws Exception {
        return Fx.call(() -> {
            Stage stage = new Stage();
            MainForm.show(config, stage);
            return stage.getScene();
        });
    }

    static List<Menu> menus(Scene scene) {
        return ((MenuBar) scene.lookup(".menu-bar")).getMenus();
    }

    /**
     * Looks for text in the top menu named menu, or in a submenu named menu one level down such as
     * Open Recent; texts compare as shown, mnemonic underscores included, and null comes back if
     * none match.
     */
    static MenuItem item(String menu, String text) {
        for (Menu m : menus(scene))
            for (MenuItem i : m.getItems()) {
                if (m.getText().equals(menu) && text.equals(i.getText())) return i;
                if (i instanceof Menu && i.getText().equals(menu))
                    for (MenuItem sub : ((Menu) i).getItems()) if (sub.getText().equals(text)) return sub;
            }
        return null;
    }

    static TabPane tabs() {
        return (TabPane) scene.lookup(".tab-pane");
    }

    // the editor (0) or the result pane (1) of a tab
    static TextArea area(Tab tab, int index) {
        return (TextArea) ((SplitPane) tab.getContent().lookup("#split")).getItems().get(index);
    }

    static TextArea area(int index) {
        return area(tabs().getSelectionModel().getSelectedItem(), index);
    }

    static Node dialogNode(Stage dialog, String id) {
        return dialog.getScene().lookup("#" + id);
    }

    // presses a button of the showing alert with this title, and returns its text
    static String answer(String title, ButtonType button) throws Exception {
        // Waits for the alert, whose scene root is its DialogPane, then presses the button on the
        // JavaFX thread; it must be called off that thread, since the wait itself posts to it.
        DialogPane pane = (DialogPane) Fx.window(title).getScene().getRoot();
        return Fx.call(() -> {
            ((Button) pane.lookupButton(button)).fire();
            return pane.getContentText();
        });
    }

    @Test
    void opensWithFiveMenusAndFirstTab() throws Exception {
        Fx.run(() -> {
            assertEquals(List.of("_File", "Edit", "Operation", "Admin", "Help"), menus(scene).stream().map(Menu::getText).collect(Collectors.toList()));
            // The window starts with one tab, numbered from 0.
            assertEquals("Noname 0", tabs().getTabs().get(0).getText());
            assertNotNull(item("Admin", "Reference list for selected db.schema"));
        });
    }

    @Test
    void opensRecentEditsSavesClosesAndAddsTabs() throws Exception {
        Fx.run(() -> {
            item("Open Recent", "query.sql").fire();
            Tab tab = tabs().getSelectionModel().getSelectedItem();
            assertEquals("query.sql", tab.getText());
            TextArea editor = area(0);
            assertEquals("select 1", editor.getText());
            // A bare key-press event inserts no text; the 2 in the saved text comes from
            // appendText below.
            editor.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "2", "2", KeyCode.DIGIT2, false, false, false, false));
            editor.appendText("2 -- все"); // saved in UTF-8 also where the default charset is not (see the pom)
            // An edited tab's title turns blue, and back to black once saved.
            assertEquals("-tab-text-color: blue;", tab.getStyle());
            item("_File", "Save ...").fire();
            assertEquals("select 12 -- все", Files.readString(home.resolve("query.sql")));
            assertEquals("-tab-text-color: black;", tab.getStyle());
            item("_File", "_Close ...").fire();
            assertFalse(tabs().getTabs().contains(tab));
            int count = tabs().getTabs().size();
            item("_File", "New _Tab ...").fire();
            assertEquals(count + 1, tabs().getTabs().size());
            assertTrue(tabs().getSelectionModel().getSelectedItem().getText().startsWith("Noname "));
        });
    }

    @Test
    void keepsEditedTabWhenSavingOnCloseFails() throws Exception {
        Fx.run(() -> item("Open Recent", "lost.sql").fire());
        Tab tab = Fx.call(() -> tabs().getSelectionModel().getSelectedItem());
        // The file goes before its directory, which must be empty to delete; with the directory
        // gone, saving cannot recreate the file.
        Files.delete(home.resolve("gone/lost.sql"));
        Files.delete(home.resolve("gone"));
        Fx.run(() -> area(0).appendText(" -- edit"));
        // Posted without waiting, since the close stops at the Save file? alert, which only the
        // test thread can answer.
        Platform.runLater(() -> item("_File", "_Close ...").fire());
        answer("Save file?", ButtonType.YES);
        // The failed save shows "Save error" and a newline before the details; the tab and its
        // edit stay.
        assertTrue(answer("Error", ButtonType.OK).startsWith("Save error \n"));
        Fx.run(() -> {
            assertTrue(tabs().getTabs().contains(tab));
            assertEquals("select 2 -- edit", area(tab, 0).getText());
        });
    }

    @Test
    void connectsThroughLoginDialogExecutesAndDisconnects() throws Exception {
        Platform.runLater(() -> item("Operation", "Connect").fire());
        Stage login = Fx.window("Login");
        Fx.run(() -> {
            ((ComboBox<?>) dialogNode(login, "textServer")).getEditor().setText(Db.SERVER);
            ((ComboBox<?>) dialogNode(login, "textDB")).getEditor().setText(Db.NAME);
            ((ComboBox<?>) dialogNode(login, "textUser")).getEditor().setText(Db.USER);
            ((PasswordField) dialogNode(login, "textPassword")).setText(Db.PASSWORD);
            ((Button) dialogNode(login, "buttonConnect")).fire();
        });
        ToolBar status = (ToolBar) scene.lookup(".tool-bar");
        Label db = (Label) status.getItems().get(0);
        Fx.await(() -> db.getText().equals(Db.USER + "@" + Db.SERVER + "/" + Db.NAME));

        Fx.run(() -> { // a job that fails with an exception leaves later ones free to run
            // nocols, made with no columns in Db, makes the field-type job fail with an Error
            // alert.
            area(0).setText("nocols");
            item("Operation", "Table fields type list").fire();
        });
        answer("Error", ButtonType.OK);
        Fx.run(() -> {
            area(0).setText("select name from items order by id");
            item("Operation", "Execute").fire();
        });
        Fx.await(() -> area(1).getText().contains("\n2 rows selected\n") && !status.getItems().get(2).isVisible());
        // The column is 5 wide because of apple, so kiwi and the header are padded.
        assertTrue(Fx.call(() -> area(1).getText()).startsWith("name  \n===== \napple \nkiwi  \n"));

        Fx.run(() -> item("Operation", "Disconnect").fire());
        assertEquals("Disconnected", Fx.call(db::getText));
    }

    @Test
    void findsAndReplacesThroughDialogs() throws Exception {
        Fx.run(() -> {
            item("_File", "New _Tab ...").fire();
            // In "select Name, name, NAME from t" the lowercase name starts at 13, the only
            // case-sensitive match.
            area(0).setText("select Name, name, NAME from t");
            area(0).positionCaret(0);
            item("Edit", "Find").fire();
        });
        Stage find = Fx.window("Find");
        Fx.run(() -> {
            ((TextField) dialogNode(find, "textFind")).setText("name");
            ((CheckBox) dialogNode(find, "checkCase")).setSelected(true);
            ((Button) dialogNode(find, "buttonFind")).fire();
            assertEquals(13, area(0).getSelection().getStart());
            ((Button) dialogNode(find, "buttonCancel")).fire();
            item("Edit", "Replace").fire();
        });
        Stage replace = Fx.window("Replace");
        Fx.run(() -> {
            ((TextField) dialogNode(replace, "textReplace")).setText("col");
            ((CheckBox) dialogNode(replace, "checkMatch")).setSelected(false);
            ((Button) dialogNode(replace, "buttonReplace")).fire();
            assertEquals("select Name, col, NAME from t", area(0).getText());
            ((Button) dialogNode(replace, "buttonReplaceAll")).fire();
            assertEquals("select col, col, col from t", area(0).getText());
            ((Button) dialogNode(replace, "buttonCancel")).fire();
        });
    }

    @Test
    void showsNewVersionNoticeWhenLastCheckIsOld() throws Exception {
        AppConfig config = new AppConfig();
        // A last check far in the past makes the new window print the newer-version notice in its
        // first tab's result pane.
        config.writeString("System.LastCheck", "2000-01-01");
        // A second main window apart from the shared one, hidden again once the notice shows.
        Scene other = show(config);
        TabPane otherTabs = (TabPane) other.lookup(".tab-pane");
        Fx.await(() -> area(otherTabs.getTabs().get(0), 1).getText().contains("vPgSql v1.2.0 is currently the newest version available"));
        Fx.run(() -> other.getWindow().hide());
    }
}
