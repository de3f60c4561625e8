/*
 * Builds and runs the main window of a JavaFX SQL client: a menu bar, a tab pane where each tab
 * holds a SQL editor above a result pane, and a status bar with connection text and a busy
 * indicator. Each tab is the key into two maps, editors and results. The same tab object is handed
 * to the controller, so its output callbacks land in that tab's result pane. Database actions run
 * one at a time on a worker thread tracked by queryThread. The static show must run first, because
 * it builds the scene that dialogs and saveToConfig use; window, font, divider and recent-file
 * settings are written back on close.
 */
package obmetra.vpgsql.form;

import java.awt.Desktop;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;

import obmetra.vpgsql.data.SqlScriptProcessor;
import obmetra.vpgsql.editor.CommonView;
import obmetra.vpgsql.editor.ResultView;
import obmetra.vpgsql.editor.ResultViewBuilder;
import obmetra.vpgsql.editor.SqlEditor;
import obmetra.vpgsql.editor.TextEditorBuilder;
import obmetra.vpgsql.util.AppConfig;
import obmetra.vpgsql.util.FileLru;
import obmetra.vpgsql.util.OSValidator;
import obmetra.vpgsql.util.VersionChecker;

/**
 * Owns the stage, the controller and every open tab, and is driven only through menu actions, tab
 * events and the public onClose and onMainFormShownHandler callbacks.
 */
public class MainForm {
    /**
     * The window this form fills; show assigns the scene and icon to it and registers
     * onMainFormShownHandler before showing it.
     */
    private final Stage stage;
    /**
     * Null until loadLayout runs, so every method that opens a child form or saves the scene size
     * depends on show having been called first.
     */
    private Scene scene;

    /**
     * Single tab pane shared by all documents; the selected tab is the target of nearly every menu
     * action.
     */
    private final TabPane tabPane = new TabPane();
    private final TextEditorBuilder editorBuilder = new TextEditorBuilder();
    private final ResultViewBuilder resultBuilder = new ResultViewBuilder();
    /**
     * Tab to editor; an entry is added in createTab and removed in onTabClose, and a missing entry
     * makes the editor-based actions do nothing.
     */
    private final Map<Object, SqlEditor> editors = new HashMap<>();
    /**
     * Tab to result pane, keyed by the same Tab objects as editors; the controller's output
     * callbacks look up this map with the key they were given, so output for a closed tab is
     * dropped.
     */
    private final Map<Object, ResultView> results = new HashMap<>();
    private final Label statusLabelDb = new Label("Disconnected");
    private final Label statusLabelXY = new Label("");

    /**
     * Animated busy indicator placed in the status bar; it is shown when a worker starts and
     * hidden again on the FX thread when the worker finishes.
     */
    private final ImageView progressbar = new ImageView(new Image("obmetra/vpgsql/image/progressbar.gif"));
    /**
     * Non-null while a database action is running or finishing; Connect, Disconnect and Execute
     * all refuse to start while it is set, and only the runLater block in clickMenuExecute clears
     * it.
     */
    private Thread queryThread = null;
    /**
     * Grows by one per tab created and is never reused, so closing "Noname 1" and opening a new
     * tab gives "Noname 2"; zero also marks the first tab, which is the only one to get sample
     * text.
     */
    private int tabNum = 0;

    private final AppConfig config;
    private final AppController controller;

    /**
     * Recent files, loaded from config once the window is shown and saved back by saveToConfig;
     * recentMenu is rebuilt from it after each open.
     */
    private final FileLru fileLru = new FileLru();
    private final Menu recentMenu = new Menu("Open Recent");

    /**
     * Search state remembered between dialog uses so Find Next can repeat the last search without
     * the dialog; lastSearchInResult picks the result pane or the editor as the search target.
     */
    private String lastFind = "";
    private String lastReplace = "";
    private boolean lastSearchDown = true;
    private boolean lastCaseMatch = false;
    private boolean lastSearchInResult = true;
    /**
     * Start folder for the file choosers, moved to the parent folder of each file opened or saved;
     * choosers fall back to their own default if it no longer exists.
     */
    private File lastDirectory = new File(System.getProperty("user.home"));
    /**
     * Modifier used by every accelerator; see the constructor for how it is chosen per platform.
     */
    private final KeyCombination.Modifier mainModifier;

    /**
     * Child dialogs are created on first use and then kept, so their listeners are wired once and
     * later calls only refresh the fields shown.
     */
    private FindForm findForm = null;
    private ReplaceForm replaceForm = null;
    private LoginForm loginForm = null;

    /**
     * Creates the controller for PostgreSQL and subscribes onAddResult and onClearResult to its
     * output, so scripts run later write straight into the right result pane.
     */
    public MainForm(AppConfig config, Stage stage) {
        this.config = config;
        this.stage = stage;

        progressbar.setVisible(false);
        controller = new AppController(config, SqlScriptProcessor.SqlScriptProcessorType.Postgres);
        controller.registerResultChangedListeners(this::onAddResult, this::onClearResult);

        // On Mac the SHORTCUT modifier maps to the Command key; elsewhere Control is used
        // explicitly, so a shortcut such as New Tab is Command+T on Mac and Ctrl+T elsewhere.
        if (OSValidator.isMac()) mainModifier = KeyCombination.SHORTCUT_DOWN;
        else mainModifier = KeyCombination.CONTROL_DOWN;
    }

    /**
     * Output callback from the controller: the key is the tab passed to the script processor, and
     * each text is appended as its own line.
     */
    private void onAddResult(Object key, String text) {
        ResultView result = results.get(key);
        if (result != null) result.appendText(text + "\n");
    }

    /**
     * Clears the result pane for the given tab; also called from the Clear Result menu items with
     * the selected tab as key.
     */
    private void onClearResult(Object key) {
        ResultView result = results.get(key);
        if (result != null) result.clear();
    }

    /**
     * Persists settings taken from the currently selected tab only, so the fonts, tab size and
     * divider saved are those of that tab, not of any other open tab. Needs the scene built by
     * loadLayout.
     */
    private void saveToConfig() {
        config.writeDouble("FormData.Scene.W", scene.getWidth());
        config.writeDouble("FormData.Scene.H", scene.getHeight());

        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab != null) {
            SqlEditor editor = editors.get(tab);
            if (editor != null) {
                config.writeString("Editor.FontFamily", editor.getFontFamily());
                config.writeDouble("Editor.FontSize", editor.getFontSize());
                config.writeInteger("Editor.TabSize", editor.getTabSize());
            }

            ResultView result = results.get(tab);
            if (result != null) {
                config.writeString("Result.FontFamily", result.getFontFamily());
                config.writeDouble("Result.FontSize", result.getFontSize());
            }

            // Finds the split pane by the "split" id that createTab assigns; only the first
            // divider is stored, which is the one between editor and result pane.
            SplitPane split = (SplitPane) tab.getContent().lookup("#split");
            if (split != null) config.writeDouble("FormData.DividerPositions", split.getDividerPositions()[0]);
        }

