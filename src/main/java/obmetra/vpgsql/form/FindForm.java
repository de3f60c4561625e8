/*
 * Controller for the Find dialog: the Find button reads the search text, the direction and the
 * case option and passes them to the one registered FindNextListener. Cancel only hides the stage,
 * so the dialog keeps its state when shown again.
 */
package obmetra.vpgsql.form;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

public class FindForm extends FxmlForm {
    public interface FindNextListener {
        void onFindNext(String find, boolean searchDown, boolean caseMatch);
    }
    private FindNextListener findNextListener;

    @FXML
    private Button buttonFind;

    @FXML
    private Button buttonCancel;

    @FXML
    private CheckBox checkCase;

    @FXML
    private RadioButton radioUp;

    @FXML
    private ToggleGroup groupDirection;

    @FXML
    private RadioButton radioDown;

    @FXML
    private TextField textFind;

    @FXML
    void onButtonCancelAction(ActionEvent event) {
        hideForm();
    }

    @FXML
    void onButtonFindAction(ActionEvent event) {
        // Without a listener the click does nothing; searchDown is taken from radioDown alone.
        if ( findNextListener != null )
            findNextListener.onFindNext(textFind.getText(), radioDown.isSelected(), checkCase.isSelected());
    }

    public void setFindNextListener(FindNextListener findNextListener) {
        this.findNextListener = findNextListener;
    }

    public void setCaseMatch(boolean selected) {
        checkCase.setSelected(selected);
    }

    /**
     * Both radios are set explicitly, so exactly one of them is selected whichever value down has.
     */
    public void setSearchDown(boolean down) {
        radioDown.setSelected(down);
        radioUp.setSelected(!down);
    }

    public void setText(String text) {
        textFind.setText(text);
    }
}
