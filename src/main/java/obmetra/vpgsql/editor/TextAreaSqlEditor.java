/*
 * Wraps an editable JavaFX TextArea as a SqlEditor that tracks whether its text differs from the
 * last loaded or saved state. A boolean flag is raised by key presses, appends, replacements and
 * case toggles. An MD5 hash taken at the last unmodified point lets isModified also catch changes
 * no handler saw. setModified notifies the listener only on real flag changes and rebaselines the
 * hash when the flag is cleared.
 */
package obmetra.vpgsql.editor;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Font;
import javafx.stage.Screen;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

import obmetra.vpgsql.util.OSValidator;

public class TextAreaSqlEditor implements SqlEditor {

	private TextArea textArea = new TextArea();
	private File file;
	/**
	 * Uppercase hex MD5 of the text at the last point it was considered unmodified; isModified
	 * compares it with the current text.
	 */
	private String md5Hex = "";
	private int tabSize=3;

	private boolean modified = false;
	private TextModifiedListener modifiedListener = null;

    public TextAreaSqlEditor(String fontFamily, double fontSize, String id) {
        double initFontSize = 12;
        String initFontFamily = "Monospaced";
        if (!OSValidator.isWindows()) {
            if (OSValidator.isLinux()) {
                initFontFamily = "DejaVu Sans Mono";
                Screen screen = Screen.getPrimary();
                double dpi = screen.getDpi();
                if (dpi == 139) {
                	initFontSize = 16;
                }
            } else if (OSValidator.isMac()) {
                initFontFamily = "Menlo";
            }
        }

        if (!StringUtils.isEmpty(fontFamily)) {
            initFontFamily = fontFamily;
        }

        if (fontSize > 0) {
            initFontSize = fontSize;
        }

        textArea.setFont(Font.font(initFontFamily, initFontSize));
        textArea.setEditable(true);
        textArea.setId(id);

        // An event filter runs before the TextArea's own key handling, so the flag is raised and
        // Tab is intercepted before a tab character is inserted. Letters and digits count only
        // without Alt or Ctrl, so shortcuts such as Ctrl+C do not mark the text modified.
        textArea.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if ((e.getCode().isDigitKey() && !e.isAltDown() && !e.isControlDown()) //数字
                    || (e.getCode().isLetterKey() && !e.isAltDown() && !e.isControlDown())//字母
                    || (e.getCode() == KeyCode.DELETE) //删除
                    ||(e.getCode() == KeyCode.BACK_SPACE)//退格
                    ||(e.getCode() == KeyCode.TAB)//制表符
                    ||(e.getCode() == KeyCode.ENTER)//回车
				) {
                setModified(true);
            }
            
            // Tab inserts getTabSize() spaces at the caret, three with the default. Consuming the
            // event stops the TextArea from inserting its own tab.
            if (e.getCode() == KeyCode.TAB){
            	 String s = StringUtils.repeat(' ', getTabSize());
            	 textArea.insertText(textArea.getCaretPosition(), s);
            	 e.consume();	
            }           
        });
    }

    @Override
	public Node getNode(){
		return textArea;
	}
    
	@Override
	public String getText() {
		return textArea.getText();
	}

	@Override
	public String getSelectedText() {
		return textArea.getSelectedText();
	}

    @Override
    public void setText(String text) {
        textArea.setText(text);
        //记录更新之后的md5
        md5Hex = DigestUtils.md5Hex(text).toUpperCase();
        //更新过的状态，不是修改过的状态
        setModified(false);
    }

    @Override
	public boolean isModified() {
    	// A raised flag is returned without hashing. Otherwise the current text is hashed, so
    	// edits the key filter ignores, such as Ctrl+V pastes, still report modified once the text
    	// differs from the baseline.
    	if(modified)
    		return modified;

    	String h = DigestUtils.md5Hex(textArea.getText()).toUpperCase();
        setModified(!md5Hex.equals(h));
		return modified;
	}

    @Override
	public void setModified(boolean modified) {
    	if (this.modified == modified)
    		return;

        this.modified = modified;
        if (modifiedListener != null)
        	modifiedListener.onModified(modified);

        //这里更新一下md5
        if (!modified)
        	md5Hex = DigestUtils.md5Hex(textArea.getText()).toUpperCase();
	}

    @Override
    public void setOnTextModified(TextModifiedListener textModified) {
    	this.modifiedListener = textModified;
    }

    @Override
	public String getStylesheets() {
		return null;
	}

    @Override
	public void requestFocus() {
        this.textArea.requestFocus();
	}

    @Override
	public void positionCaret(int pos) {
        this.textArea.positionCaret(pos);
	}

    @Override
	public File getFile() {
		return file;
	}

    @Override
	public void setFile(File file) {
		this.file = file;
	}

    @Override
	public void appendText(String text) {
		this.textArea.appendText(text);
        // Appending always raises the flag, unlike clear, which leaves the change for isModified
        // to detect through the hash.
        this.setModified(true);
	}

    @Override
	public void clear() {
		this.textArea.clear();
	}

    @Override
	public ContextMenu getContextMenu() {
		return this.textArea.getContextMenu();
	}

    @Override
	public void setContextMenu(ContextMenu menu) {
		this.textArea.setContextMenu(menu);
	}

    @Override
    public int findNext(String text, boolean down, boolean caseMatch) {
        int pos;
        String sourceText = textArea.getText();
        int startPos = textArea.getCaretPosition();

        if (down) {
            if (caseMatch) {
                pos = sourceText.indexOf(text, startPos);
            } else {
                pos = StringUtils.indexOfIgnoreCase(sourceText, text, startPos);
            }
        } else {
            if (caseMatch) {
                pos = sourceText.lastIndexOf(text, startPos - text.length() - 1);
            } else {
                pos = StringUtils.lastIndexOfIgnoreCase(sourceText, text, startPos - text.length() - 1);
            }
        }

        if (pos >= 0) {
            this.textArea.selectRange(pos, pos + text.length());
        }
        return pos;
    }

    @Override
	public String getFontFamily() {
		return textArea.getFont().getFamily();
	}

    @Override
	public double getFontSize() {
		return textArea.getFont().getSize();
	}

    @Override
	public void incFontSize() {
		textArea.setFont(Font.font(this.textArea.getFont().getFamily(),
				textArea.getFont().getSize() + 1));
	}

    @Override
	public void decFontSize() {
		textArea.setFont(Font.font(this.textArea.getFont().getFamily(),
				textArea.getFont().getSize() - 1));
	}

    @Override
    public int replaceSelected(String findText, String replaceText, boolean caseMatch) {
        // An empty search text returns -1 at once, which also ends the replaceAll loop.
        if (StringUtils.isEmpty(findText)) {
            return -1;
        }
        // A previous findNext leaves its match selected, so this replaces it. The forward search
        // from the caret, now after the inserted text, then selects the next match for the
        // following call.
        if (!StringUtils.isEmpty(textArea.getSelectedText())) {
            textArea.replaceSelection(replaceText);
            setModified(true);
        }
        return findNext(findText, true, caseMatch);
    }

    @Override
    public void replaceAll(String findText, String replaceText, boolean caseMatch) {
        // Moving the caret to 0 clears any selection, so the first call only selects the first
        // match. Replacing "a" with "b" in "a a": call one selects 0 to 1, call two gives "b a"
        // and selects 2 to 3, call three gives "b b" and finds nothing.
        textArea.positionCaret(0);
        while (replaceSelected(findText, replaceText, caseMatch) >= 0) {
            setModified(true);
        }
    }	

    @Override
    public void toggleCase() {
        if (StringUtils.isBlank(textArea.getSelectedText())) {
            return;
        }

        // The first non-whitespace character decides the direction: "Select x" becomes "select x",
        // while "sElect" becomes "SELECT".
        if (Character.isUpperCase(textArea.getSelectedText().trim().charAt(0))) {
            textArea.replaceSelection(textArea.getSelectedText().toLowerCase());
        } else {
            textArea.replaceSelection(textArea.getSelectedText().toUpperCase());
        }
        setModified(true);
    }
    
	@Override
	public void setTabSize(int tabSize) {
		this.tabSize  = tabSize;
	}

	@Override
	public int getTabSize() {
		return this.tabSize;
	}	
    
}