        config.saveFileLruCache(fileLru);
    }

    /**
     * Called by the application on shutdown; a failing disconnect is only printed, so the settings
     * are still saved afterwards.
     */
    public void onClose() {
        try {
            if (controller != null) controller.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveToConfig();
    }

    /**
     * Runs the selection if it has any non-blank text, otherwise the whole editor text. For
     * example, a selection of three spaces counts as empty and the full script is returned. With
     * no editor for the tab the result is an empty string, never null.
     */
    private String getScriptText(Tab tab) {
        String result = "";
        SqlEditor editor = editors.get(tab);
        if (editor != null) {
            result = editor.getSelectedText();
            if (result == null || result.trim().equals("")) result = editor.getText();
            if (result == null) result = "";
        }
        return result;
    }

    /**
     * Writes the selected tab's result pane text to a UTF-8 file chosen by the user; returns
     * quietly when there is no tab, no result pane or the dialog is cancelled.
     */
    private void clickSaveResultAs(ActionEvent event) {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab == null) return;

        ResultView result = results.get(tab);
        if (result == null) return;

        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Txt files", "*.txt"),
                new FileChooser.ExtensionFilter("All files", "*.*")
        );
        fileChooser.setTitle("Save As");
        if (lastDirectory != null && lastDirectory.exists()) fileChooser.setInitialDirectory(lastDirectory);
        File file = fileChooser.showSaveDialog(stage);
        if (file == null) return;
        lastDirectory = file.getParentFile();
        // Adds ".txt" when the chosen name does not contain it, for example "out" becomes
        // "out.txt". Because the chooser only saw "out", the user is asked again here when
        // "out.txt" already exists.
        if (!file.getName().contains(".txt")) {
            file = new File(file.getAbsolutePath() + ".txt");
            if (file.exists()) {
                if (ButtonType.NO == MessageBox.showConfirmation("File " + file.getName() + " already exists.\n\nDo you want to replace it?", "Confirm Save As", false))
                    return;
            }
        }

        // Write failures are printed to standard output rather than shown in a dialog.
        try (FileWriter fileWriter = new FileWriter(file, StandardCharsets.UTF_8)) {
            fileWriter.write(result.getText());
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Adds a fresh tab, selects it and moves keyboard focus into its editor.
     */
    private void clickMenuFileNew(ActionEvent event) {
        Tab tab = createTab();

        tabPane.getTabs().add(tab);
        tabPane.getSelectionModel().select(tab);

        SqlEditor editor = editors.get(tab);
        if (editor != null) editor.requestFocus();
    }

    /**
     * Loads the whole file as UTF-8 text into a new tab. The file goes into the recent list, and
     * the menu is rebuilt, before the tab is made. On a read error no tab is created and an error
     * box is shown.
     */
    private void fileOpen(Path file) {
        lastDirectory = file.getParent().toFile();

        try {
            String fileString = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            fileLru.putFile(file.toAbsolutePath().toString());
            refreshMenuOpenRecent(recentMenu, fileLru);

            Tab tab = createTab();

            tabPane.getTabs().add(tab);
            tabPane.getSelectionModel().select(tab);

            SqlEditor editor = editors.get(tab);
            if (editor != null) {
                // The tab title becomes the file's bare name and the editor remembers the file, so
                // a later Save writes back to it without asking.
                tab.setText(file.getFileName().toString());
                editor.setFile(file.toFile());
                editor.setText(fileString);
                editor.requestFocus();
                // Caret goes to the start so the view opens at the top of the loaded text.
                editor.positionCaret(0);
            }
        } catch (IOException e) {
            MessageBox.showError("Open error \n" + e.getMessage(), "Error");
        }
    }

    /**
     * Lets the user pick one file, starting in lastDirectory, and hands it to fileOpen.
     */
    private void clickMenuFileOpen(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Sql files", "*.sql", "*.pck", "*.prc", "*.fnc"),
                new FileChooser.ExtensionFilter("All files", "*.*")
        );
        if (lastDirectory != null && lastDirectory.exists()) fileChooser.setInitialDirectory(lastDirectory);
        File file = fileChooser.showOpenDialog(stage);
        if (file == null) return;

        fileOpen(file.toPath());
    }

    /**
     * The item's label is the bare file name set by refreshMenuOpenRecent, and that label is the
     * key given to fileLru to get the stored path; nothing is opened when the lookup yields null
     * or an empty string.
     */
    private void clickMenuFileOpenRecent(ActionEvent event) {
        final Object target = event.getTarget();
        if (target instanceof MenuItem) {
            final MenuItem menuItem = (MenuItem)target;
            String fileKey = menuItem.getText();
            String fileName = fileLru.get(fileKey);
            if (!StringUtils.isEmpty(fileName)) fileOpen(Paths.get(fileName));
        }
    }

    /**
     * Calls the tab's onClosed handler (onTabClose) directly with the tab as target. The tab is
     * still in the pane at that point, so onTabClose asks about saving and removes it.
     * onTabCloseRequest is not involved in this path.
     */
    private void clickMenuFileClose(ActionEvent event) {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab == null) return;

        EventHandler<Event> handler = tab.getOnClosed();
        if (null != handler) {
            handler.handle(new Event(tabPane, tab, Tab.TAB_CLOSE_REQUEST_EVENT));
        }
    }

    /**
     * Asks for a target file and writes the editor text as UTF-8. Returns true only when the write
     * succeeds. Cancelling the dialog, declining to overwrite or an I/O error gives false, which
     * callers use to keep a tab open.
     */
    private boolean fileSaveAs(Tab tab, SqlEditor editor) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Sql files", "*.sql", "*.pck", "*.prc", "*.fnc"),
                new FileChooser.ExtensionFilter("All files", "*.*")
        );
        fileChooser.setTitle("Save As");
        if (lastDirectory != null && lastDirectory.exists()) fileChooser.setInitialDirectory(lastDirectory);
        File file = fileChooser.showSaveDialog(stage);
        if (file == null) return false;
        lastDirectory = file.getParentFile();
        // A ".sql" extension is added only when the name has no dot at all, so "query" becomes
        // "query.sql" while "query.txt" is kept as is; only the extended name is checked for
        // overwrite here.
        if (!file.getName().contains(".")) {
            file = new File(file.getAbsolutePath() + ".sql");
            if (file.exists()) {
                if (ButtonType.NO == MessageBox.showConfirmation("File " + file.getName() + " already exists.\n\nDo you want to replace it?", "Confirm Save As", false))
                    return false;
            }
        }

        try (FileWriter fileWriter = new FileWriter(file, StandardCharsets.UTF_8)) {
            fileWriter.write(editor.getText());
            // After a good write the tab is renamed, the editor is bound to the new file and the
            // modified flag is cleared, which also resets the tab colour through onTextModified.
            tab.setText(file.getName());
            editor.setFile(file);
            editor.setModified(false);
            return true;
        } catch (IOException ex) {
            MessageBox.showError("Save error \n" + ex.getMessage(), "Error");
            return false;
        }
    }

    /**
     * Saves to the editor's own file, or falls back to Save As when it has none. A null tab or a
     * tab without an editor counts as success (true), so close logic goes ahead when there is
     * nothing to save.
     */
    private boolean fileSave(Tab tab) {
        if (tab == null) return true;

        SqlEditor editor = editors.get(tab);
        if (editor == null) return true;

        File file = editor.getFile();
        if (file == null) {
            return fileSaveAs(tab, editor);
        } else {
            try (FileWriter fileWriter = new FileWriter(file, StandardCharsets.UTF_8)) {
                fileWriter.write(editor.getText());
                tab.setText(file.getName());
                editor.setModified(false);
                return true;
            } catch (IOException ex) {
                MessageBox.showError("Save error \n" + ex.getMessage(), "Error");
                return false;
            }
        }
    }

    private void clickMenuFileSave(ActionEvent event) {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        fileSave(tab);
    }

    /**
     * Saves every tab in order; each tab with no file opens its own Save As dialog, and the
     * results are ignored, so one failure does not stop the rest.
     */
    private void clickMenuFileSaveAll(ActionEvent event) {
        for (Tab tab : tabPane.getTabs()) {
            fileSave(tab);
        }
    }

    private void clickMenuFileSaveAs(ActionEvent event) {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab == null) return;

        SqlEditor editor = editors.get(tab);
        if (editor == null) return;

        fileSaveAs(tab, editor);
    }

    /**
     * Ends the JavaFX application; settings are saved only if the application's shutdown path
     * calls onClose.
     */
    private void clickMenuFileExit(ActionEvent event) {
        Platform.exit();
    }

    /**
     * Rebuilds the submenu from scratch in the order fileLru.values() returns. Each entry is
     * labelled with just the last path element and opened by clickMenuFileOpenRecent; null or
     * empty entries are skipped.
     */
    private void refreshMenuOpenRecent(Menu recentMenu, FileLru lru) {
        recentMenu.getItems().clear();

        for (String fileName : lru.values()) {
            if (!StringUtils.isEmpty(fileName)) {
                Path p = Paths.get(fileName);
                MenuItem menuItem = new MenuItem(p.getFileName().toString());
                menuItem.setOnAction(this::clickMenuFileOpenRecent);
                recentMenu.getItems().add(menuItem);
            }
        }
    }

    /**
     * Builds the File menu and its shortcuts; the shared recentMenu is inserted here and filled
     * with whatever fileLru holds at this point, then refilled once the cache is loaded in
     * onMainFormShownHandler.
     */
    private Menu createMenuFile() {
        Menu fileMenu = new Menu("_File");
        MenuItem menuItem;
        ImageView imageView;

        menuItem = new MenuItem("New _Tab ...");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.T, mainModifier));
        fileMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuFileNew);

        fileMenu.getItems().add(new SeparatorMenuItem());

        menuItem = new MenuItem("_Open ...");
        imageView = new ImageView(new Image("obmetra/vpgsql/image/OpenfileDialog_16x.png"));
        menuItem.setGraphic(imageView);
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.O, mainModifier));
        fileMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuFileOpen);

        fileMenu.getItems().add(recentMenu);
        refreshMenuOpenRecent(recentMenu, fileLru);

        menuItem = new MenuItem("_Close ...");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.W, mainModifier));
        fileMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuFileClose);

        fileMenu.getItems().add(new SeparatorMenuItem());

        menuItem = new MenuItem("Save ...");
        imageView = new ImageView(new Image("obmetra/vpgsql/image/Save_16x.png"));
        menuItem.setGraphic(imageView);
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.S, mainModifier));
        fileMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuFileSave);

        menuItem = new MenuItem("Save All ...");
        fileMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuFileSaveAll);

        menuItem = new MenuItem("_Save As ...");
        fileMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuFileSaveAs);

        menuItem = new MenuItem("Save Result ...");
        imageView = new ImageView(new Image("obmetra/vpgsql/image/SaveTable_16x.png"));
        menuItem.setGraphic(imageView);
        fileMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickSaveResultAs);

        fileMenu.getItems().add(new SeparatorMenuItem());

        menuItem  = new MenuItem("Exit");
        fileMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuFileExit);

        return fileMenu;
    }

    /**
     * Runs one search from the current caret in either the editor or the result pane, chosen by
     * lastSearchInResult. A negative return from findNext means no match and shows a message.
     * Empty text returns before anything is remembered; otherwise the parameters are stored for
     * Find Next.
     */
    private void onFindNext(String findText, boolean searchDown, boolean caseMatch) {
        if (StringUtils.isEmpty(findText)) return;

        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab == null) return;

        CommonView view = editors.get(tab);
        // The result pane is chosen when lastSearchInResult is set, even if that map has no entry;
        // the null check below then ends the search.
        if (lastSearchInResult) view = results.get(tab);
        if (view == null) return;

        if (0 > view.findNext(findText, searchDown, caseMatch)) {
            MessageBox.showInfo("The specified text was not found", "Info");
        }
        lastFind = findText;
        lastSearchDown = searchDown;
        lastCaseMatch = caseMatch;
    }

    /**
     * Chooses the search target from focus at the moment Find is invoked: the result pane is
     * searched only when it has keyboard focus, otherwise the editor. The dialog is created on
     * first use and reloaded with the remembered text and options each time.
     */
    private void clickMenuEditFind(ActionEvent event) {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab == null) return;

        lastSearchInResult = true;

        CommonView view = results.get(tab);
        if (view != null) {
            Node n = view.getNode();
            if (n != null && !n.isFocused()) lastSearchInResult = false;
        }

        if (findForm == null) {
            findForm = FxmlForm.build(FindForm.class, this.scene.getWindow(), Modality.APPLICATION_MODAL);
            findForm.setTitle("Find");
            findForm.setResizable(false);
            findForm.setFindNextListener(this::onFindNext);
        }
        findForm.setText(lastFind);
        findForm.setCaseMatch(lastCaseMatch);
        findForm.setSearchDown(lastSearchDown);
        findForm.show();
    }

    /**
     * Repeats the last search with its remembered options and target; does nothing until a search
     * with non-empty text has been run.
     */
    private void clickMenuEditFindNext (ActionEvent event) {
        onFindNext(lastFind, lastSearchDown, lastCaseMatch);
    }

    /**
     * Replace always works on the editor, never on the result pane. A negative return from
     * replaceSelected shows "not found". The state is reset so a following Find Next searches the
     * editor downward.
     */
    private void onReplace(String findText, String replaceText, boolean caseMatch) {
        if (StringUtils.isEmpty(findText) || replaceText == null) return;

        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab == null) return;

        SqlEditor editor = editors.get(tab);
        if (editor == null) return;

        if (0 > editor.replaceSelected(findText, replaceText, caseMatch)) {
            MessageBox.showInfo("The specified text was not found", "Info");
        }
        lastFind = findText;
        lastReplace = replaceText;
        lastSearchDown = true;
        lastCaseMatch = caseMatch;
        lastSearchInResult = false;
    }

    /**
     * Replaces every match in the editor with no not-found message. Unlike onReplace it leaves
     * lastSearchInResult alone, which clickMenuEditReplace has already set to false.
     */
    private void onReplaceAll(String findText, String replaceText, boolean caseMatch) {
        if (StringUtils.isEmpty(findText) || replaceText == null) return;

        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab == null) return;

        SqlEditor editor = editors.get(tab);
        if (editor == null) return;

        editor.replaceAll(findText, replaceText, caseMatch);
        lastFind = findText;
        lastReplace = replaceText;
        lastSearchDown = true;
        lastCaseMatch = caseMatch;
    }

    /**
     * Every use of Replace points later searches at the editor. The dialog is built once and wired
     * to the find, replace and replace-all callbacks of this form.
     */
    private void clickMenuEditReplace(ActionEvent event) {
        lastSearchInResult = false;
        if (replaceForm == null) {
            replaceForm = FxmlForm.build(ReplaceForm.class, this.scene.getWindow(), Modality.APPLICATION_MODAL);
            replaceForm.setTitle("Replace");
            replaceForm.setResizable(false);
            replaceForm.setFindNextListener(this::onFindNext);
            replaceForm.setReplaceListener(this::onReplace);
            replaceForm.setReplaceAllListener(this::onReplaceAll);
        }
        replaceForm.setFindText(lastFind);
        replaceForm.setReplaceText(lastReplace);
        replaceForm.setCaseMatch(lastCaseMatch);
        replaceForm.show();
    }

    /**
     * Passes the selected tab's editor to toggleCase; does nothing without a tab or editor.
     */
    private void clickMenuEditToggleCase(ActionEvent event) {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab == null) return;

        SqlEditor editor = editors.get(tab);
        if (editor == null) return;

        editor.toggleCase();
    }

    /**
     * Enlarges the result pane font when that pane has focus, otherwise the editor font of the
     * selected tab.
     */
    private void incFontSize(ActionEvent event) {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab == null) return;

        CommonView view = results.get(tab);
        if (view == null || !view.getNode().isFocused()) view = editors.get(tab);
        if (view == null) return;

        view.incFontSize();
    }

    /**
     * Mirror of incFontSize: shrinks the focused result pane, or the editor when the result pane
     * is not focused.
     */
    private void decFontSize(ActionEvent event) {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab == null) return;

        CommonView view = results.get(tab);
        if (view == null || !view.getNode().isFocused()) view = editors.get(tab);
        if (view == null) return;

        view.decFontSize();
    }

    private Menu createMenuEdit() {
        Menu editMenu = new Menu("Edit");
        MenuItem menuItem;
        ImageView imageView;

        menuItem = new MenuItem("Font++ ");
        // Mac uses the main-keyboard = and - keys, while other systems use the numeric keypad's
        // add and subtract keys.
        if (OSValidator.isMac()) menuItem.setAccelerator(new KeyCodeCombination(KeyCode.EQUALS, mainModifier));
        else menuItem.setAccelerator(new KeyCodeCombination(KeyCode.ADD, mainModifier));
        editMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::incFontSize);

        menuItem = new MenuItem("Font-- ");
        if (OSValidator.isMac()) menuItem.setAccelerator(new KeyCodeCombination(KeyCode.MINUS, mainModifier));
        else menuItem.setAccelerator(new KeyCodeCombination(KeyCode.SUBTRACT, mainModifier));
        editMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::decFontSize);

        editMenu.getItems().add(new SeparatorMenuItem());

        menuItem = new MenuItem("Find");
        imageView = new ImageView(new Image("obmetra/vpgsql/image/FindDown_16x.png"));
        menuItem.setGraphic(imageView);
        // Find shares the F key with "Show func like selected text", which adds Shift; the same
        // pairing holds for N, U, T and R with Operation menu items.
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.F, mainModifier));
        editMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuEditFind);

        menuItem = new MenuItem("Find Next");
        imageView = new ImageView(new Image("obmetra/vpgsql/image/FindNext_16x.png"));
        menuItem.setGraphic(imageView);
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.N, mainModifier));
        editMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuEditFindNext);

        menuItem = new MenuItem("Replace");
        imageView = new ImageView(new Image("obmetra/vpgsql/image/ReplaceAll_16x.png"));
        menuItem.setGraphic(imageView);
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.R, mainModifier));
        editMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuEditReplace);

        editMenu.getItems().add(new SeparatorMenuItem());

        menuItem = new MenuItem("Toggle Case");
        editMenu.getItems().add(menuItem);
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.U, mainModifier));
        menuItem.setOnAction(this::clickMenuEditToggleCase);

        return editMenu;
    }

    /**
     * Opens the login dialog and connects with its server, database, user and password. Refused
     * while a query thread is still set. The recent logins and the status label are updated only
     * when connect reports success; a cancelled dialog changes nothing.
     */
    private void clickMenuOperConnect(ActionEvent event) {
        if (queryThread != null) {
            MessageBox.showInfo("Query executed, wait please or cancel", "Info");
            return;
        }

        if (loginForm == null) {
            loginForm = FxmlForm.build(LoginForm.class, this.scene.getWindow(), Modality.APPLICATION_MODAL);
            loginForm.setTitle("Login");
            loginForm.setResizable(false);
        }

        // Reloads the recent entries each time because the dialog object is kept between uses.
        loginForm.loadRecent(this.config);
        if (loginForm.showModal() != ModalResult.OK) return;

        if (controller.connect(loginForm.textServer.getEditor().getText(), loginForm.textDB.getEditor().getText(), loginForm.textUser.getEditor().getText(), loginForm.textPassword.getText())) {
            loginForm.saveRecent(config);
            statusLabelDb.setText(loginForm.textUser.getEditor().getText() + "@" + loginForm.textServer.getEditor().getText() + "/" + loginForm.textDB.getEditor().getText());
        }
    }

    /**
     * Refused while a query is running so the connection is not closed under the worker; on
     * success the status bar returns to "Disconnected", on failure an error box shows and the
     * label is left as it was.
     */
    private void clickMenuOperDisconnect(ActionEvent event) {
        if (queryThread != null) {
            MessageBox.showInfo("Query executed, wait please or cancel", "Info");
            return;
        }

        try {
            controller.disconnect();
            statusLabelDb.setText("Disconnected");
        } catch (Exception e) {
            MessageBox.showError("Disconnect error \n" + e.getMessage(), "Error");
        }
    }

    /**
     * Shared by the Operation menu and each result pane's context menu; both act on the selected
     * tab.
     */
    private void clickMenuOperClearResult(ActionEvent event) {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab != null) onClearResult(tab);
    }

    /**
     * Reports an exception message from a worker's uncaught-exception handler.
     */
    private void showException(Throwable e) {
        MessageBox.showError(e.getMessage(), "Error");
    }

    /**
     * Runs one controller operation on a worker thread for the selected tab. Only one may run at a
     * time, and a closed connection blocks it. The script text is read here, before the thread
     * starts, so the worker does not touch the editor. The processor gets the tab itself as its
     * output key.
     */
    private void clickMenuExecute(ScriptProcessor p) {
        if (queryThread != null) {
            MessageBox.showInfo("Query executed, wait please or cancel", "Info");
            return;
        }

        if (controller.isClosed()) {
            MessageBox.showInfo("Connect to DB, please", "Info");
            return;
        }

        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab != null) {
            final String script = getScriptText(tab);
            progressbar.setVisible(true);
            // The finally block hands cleanup to the FX thread, so the indicator and queryThread
            // are reset there whether the processor returns or throws; until that runs, new
            // actions are still refused.
            queryThread =  new Thread(() -> {
                try {
                    p.process(tab, script);
                } finally {
                    Platform.runLater(() -> {
                        progressbar.setVisible(false);
                        queryThread = null;
                    });
                }
            });
            // Exceptions thrown by the processor reach showException through this handler, after
            // the finally block has queued the cleanup.
            queryThread.setUncaughtExceptionHandler((t, e) -> showException(e));
            queryThread.start();
        }
    }

    /**
     * Asks the controller to cancel work for the currently selected tab, then interrupts the
     * worker; does nothing once the thread has ended.
     */
    private void clickMenuOperCancel(ActionEvent event) {
        if (queryThread != null && queryThread.isAlive()) {
            Tab tab = tabPane.getSelectionModel().getSelectedItem();
            if (tab != null) controller.cancelExecution(tab);
            queryThread.interrupt();
        }
    }

    /**
     * Each of the following Operation handlers only chooses which controller method
     * clickMenuExecute runs, so all share the same single-query guard, connection check and script
     * capture.
     */
    private void clickMenuOperExecute(ActionEvent event) {
        clickMenuExecute(controller::processSqlScript);
    }

    private void clickMenuOperShowPlan(ActionEvent event) {
        clickMenuExecute(controller::processShowPlanScript);
    }

    private void clickMenuOperSelectTemplate(ActionEvent ev) {
        clickMenuExecute(controller::printSelectTemplate);
    }

    private void clickMenuOperInsertTemplate(ActionEvent ev) {
        clickMenuExecute(controller::printInsertTemplate);
    }

    private void clickMenuOperUpdateTemplate(ActionEvent ev) {
        clickMenuExecute(controller::printUpdateTemplate);
    }

    private void clickMenuOperInsertSelectTemplate(ActionEvent ev) {
        clickMenuExecute(controller::printInsertSelectTemplate);
    }

    private void clickMenuOperCreateSelectTemplate(ActionEvent ev) {
        clickMenuExecute(controller::printCreateSelectTemplate);
    }

    private void clickMenuOperReturnsTableTemplate(ActionEvent ev) {
        clickMenuExecute(controller::printReturnsTableTemplate);
    }

    private void clickMenuOperTableFieldsType(ActionEvent ev) {
        clickMenuExecute(controller::printTableFieldsType);
    }

    private void clickMenuOperSelectFromSelected(ActionEvent ev) {
        clickMenuExecute(controller::printSelectFromSelected);
    }

    private void clickMenuOperSelectFromSelected100(ActionEvent ev) {
        clickMenuExecute(controller::printSelectFromSelected100);
    }

    private void clickMenuOperCountFromSelected(ActionEvent ev) {
        clickMenuExecute(controller::printCountFromSelected);
    }

    private void clickMenuOperShowLikeTables(ActionEvent ev) {
        clickMenuExecute(controller::printShowLikeTables);
    }

    private void clickMenuOperShowLikeFuncs(ActionEvent ev) {
        clickMenuExecute(controller::printShowLikeFuncs);
    }

    private void clickMenuOperShowLikeIndexes(ActionEvent ev) {
        clickMenuExecute(controller::printShowLikeIndexes);
    }

    /**
     * Builds the Operation menu; most template and lookup items use the main modifier plus Shift,
     * so they do not clash with the plain shortcuts of the File and Edit menus.
     */
    private Menu createMenuOper() {
        Menu operMenu = new Menu("Operation");
        MenuItem menuItem;
        ImageView imageView;

        menuItem = new MenuItem("Connect");
        imageView = new ImageView(new Image("obmetra/vpgsql/image/Connect_16x.png"));
        menuItem.setGraphic(imageView);
        menuItem.setOnAction(this::clickMenuOperConnect);
        operMenu.getItems().add(menuItem);

        menuItem = new MenuItem("Disconnect");
        imageView = new ImageView(new Image("obmetra/vpgsql/image/Disconnect_16x.png"));
        menuItem.setGraphic(imageView);
        menuItem.setOnAction(this::clickMenuOperDisconnect);
        operMenu.getItems().add(menuItem);

        operMenu.getItems().add(new SeparatorMenuItem());

        menuItem = new MenuItem("Execute");
        imageView = new ImageView(new Image("obmetra/vpgsql/image/Execute_16x.png"));
        menuItem.setGraphic(imageView);
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.E, mainModifier));
        menuItem.setOnAction(this::clickMenuOperExecute);
        operMenu.getItems().add(menuItem);

        menuItem = new MenuItem("Cancel execute");
        menuItem.setOnAction(this::clickMenuOperCancel);
        operMenu.getItems().add(menuItem);

        menuItem = new MenuItem("Show plan");
        imageView = new ImageView(new Image("obmetra/vpgsql/image/ExecutionPlan_16x.png"));
        menuItem.setGraphic(imageView);
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.P, mainModifier));
        menuItem.setOnAction(this::clickMenuOperShowPlan);
        operMenu.getItems().add(menuItem);

        operMenu.getItems().add(new SeparatorMenuItem());

        menuItem = new MenuItem("Clear Result window");
        imageView = new ImageView(new Image("obmetra/vpgsql/image/ClearWindowContent_16x.png"));
        menuItem.setGraphic(imageView);
        menuItem.setOnAction(this::clickMenuOperClearResult);
        operMenu.getItems().add(menuItem);

        operMenu.getItems().add(new SeparatorMenuItem());

        menuItem = new MenuItem("Select template for selected table");
        // Main modifier plus Shift+S; plain main modifier plus S stays bound to Save.
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.S, mainModifier, KeyCombination.SHIFT_DOWN));
        menuItem.setOnAction(this::clickMenuOperSelectTemplate);
        operMenu.getItems().add(menuItem);

        menuItem = new MenuItem("Insert template for selected table");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.I, mainModifier, KeyCombination.SHIFT_DOWN));
        menuItem.setOnAction(this::clickMenuOperInsertTemplate);
        operMenu.getItems().add(menuItem);

        menuItem = new MenuItem("Update template for selected table");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.U, mainModifier, KeyCombination.SHIFT_DOWN));
        menuItem.setOnAction(this::clickMenuOperUpdateTemplate);
        operMenu.getItems().add(menuItem);

        menuItem = new MenuItem("Create+Select template for selected table");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.C, mainModifier, KeyCombination.SHIFT_DOWN));
        menuItem.setOnAction(this::clickMenuOperCreateSelectTemplate);
        operMenu.getItems().add(menuItem);

        menuItem = new MenuItem("Insert+Select template for selected table");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.N, mainModifier, KeyCombination.SHIFT_DOWN));
        menuItem.setOnAction(this::clickMenuOperInsertSelectTemplate);
        operMenu.getItems().add(menuItem);

        menuItem = new MenuItem("Returns table template for selected sql");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.R, mainModifier, KeyCombination.SHIFT_DOWN));
        menuItem.setOnAction(this::clickMenuOperReturnsTableTemplate);
        operMenu.getItems().add(menuItem);

        menuItem = new MenuItem("Table fields type list");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.Y, mainModifier, KeyCombination.SHIFT_DOWN));
        menuItem.setOnAction(this::clickMenuOperTableFieldsType);
        operMenu.getItems().add(menuItem);

        operMenu.getItems().add(new SeparatorMenuItem());

        menuItem = new MenuItem("Execute SELECT * FROM selected table");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.E, mainModifier, KeyCombination.SHIFT_DOWN));
        menuItem.setOnAction(this::clickMenuOperSelectFromSelected);
        operMenu.getItems().add(menuItem);

        menuItem = new MenuItem("Execute SELECT * FROM selected table LIMIT 100");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.L, mainModifier, KeyCombination.SHIFT_DOWN));
        menuItem.setOnAction(this::clickMenuOperSelectFromSelected100);
        operMenu.getItems().add(menuItem);

        menuItem = new MenuItem("Execute SELECT count(*) FROM selected table");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.O, mainModifier, KeyCombination.SHIFT_DOWN));
        menuItem.setOnAction(this::clickMenuOperCountFromSelected);
        operMenu.getItems().add(menuItem);

        operMenu.getItems().add(new SeparatorMenuItem());

        menuItem = new MenuItem("Show tables like selected text");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.T, mainModifier, KeyCombination.SHIFT_DOWN));
        menuItem.setOnAction(this::clickMenuOperShowLikeTables);
        operMenu.getItems().add(menuItem);

        menuItem = new MenuItem("Show func like selected text");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.F, mainModifier, KeyCombination.SHIFT_DOWN));
        menuItem.setOnAction(this::clickMenuOperShowLikeFuncs);
        operMenu.getItems().add(menuItem);

        menuItem = new MenuItem("Show indexes like selected text");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.X, mainModifier, KeyCombination.SHIFT_DOWN));
        menuItem.setOnAction(this::clickMenuOperShowLikeIndexes);
        operMenu.getItems().add(menuItem);

        return operMenu;
    }

    /**
     * Admin handlers below follow the same pattern, each passing one controller method to
     * clickMenuExecute.
     */
    private void clickMenuAdminShowDbVersion(ActionEvent ev) {
        clickMenuExecute(controller::printShowDbVersion);
    }

    private void clickMenuAdminShowDbList(ActionEvent ev) {
        clickMenuExecute(controller::printShowDbList);
    }

    private void clickMenuAdminShowTablespaceList(ActionEvent ev) {
        clickMenuExecute(controller::printShowTablespaceList);
    }

    private void clickMenuAdminShowExtensionList(ActionEvent ev) {
        clickMenuExecute(controller::printShowExtensionList);
    }

    private void clickMenuAdminShowNamespaceList(ActionEvent ev) {
        clickMenuExecute(controller::printShowNamespaceList);
    }

    private void clickMenuAdminShowTableIndexList(ActionEvent ev) {
        clickMenuExecute(controller::printShowTableIndexList);
    }

    private void clickMenuAdminShowTableRefList(ActionEvent ev) {
        clickMenuExecute(controller::printShowTableRefList);
    }

    private void clickMenuAdminShowTableLinksOut(ActionEvent ev) {
        clickMenuExecute(controller::printShowTableLinksOut);
    }

    private void clickMenuAdminShowTableLinksIn(ActionEvent ev) {
        clickMenuExecute(controller::printShowTableLinksIn);
    }

    private void clickMenuAdminShowTableSize(ActionEvent ev) {
        clickMenuExecute(controller::printShowTableSize);
    }

    private void clickMenuAdminCompareStep1Template(ActionEvent ev) {
        clickMenuExecute(controller::printCompareStep1Template);
    }

    private void clickMenuAdminCompareStep2TableNew(ActionEvent ev) {
        clickMenuExecute(controller::printCompareStep2TableNew);
    }

    private void clickMenuAdminCompareStep3TableDeleted(ActionEvent ev) {
        clickMenuExecute(controller::printCompareStep3TableDeleted);
    }

    private void clickMenuAdminCompareStep4TableColumnNew(ActionEvent ev) {
        clickMenuExecute(controller::printCompareStep4TableColumnNew);
    }

    private void clickMenuAdminCompareStep5TableColumnDeleted(ActionEvent ev) {
        clickMenuExecute(controller::printCompareStep5TableColumnDeleted);
    }

    private void clickMenuAdminCompareStep6IndexNew(ActionEvent ev) {
        clickMenuExecute(controller::printCompareStep6IndexNew);
    }

    private void clickMenuAdminCompareStep7IndexDeleted(ActionEvent ev) {
        clickMenuExecute(controller::printCompareStep7IndexDeleted);
    }

    private void clickMenuAdminCompareStep8RefNew(ActionEvent ev) {
        clickMenuExecute(controller::printCompareStep8RefNew);
    }

    private void clickMenuAdminCompareStep9RefDeleted(ActionEvent ev) {
        clickMenuExecute(controller::printCompareStep9RefDeleted);
    }

    private void clickMenuAdminShowSlowestQuery(ActionEvent ev) {
        clickMenuExecute(controller::printSlowestQuery);
    }

    /**
     * Builds the Admin menu: server and schema listings, table relations, a slow-query report, and
     * a numbered nine-step comparison sequence.
     */
    private Menu createMenuAdmin() {
        Menu adminMenu = new Menu("Admin");
        MenuItem menuItem;

        menuItem = new MenuItem("Show db version");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminShowDbVersion);

        menuItem = new MenuItem("Show db list");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminShowDbList);

        menuItem = new MenuItem("Show tablespace list");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminShowTablespaceList);

        menuItem = new MenuItem("Show extension list");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminShowExtensionList);

        menuItem = new MenuItem("Show schema list");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminShowNamespaceList);

        // This item, labelled as a table list, is wired to clickMenuAdminShowTableSize.
        menuItem = new MenuItem("Table list for selected schema");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.A, mainModifier, KeyCombination.SHIFT_DOWN));
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminShowTableSize);

        menuItem = new MenuItem("Index list for selected table");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminShowTableIndexList);

        menuItem = new MenuItem("Reference list for selected db.schema");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminShowTableRefList);

        menuItem = new MenuItem("Out references for selected table");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.K, mainModifier, KeyCombination.SHIFT_DOWN));
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminShowTableLinksOut);

        menuItem = new MenuItem("In references for selected table");
        menuItem.setAccelerator(new KeyCodeCombination(KeyCode.J, mainModifier, KeyCombination.SHIFT_DOWN));
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminShowTableLinksIn);

        adminMenu.getItems().add(new SeparatorMenuItem());

        menuItem = new MenuItem("Show slowest running queries (> 30 sec)");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminShowSlowestQuery);

        adminMenu.getItems().add(new SeparatorMenuItem());

        menuItem = new MenuItem("Step 1. Prepare for compare two db");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminCompareStep1Template);

        menuItem = new MenuItem("Step 2. Compare for new tables");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminCompareStep2TableNew);

        menuItem = new MenuItem("Step 3. Compare for deleted tables");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminCompareStep3TableDeleted);

        menuItem = new MenuItem("Step 4. Compare for new table columns");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminCompareStep4TableColumnNew);

        menuItem = new MenuItem("Step 5. Compare for deleted table columns");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminCompareStep5TableColumnDeleted);

        menuItem = new MenuItem("Step 6. Compare for new indexes");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminCompareStep6IndexNew);

        menuItem = new MenuItem("Step 7. Compare for deleted indexes");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminCompareStep7IndexDeleted);

        menuItem = new MenuItem("Step 8. Compare for new references");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminCompareStep8RefNew);

        menuItem = new MenuItem("Step 9. Compare for deleted references");
        adminMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuAdminCompareStep9RefDeleted);

        return adminMenu;
    }

    /**
     * Opens the help page: on Windows and Mac through the desktop browse action, skipped silently
     * when unsupported, and on other systems by starting a firefox process. Any exception, for
     * example firefox not being installed, is shown in an error box.
     */
    private void clickMenuHelpHelp(ActionEvent event) {
        final String helpUrl = "https://docs.example/help.html";
        try {
            if (OSValidator.isWindows() || OSValidator.isMac()) {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(URI.create(helpUrl));
                }
            } else {
                new ProcessBuilder("firefox", helpUrl).start();
            }
        } catch (Exception e) {
            MessageBox.showError(e.getMessage(), "Error");
        }
    }

    /**
     * A new About dialog is built on each use and shown modally; unlike the other dialogs it is
     * not kept.
     */
    private void clickMenuHelpAbout(ActionEvent event) {
        AboutForm f = FxmlForm.build(AboutForm.class, this.scene.getWindow(), Modality.APPLICATION_MODAL);
        f.showModal();
    }

    private Menu createMenuHelp() {
        Menu helpMenu = new Menu("Help");
        MenuItem menuItem;

        menuItem = new MenuItem("Help ...             ");
        helpMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuHelpHelp);

        menuItem = new MenuItem("About                ");
        helpMenu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuHelpAbout);

        return helpMenu;
    }

    /**
     * Builds the five menus in the order they appear; each builder creates its own items and
     * handlers.
     */
    private MenuBar createMenu() {
        Menu fileMenu = createMenuFile();
        Menu editMenu = createMenuEdit();
        Menu operMenu = createMenuOper();
        Menu adminMenu = createMenuAdmin();
        Menu helpMenu = createMenuHelp();

        MenuBar menuBar = new MenuBar();
        menuBar.getMenus().addAll(fileMenu, editMenu, operMenu, adminMenu, helpMenu);
        return menuBar;
    }

    /**
     * The toolbar holds the connection label, a label that starts empty, and the progress image.
     */
    private Node createStatusBar() {
        return new ToolBar(statusLabelDb, statusLabelXY, progressbar);
    }

    /**
     * Handles two cases. When the pane has already removed the tab after onTabCloseRequest allowed
     * it, only the map entries are dropped. When called from clickMenuFileClose the tab is still
     * present, so this method asks about saving and removes it itself. Cancel, or a failed save
     * after Yes, leaves the tab and its map entries in place.
     */
    private void onTabClose(Event event) {
        event.consume();

        final Object target = event.getTarget();
        if (target instanceof Tab) {
            final Tab tab = (Tab)target;

            if (tabPane.getTabs().contains(tab)) {
                SqlEditor editor = editors.get(tab);
                // With no editor the method returns before the map cleanup, so a tab only reaches
                // the removal below when it has an editor.
                if (editor == null) return;

                File file = editor.getFile();
                // A tab with no file counts as unsaved even with no edits, so every "Noname" tab
                // triggers the prompt.
                if (file == null || editor.isModified()) {
                    ButtonType confirmation = MessageBox.showConfirmation("Save \"" + tab.getText() + "\" ?", "Save file?", true);
                    if (confirmation == ButtonType.CANCEL) return;
                    if (confirmation == ButtonType.YES && !fileSave(tab)) return;
                }

                tabPane.getTabs().remove(tab);
            }

            editors.remove(tab);
            results.remove(tab);
        }
    }

    /**
     * Runs before the pane closes a tab from its close button; consuming the event vetoes the
     * close. Cancel vetoes it, Yes saves and vetoes only if saving fails, and No lets the tab
     * close without saving.
     */
    private void onTabCloseRequest(Event event) {
        final Object target = event.getTarget();
        if (target instanceof Tab) {
            final Tab tab = (Tab)target;

            SqlEditor editor = editors.get(tab);
            if (editor == null) return;

            File file = editor.getFile();
            if (file == null || editor.isModified()) {
                ButtonType confirmation = MessageBox.showConfirmation("Save \"" + tab.getText() + "\" ?", "Save file?", true);
                if (confirmation == ButtonType.CANCEL) event.consume();
                else if (confirmation == ButtonType.YES && !fileSave(tab)) event.consume();
            }
        }
    }

    /**
     * Colours the selected tab blue when its text differs from the saved state and black
     * otherwise; it styles the selected tab rather than looking up the tab that owns the editor.
     */
    private void onTextModified(boolean modified) {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab == null) return;

        if (modified) tab.setStyle("-tab-text-color: blue;");
        else tab.setStyle("-tab-text-color: black;");
    }

    /**
     * Builds a tab with a vertical split, editor on top and result pane below, and registers both
     * in the maps before returning. The caller must add the tab to the pane. The close handlers
     * are set here, so every tab goes through the save prompt.
     */
    private Tab createTab() {
        Tab tab = new Tab();
        tab.setText("Noname " + tabNum);
        tab.setOnClosed(this::onTabClose);
        tab.setOnCloseRequest(this::onTabCloseRequest);

        tab.setStyle("-tab-text-color: black;");

        AnchorPane layout = new AnchorPane();

        SplitPane sp = new SplitPane();
        sp.setOrientation(Orientation.VERTICAL);
        // The "split" id is what saveToConfig looks up to store the divider position.
        sp.setId("split");
        AnchorPane.setTopAnchor(sp, 0.0);
        AnchorPane.setLeftAnchor(sp, 0.0);
        AnchorPane.setRightAnchor(sp, 0.0);
        AnchorPane.setBottomAnchor(sp, 0.0);
        layout.getChildren().add(sp);

        // Fonts come from config; when no value is stored the builder receives an empty family and
        // size 0.0.
        ResultView rv = resultBuilder
                .id("result")
                .textAreaResultView()
                .fontFamily(config.readString("Result.FontFamily", ""))
                .fontSize(config.readDouble("Result.FontSize", 0.0))
                .build();
        results.put(tab, rv);
        Node result = rv.getNode();

        MenuItem menuItem;
        ContextMenu menu = new ContextMenu();
        ImageView imageView;

        menuItem = new MenuItem("Clear Result window");
        imageView = new ImageView(new Image("obmetra/vpgsql/image/ClearWindowContent_16x.png"));
        menuItem.setGraphic(imageView);
        menu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickMenuOperClearResult);

        menu.getItems().add(new SeparatorMenuItem());

        menuItem = new MenuItem("Save Result ...");
        imageView = new ImageView(new Image("obmetra/vpgsql/image/SaveTable_16x.png"));
        menuItem.setGraphic(imageView);
        menu.getItems().add(menuItem);
        menuItem.setOnAction(this::clickSaveResultAs);

        // Both context-menu actions act on the selected tab, which is the tab holding this pane
        // while the user clicks it.
        rv.setContextMenu(menu);

        SqlEditor ed = editorBuilder
                .id("editor")
                .textAreaEditor()
                .sampleText(tabNum == 0)
                .fontFamily(config.readString("Editor.FontFamily", ""))
                .fontSize(config.readDouble("Editor.FontSize", 0.0))
                .tabSize(config.readInteger("Editor.TabSize", 3))
                .build();
        ed.setOnTextModified(this::onTextModified);

        editors.put(tab, ed);
        Node editor = ed.getNode();

        sp.getItems().addAll(editor, result);

        // Divider fraction from config, 0.8 by default, which gives the editor the top 80 percent
        // of the tab.
        sp.setDividerPositions(config.readDouble("FormData.DividerPositions", 0.8));

        tab.setContent(layout);

        ++tabNum;

        return tab;
    }

    /**
     * Builds the root layout and the scene, with the menu bar pinned to the top, the status bar to
     * the bottom and the tab pane between them. It creates the first tab, sizes the scene from the
     * saved width and height (800 by 600 by default) and adds the main.css stylesheet.
     */
    private void loadLayout() {
        AnchorPane layout = new AnchorPane();
        layout.setPrefHeight(600);
        layout.setPrefWidth(800);

        Node menu = createMenu();
        AnchorPane.setTopAnchor(menu, 0.0);
        AnchorPane.setLeftAnchor(menu, 0.0);
        AnchorPane.setRightAnchor(menu, 0.0);
        layout.getChildren().add(menu);

        Node statusBar = createStatusBar();
        AnchorPane.setLeftAnchor(statusBar, 0.0);
        AnchorPane.setRightAnchor(statusBar, 0.0);
        AnchorPane.setBottomAnchor(statusBar, 0.0);
        layout.getChildren().add(statusBar);

        // Fixed top and bottom offsets keep the tab pane clear of the menu bar above and the
        // status bar below.
        AnchorPane.setTopAnchor(tabPane, 27.0);
        AnchorPane.setLeftAnchor(tabPane, 0.0);
        AnchorPane.setRightAnchor(tabPane, 0.0);
        AnchorPane.setBottomAnchor(tabPane, 28.0);
        // The first tab is added but not explicitly selected; the pane's selection model picks it,
        // which onMainFormShownHandler relies on.
        Tab tab = createTab();
        tabPane.getTabs().add(tab);
        layout.getChildren().add(tabPane);

        double w = config.readDouble("FormData.Scene.W", 800.0);
        double h = config.readDouble("FormData.Scene.H", 600.0);
        scene = new Scene(layout, w, h);
        scene.getStylesheets().add("main.css");

        // Swallow key presses made with Alt held down
        scene.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            // Registered as a handler rather than a filter, this runs while the event bubbles back
            // up, after the focused node has handled it, and consuming it stops it from reaching
            // the window.
            if (event.isAltDown()) {
                event.consume();
            }
        });
    }

    /**
     * Runs once the stage is shown. It loads the recent-file cache and rebuilds that menu, then at
     * most once every few days starts a background check for a newer version. The check is skipped
     * entirely when no tab is selected.
     */
    public void onMainFormShownHandler(WindowEvent window) {
        config.loadFileLruCache(fileLru);
        refreshMenuOpenRecent(recentMenu, fileLru);

        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        if (tab == null) return;

        final int max_day_check = 5;
        LocalDate lastCheck = config.getLastCheck();
        // The check runs only when more than 5 days have passed: a last check 6 days ago triggers
        // it, exactly 5 days does not. The date is stored before the thread starts, so a failed
        // lookup still waits for the next period.
        if (ChronoUnit.DAYS.between(lastCheck, LocalDate.now()) > max_day_check) {
            config.setLastCheck(LocalDate.now());
            final Thread thread = new Thread(() -> {
                try {
                    String lastVersion = VersionChecker.getLastVersion();
                    if (!StringUtils.isEmpty(lastVersion) && !lastVersion.equals(VersionChecker.APP_VERSION)) {
                        // The notice is posted on the FX thread into the tab selected at startup;
                        // if that tab has been closed meanwhile, onAddResult finds no result pane
                        // and drops it.
                        Platform.runLater(() -> {
                            onAddResult(tab, "vPgSql v" + lastVersion  + " is currently the newest version available");
                        });
                    }
                } catch (Throwable e) {
                }
            });
            thread.setUncaughtExceptionHandler((t, e) -> showException(e));
            thread.start();
        }
    }

    /**
     * The layout must exist before the scene is assigned, and the shown handler must be set before
     * stage.show so that it fires for this first showing.
     */
    private void show() {
        loadLayout();

        stage.setScene(scene);
        stage.setTitle("vPgSql");
        stage.setResizable(true);
        stage.getIcons().add(new Image("obmetra/vpgsql/image/Application_64x.png"));
        stage.setOnShown(this::onMainFormShownHandler);
        stage.show();
    }

    /**
     * Entry point for the application: constructs the form and shows the window; the returned form
     * is what onClose should be called on at shutdown.
     */
    public static MainForm show(AppConfig config, Stage stage) {
        MainForm form = new MainForm(config, stage);
        form.show();
        return form;
    }

    /**
     * Shape shared by the controller methods passed to clickMenuExecute: the tab is used as the
     * output key for onAddResult and onClearResult, and the script is the text from getScriptText.
     */
    interface ScriptProcessor {
        void process(Object tab, String script);
    }
}
