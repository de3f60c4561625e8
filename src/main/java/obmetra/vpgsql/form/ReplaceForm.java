/*
 * Controller for the Replace dialog: Find, Replace and Replace All each read the fields and call
 * their own optional listener, and Cancel hides the stage. Find reuses FindForm's listener type.
 * Replace and Replace All share the ReplaceListener signature but are held in separate fields, so
 * the owner decides what each button does.
 */
package obmetra.vpgsql.form;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

public class ReplaceForm extends FxmlForm {

    public interface ReplaceListener {
        void onReplace(String textFind, String textReplace, boolean caseMatch);
    }
    private FindForm.FindNextListener findNextListener;
    private ReplaceListener replaceListener;
    /**
     * Filled by setReplaceAllListener, separately from replaceListener.
     */
    private ReplaceListener replaceListenerAll;

    @FXML
    private TextField textFind;

    @FXML
    private TextField textReplace;

    @FXML
    private Button buttonFind;

    @FXML
    private Button buttonReplace;

    @FXML
    private Button buttonReplaceAll;

    @FXML
    private CheckBox checkMatch;

    @FXML
    private Button buttonCancel;

    @FXML
    void onButtonCancelAction(ActionEvent event) {
        hideForm();
    }

    @FXML
    void onButtonFindAction(ActionEvent event) {
        // The direction is fixed to downward, because this dialog offers no direction choice.
        if ( findNextListener != null )
            findNextListener.onFindNext(textFind.getText(), true, checkMatch.isSelected());
    }

    @FXML
    void onButtonReplaceAction(ActionEvent event) {
        if ( replaceListener != null )
            replaceListener.onReplace(textFind.getText(), textReplace.getText(), checkMatch.isSelected());
    }

    @FXML
    void onButtonReplaceAllAction(ActionEvent event) {
        // With no Replace All listener set, the click does nothing.
        if ( replaceListenerAll != null )
            replaceListenerAll.onReplace(textFind.getText(), textReplace.getText(), checkMatch.isSelected());
    }

    public void setFindNextListener(FindForm.FindNextListener findNextListener) {
        this.findNextListener = findNextListener;
    }

    public void setReplaceListener(ReplaceListener replaceListener) {
        this.replaceListener = replaceListener;
    }

    public void setReplaceAllListener(ReplaceListener replaceListener) {
        this.replaceListenerAll = replaceListener;
    }

    public void setCaseMatch(boolean selected) {
        checkMatch.setSelected(selected);
    }

    /**
     * These setters pre-fill the fields; the owner calls them before showing the dialog.
     */
    public void setFindText(String text) {
        textFind.setText(text);
    }

    public void setReplaceText(String text) {
        textReplace.setText(text);
    }

}
