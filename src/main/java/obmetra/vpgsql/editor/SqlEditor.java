package obmetra.vpgsql.editor;

import java.io.File;

import javafx.scene.control.ContextMenu;

public interface SqlEditor extends CommonView {

	/**
	 * Receives the new state each time the modified flag changes; TextAreaSqlEditor skips the call
	 * when the flag is set to the value it already has.
	 */
	public interface TextModifiedListener {
		public void onModified(boolean modified);
	}

	void setOnTextModified(TextModifiedListener textModified);

	void setModified(boolean modified);

	String getStylesheets();

	String getText();

	String getSelectedText();

	void setText(String text);

	File getFile();

	void setFile(File file);

	void requestFocus();

	void positionCaret(int pos);

	boolean isModified();

	void appendText(String text);

	/**
	 * 清除文本区域的内容
	 */
	void clear();

	/**
	 * 获取右键菜单
	 *
	 * @return
	 */
	ContextMenu getContextMenu();

	/**
	 * 设置右键菜单
	 *
	 * @param menu
	 */
	void setContextMenu(ContextMenu menu);

	/**
	 * 替换选择
	 * 
	 * @param findText 原文本
	 * @param replaceText 新文本
	 * @param caseMatch 否区分大小写
	 * @return 开始位置
	 */
	int replaceSelected(String findText, String replaceText, boolean caseMatch);

	/**
	 * 替换所有
	 * 
	 * @param findText 原文本
	 * @param replaceText 新文本
	 * @param caseMatch 否区分大小写
	 */
	void replaceAll(String findText, String replaceText, boolean caseMatch);

	/**
	 * 大小转换
	 */
	void toggleCase();

	/**
	 * Number of spaces TextAreaSqlEditor inserts in place of a Tab key press.
	 */
	void setTabSize(int tabSize);
	int getTabSize();	

}
