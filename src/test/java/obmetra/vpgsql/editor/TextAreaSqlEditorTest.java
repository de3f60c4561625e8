/*
 * Exercises the SQL editor's find, replace, case toggling, modified tracking and font size on the
 * JavaFX thread, each test building its own editor so no state is shared.
 */
package obmetra.vpgsql.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obmetra.vpgsql.Fx;

class TextAreaSqlEditorTest {

    @BeforeAll
    static void start() {
        // Loading Fx runs its static block, which starts the JavaFX platform once per JVM.
        Fx.start();
    }

    @Test
    void findsDownAndUpWithAndWithoutCase() throws Exception {
        Fx.run(() -> {
            TextAreaSqlEditor editor = new TextAreaSqlEditor("", 0, "editor");
            // In "select A, a from T" the uppercase A sits at 7 and the lowercase a at 10; the
            // results show the arguments are the text, the direction (true searches down) and
            // whether case must match.
            editor.setText("select A, a from T");
            editor.positionCaret(0);
            assertEquals(10, editor.findNext("a", true, true));
            assertEquals("a", editor.getSelectedText());
            editor.positionCaret(0);
            assertEquals(7, editor.findNext("a", true, false));
            // From the end (18), searching up, the case-sensitive A is found at 7, while ignoring
            // case the nearest match above is the a at 10.
            editor.positionCaret(18);
            assertEquals(7, editor.findNext("A", false, true));
            editor.positionCaret(18);
            assertEquals(10, editor.findNext("A", false, false));
            assertEquals(-1, editor.findNext("zz", true, false));
        });
    }

    @Test
    void replacesTogglesCaseAndTracksModified() throws Exception {
        Fx.run(() -> {
            TextAreaSqlEditor editor = new TextAreaSqlEditor("", 0, "editor");
            List<Boolean> events = new ArrayList<>();
            editor.setOnTextModified(events::add);
            editor.setText("a1 A2 a3");
            // setText leaves the modified flag clear, so loading text does not count as an edit.
            assertFalse(editor.isModified());
            editor.positionCaret(0);
            assertEquals(0, editor.replaceSelected("a", "x", true)); // selects the first match
            assertEquals(6, editor.replaceSelected("a", "x", true)); // replaces it, selects the next
            assertEquals("x1 A2 a3", editor.getText());
            assertTrue(editor.isModified());
            // Ignoring case, both the A at 3 and the a at 6 of "x1 A2 a3" become bb.
            editor.replaceAll("a", "bb", false);
            assertEquals("x1 bb2 bb3", editor.getText());
            editor.findNext("bb2", false, true);
            editor.toggleCase();
            assertEquals("x1 BB2 bb3", editor.getText());
            editor.positionCaret(0);
            editor.findNext("BB2", true, true);
            editor.toggleCase();
            assertEquals("x1 bb2 bb3", editor.getText());
            editor.setText("select 1");
            assertFalse(editor.isModified());
            // The listener hears changes of the modified flag, not each edit: all these edits
            // yield one true, and the final setText one false.
            assertEquals(List.of(true, false), events);
            double size = editor.getFontSize();
            editor.incFontSize();
            assertEquals(size + 1, editor.getFontSize());
        });
    }
}
