/*
 * Fluent builder that collects the view type, id and font settings, then creates a ResultView in
 * build. The text-area variant is used when no type method is called.
 */
package obmetra.vpgsql.editor;

public class ResultViewBuilder {

	private static enum ViewType {
		TextAreaResultView, ListViewResultView
	}

	private ViewType viewType = ViewType.TextAreaResultView;
	private boolean setSampleCode = false;

	public ResultViewBuilder textAreaResultView() {
		this.viewType = ViewType.TextAreaResultView;
		return this;
	}

	public ResultViewBuilder listViewResultView() {
		this.viewType = ViewType.ListViewResultView;
		return this;
	}

	private String id = "";

	public ResultViewBuilder id(String id) {
		this.id = id;
		return this;
	}

	/**
	 * Zero, the default, is passed through and makes TextAreaResultView keep its platform default
	 * size, since only positive sizes override it.
	 */
	private double fontSize = 0;

	public ResultViewBuilder fontSize(double fontSize) {
		this.fontSize = fontSize;
		return this;
	}

	private String fontFamily = "";

	public ResultViewBuilder fontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
		return this;
	}

	public ResultView build() {
		ResultView result = null;
		switch (viewType) {
		case TextAreaResultView:
			result = new TextAreaResultView(fontFamily, fontSize, id);
			break;
		case ListViewResultView:
			result = new ListResultView(id);
			break;

		default:
			break;
		}

		return result;
	}

}
