/*
 * Fluent builder that records the editor type, font, id, tab size and a sample-text flag, then
 * creates a SqlEditor in build. The text-area editor is the default type.
 */
package obmetra.vpgsql.editor;

public class TextEditorBuilder {

	private static enum EditorType {
		TextAreaEditor, StyledTextAreaEditor, CodeAreaEditor
	}

	private EditorType editorType = EditorType.TextAreaEditor;

	public TextEditorBuilder textAreaEditor() {
		this.editorType = EditorType.TextAreaEditor;
		return this;
	}

	public TextEditorBuilder styledTextAreaEditor() {
		this.editorType = EditorType.StyledTextAreaEditor;
		return this;
	}

	public TextEditorBuilder codeAreaEditor() {
		this.editorType = EditorType.CodeAreaEditor;
		return this;
	}

	private static final String sampleCode = "";

	private boolean setSampleCode = false;

	public TextEditorBuilder sampleText(boolean setText) {
		this.setSampleCode = setText;

		return this;
	}

	private String id = "";

	public TextEditorBuilder id(String id) {
		this.id = id;
		return this;
	}

	private double fontSize = 0;

	public TextEditorBuilder fontSize(double fontSize) {
		this.fontSize = fontSize;
		return this;
	}

	private String fontFamily = "";

	public TextEditorBuilder fontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
		return this;
	}

	/**
	 * The default of 3 matches the editor's own default; build copies it into the editor after
	 * construction.
	 */
	int tabSize = 3;

	public TextEditorBuilder tabSize(int tabSize) {
		this.tabSize = tabSize;
		return this;
	}


	public SqlEditor build() {
		SqlEditor result = null;
		switch (editorType) {
		case TextAreaEditor:
			result = new TextAreaSqlEditor(fontFamily, fontSize, id);
			result.setTabSize(tabSize);
			break;

		default:
			break;
		}

		// setText also takes the new text as the unmodified baseline, so an editor given sample
		// text starts with its flag cleared.
		if (result != null && setSampleCode) {
			result.setText(sampleCode);
		}

		return result;
	}

}
