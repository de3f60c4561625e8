/*
 * Presents result output as a JavaFX ListView whose items are the appended strings, reached by the
 * rest of the editor through the ResultView contract. The id passed by ResultViewBuilder becomes
 * the node id, so stylesheets and lookups can target the list.
 */
package obmetra.vpgsql.editor;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;

public class ListResultView implements ResultView {
    private ListView<String> list = new ListView<>();

	public ListResultView(String id) {
		list.setId(id);
	}

    @Override
	public String getStylesheets() {
		return null;
	}

    @Override
	public String getText() {
		return null;
	}

	@Override
	public String getSelectedText() {
		return null;
	}    
    
    @Override
	public void setText(String text) {
		
	}
	
    @Override
	public void requestFocus() {
        list.requestFocus();	
	}

	@Override
	public void appendText(String text) {
		list.getItems().add(text);
	}

	@Override
	public void clear() {
		list.getItems().clear();
	}

    @Override
	public ContextMenu getContextMenu() {
		return null;
	}

	@Override
	public void setContextMenu(ContextMenu menu) {

	}

	@Override
	public Node getNode() {
		return list;
	}
	
    /**
     * 查找下一个匹配项
     *
     * @param text      要查找的文本
     * @param down      是否向下查找
     * @param caseMatch 是否区分大小写
     * @return -1 未找到，否则为匹配的开始位置
     */
	@Override
	public int findNext(String text, boolean down, boolean caseMatch) {
		return 0;
	}

	@Override
	public String getFontFamily() {
		return null;
	}

	@Override
	public double getFontSize() {
		return 0;
	}

	@Override
	public void incFontSize() {
	}

	@Override
	public void decFontSize() {		
	}
    
    
}
