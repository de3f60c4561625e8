/*
 * JavaFX entry point: start loads the settings, installs the shortcut and shows the main form, and
 * stop closes that form before saving the settings. The platform properties in main are set before
 * launch so they are in place when the toolkit starts.
 */
package obmetra.vpgsql;

import javafx.application.Application;
import javafx.stage.Stage;

import obmetra.vpgsql.form.MainForm;
import obmetra.vpgsql.util.AppConfig;
import obmetra.vpgsql.util.OSValidator;
import obmetra.vpgsql.util.ShortcutInstaller;

public class Start extends Application {

    private final AppConfig config = new AppConfig();
    private MainForm mainForm = null;

    @Override
    public void start(Stage primaryStage) throws Exception {
        config.load();
        ShortcutInstaller.install();
        mainForm = MainForm.show(config, primaryStage);
    }

    @Override
    public void stop() throws Exception {
        // mainForm stays null if start failed before the form was shown, so onClose is skipped
        // then.
        if (null != mainForm)
            mainForm.onClose();
        config.save();
        super.stop();
    }

    public static void main(String[] args) {
        if (OSValidator.isMac())
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        if (OSValidator.isLinux())
           System.setProperty("prism.lcdtext", "false");
        launch(Start.class, args);
    }
}
