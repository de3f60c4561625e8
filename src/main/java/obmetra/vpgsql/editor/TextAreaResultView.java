/*
 * Shows result output in a non-editable JavaFX TextArea whose font starts from a platform default
 * that explicit constructor arguments can override. Searching selects the found range in the area,
 * and the font size methods rebuild the font from its current family and size.
 */
package obmetra.vpgsql.editor;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextArea;
import javafx.scene.text.Font;
import javafx.stage.Screen;

import org.apache.commons.lang3.StringUtils;

import obmetra.vpgsql.util.OSValidator;

public class TextAreaResultView implements ResultView {
	private TextArea textArea = new TextArea();

	public TextAreaResultView(String fontFamily, double fontSize, String id) {
		// Defaults are chosen per OS: Monospaced at size 11 unless on Linux (DejaVu Sans Mono,
		// size 15 only when the primary screen reports exactly 139 dpi) or Mac (Menlo).
		double initFontSize = 11;
		String initFontFamily = "Monospaced";
		if (!OSValidator.isWindows()) {
			if (OSValidator.isLinux()) {
				initFontFamily = "DejaVu Sans Mono";
				Screen screen = Screen.getPrimary();
				double dpi = screen.getDpi();
				if (dpi == 139) {
					initFontSize = 15;
				}
			} else if (OSValidator.isMac()) {
				initFontFamily = "Menlo";
			}
		}

		// A null or empty family and a size of zero or less keep the platform default; for
		// example, fontSize 0 from the builder leaves 11 on Windows.
		if (!StringUtils.isEmpty(fontFamily)) {
			initFontFamily = fontFamily;
		}

		if (fontSize > 0) {
			initFontSize = fontSize;
		}

		textArea.setFont(Font.font(initFontFamily, initFontSize));
		textArea.setEditable(false);
		textArea.setId(id);
	}

	@Override
	public Node getNode(){
		return textArea;
	}

    @Override
	public String getStylesheets() {
		return null;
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
	}

    @Override
	public void requestFocus() {
		textArea.requestFocus();
	}
	
    @Override
	public void appendText(String text) {
		textArea.appendText(text);
	}

    @Override
	public void clear() {
		textArea.clear();
	}

    @Override
	public ContextMenu getContextMenu() {
		return textArea.getContextMenu();
	}

    @Override
	public void setContextMenu(ContextMenu menu) {
		textArea.setContextMenu(menu);
	}

    @Override
    public int findNext(String text, boolean down, boolean caseMatch) {
        int pos;
        String sourceText = textArea.getText();
        int startPos = textArea.getCaretPosition();

        // Downward search starts at the caret, which after a previous hit sits at the end of that
        // selection, so the same match is not found again.
        if (down) {
            if (caseMatch) {
                pos = sourceText.indexOf(text, startPos);
            } else {
                pos = StringUtils.indexOfIgnoreCase(sourceText, text, startPos);
            }
        } else {
            // Backward search starts at caret minus length minus one: with the caret at 10 after
            // selecting "ab" at 8, it searches from 7 and skips the current match. A negative
            // start yields -1.
            if (caseMatch) {
                pos = sourceText.lastIndexOf(text, startPos - text.length() - 1);
            } else {
                pos = StringUtils.lastIndexOfIgnoreCase(sourceText, text, startPos - text.length() - 1);
            }
        }

        if (pos >= 0) {
            textArea.selectRange(pos, pos + text.length());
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
		// Font objects are immutable, so a new one is built with the same family and a size one
		// point larger.
		textArea.setFont(Font.font(textArea.getFont().getFamily(),
				textArea.getFont().getSize() + 1));
	}

	@Override
	public void decFontSize() {
		textArea.setFont(Font.font(textArea.getFont().getFamily(),
				textArea.getFont().getSize() - 1));
	}

}
