/*
 * Base for FXML dialog controllers: build loads the FXML named after the controller class, puts
 * its root in a new Stage and hands that stage to the controller. The controller then offers show,
 * modal show, hide, close and title operations on it. The modal result starts as Cancel, and
 * showModal returns it once the stage is hidden.
 */
package obmetra.vpgsql.form;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public abstract class FxmlForm {

    private Stage dialog;

    static public <T extends FxmlForm> T build(Class<T> c, Window owner, Modality modality) {
        // The resource path comes from the class name, for example obmetra.vpgsql.form.FindForm
        // maps to /obmetra/vpgsql/form/FindForm.fxml; that FXML must declare the same class as its
        // controller.
        FXMLLoader loader = new FXMLLoader(c.getResource("/" + c.getName().replaceAll("\\.", "/") + ".fxml"));

        try {
            Region region = loader.load();
            T form = loader.getController();
            Stage dialog = new Stage();
            //
            dialog.setScene(new Scene(region));
            form.setFormStage(dialog);
            // JavaFX requires modality and owner to be set before a stage is first shown, which
            // holds here because nothing has shown the new stage yet.
            form.initModality(modality);
            form.initOwner(owner);
            //
            return form;
        } catch (IOException e) {
            // IO failures are rethrown unchecked, so callers need no try block.
            throw new RuntimeException(e);
        }
    }

    void setFormStage(Stage dialog) {
        this.dialog = dialog;
    }

    /**
     * Every stage wrapper returns silently when no stage is attached, which happens only for a
     * form not made by build.
     */
    void initModality(Modality modality) {
        if ( dialog == null ) return;
        dialog.initModality(modality);
    }

    void initOwner(Window owner) {
        if ( dialog == null ) return;
        dialog.initOwner(owner);
    }

    public void setResizable(boolean value) {
        if ( dialog == null ) return;
        dialog.setResizable(value);
    }

    private ModalResult result = ModalResult.Cancel;

    public ModalResult getModalResult() {
        return result;
    }

    protected void setModalResult(ModalResult result) {
        this.result = result;
    }

    protected void closeForm() {
        if ( dialog != null ) dialog.close();
    }

    protected void hideForm() {
        if ( dialog != null ) dialog.hide();
    }

    public String getTitle() {
        if ( dialog != null ) return dialog.getTitle();
        return null;
    }

    public void setTitle(String title) {
        if ( dialog != null ) dialog.setTitle(title);
    }

    public ModalResult showModal() {
        // showAndWait blocks until the stage is hidden or closed, so a handler that sets the
        // result and then hides the form passes it back here.
        if ( dialog == null ) return ModalResult.Cancel;
        dialog.showAndWait();
        return getModalResult();
    }

    public void show() {
        if ( dialog == null ) return;
        dialog.show();
    }
}
