/*
 * Defines what a result pane offers on top of CommonView: reading and replacing text, appending,
 * clearing, focus and context menu access. ResultViewBuilder returns it as a TextAreaResultView or
 * a ListResultView.
 */
package obmetra.vpgsql.editor;

import javafx.scene.control.ContextMenu;

public interface ResultView extends CommonView {
	
	String getStylesheets();

	String getText();

	String getSelectedText();

	void setText(String text);

	void requestFocus();

    /**
     * 添加一行文本
     *
     * @param text 行文本
     */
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
}
