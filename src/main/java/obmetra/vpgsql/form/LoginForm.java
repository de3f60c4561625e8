/*
 * Controller for the Login dialog: Connect and Exit set the modal result to OK or Cancel and hide
 * the dialog. loadRecent and saveRecent keep recent user, database and server names for each field
 * in AppConfig under numbered keys. Slot 0 is the newest entry. Saving writes the current text
 * there and shifts the earlier list entries behind it, skipping any that equal the new value.
 */
package obmetra.vpgsql.form;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;

import obmetra.vpgsql.util.AppConfig;

public class LoginForm extends FxmlForm {

    /**
     * Number of key slots read per field, suffixes 0 to 9.
     */
    private final int LR_SIZE = 10;
    private final String LR_USER_NAME = "FormData.LoginForm.User_";
    private final String LR_DB_NAME = "FormData.LoginForm.DB_";
    private final String LR_SERVER_NAME = "FormData.LoginForm.Server_";

    @FXML public ComboBox<String> textUser;

    @FXML public PasswordField textPassword;

    @FXML public ComboBox<String> textDB;

    @FXML public ComboBox<String> textServer;

    @FXML
    private Button buttonConnect;

    @FXML
    private Button buttonExit;

    @FXML
    void onButtonExitAction(ActionEvent event) {
        setModalResult(ModalResult.Cancel);
        hideForm();
    }

    @FXML
    void onButtonConnectAction(ActionEvent event) {
        setModalResult(ModalResult.OK);
        hideForm();
    }

    public void loadRecent(AppConfig config) {
        textUser.getItems().clear();
        textDB.getItems().clear();
        textServer.getItems().clear();
        for (int i = 0; i < LR_SIZE; i++) {
            // Empty slots are skipped, so gaps in the stored keys never produce blank list items.
            String login = config.readString(LR_USER_NAME + i, "");
            if ( !login.equals("") ) textUser.getItems().add(login);
            String db = config.readString(LR_DB_NAME + i, "");
            if ( !db.equals("") ) textDB.getItems().add(db);
            String server = config.readString(LR_SERVER_NAME + i, "");
            if ( !server.equals("") ) textServer.getItems().add(server);
        }

        // Each editor starts with the newest entry; the password field is always cleared.
        if ( textUser.getItems().size() > 0 )
            textUser.getEditor().setText(textUser.getItems().get(0));
        if ( textDB.getItems().size() > 0 )
            textDB.getEditor().setText(textDB.getItems().get(0));
        if ( textServer.getItems().size() > 0 )
            textServer.getEditor().setText(textServer.getItems().get(0));

        textPassword.setText("");
    }

    public void saveRecent(AppConfig config) {

        // The password is cleared and is never written to the config.
        textPassword.setText("");
        config.writeString(LR_USER_NAME + 0, textUser.getEditor().getText().trim());
        config.writeString(LR_DB_NAME + 0, textDB.getEditor().getText().trim());
        config.writeString(LR_SERVER_NAME + 0, textServer.getEditor().getText().trim());

        int userItem = 1;
        int dbItem = 1;
        int serverItem = 1;
        // Only LR_SIZE-1 old items are checked, so that slots 1 to 9 plus slot 0 make at most ten.
        // Example: list [a,b,c] with new text b writes slot 0=b, slot 1=a, slot 2=c.
        for (int i = 0; i < LR_SIZE - 1; i++) {
            if ( textUser.getItems().size() > i )
                if ( !textUser.getItems().get(i).equals(textUser.getEditor().getText().trim()) )
                    config.writeString(LR_USER_NAME + userItem++, textUser.getItems().get(i));

            if ( textDB.getItems().size() > i )
                if ( !textDB.getItems().get(i).equals(textDB.getEditor().getText().trim()) )
                    config.writeString(LR_DB_NAME + dbItem++, textDB.getItems().get(i));

            if ( textServer.getItems().size() > i )
                if ( !textServer.getItems().get(i).equals(textServer.getEditor().getText().trim()) )
                    config.writeString(LR_SERVER_NAME + serverItem++, textServer.getItems().get(i));
        }
    }
}
