package obmetra.vpgsql.editor;

import javafx.scene.Node;

/**
 * Common surface of SQL editors and result views: the embedded node, text search and font zoom.
 */
public interface CommonView {

	Node getNode();
	
    /**
     * 查找下一个匹配项
     *
     * @param text      要查找的文本
     * @param down      是否向下查找
     * @param caseMatch 是否区分大小写
     * @return -1 未找到，否则为匹配的开始位置
     */
    int findNext(String text, boolean down, boolean caseMatch);

	String getFontFamily();
	double getFontSize();
	void incFontSize();
	void decFontSize();	
	
}
