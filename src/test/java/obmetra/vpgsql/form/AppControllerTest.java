/*
 * Drives the controller's database jobs against the scratch databases that Db builds and checks
 * the text each job prints. One listener appends each printed text plus a newline to a shared
 * buffer and the other empties it, so each check sees only the job just run. Jobs are called on
 * the test thread with a tab key and a script or selected name, and the buffer is then read back
 * on the JavaFX thread.
 */
package obmetra.vpgsql.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obmetra.vpgsql.Fx;
import obmetra.vpgsql.data.SqlScriptProcessor.SqlScriptProcessorType;
import obmetra.vpgsql.util.AppConfig;

// The database jobs, through AppController as MainForm joins it, against the scratch cluster.
class AppControllerTest {
    private static final StringBuilder result = new StringBuilder(); // written on the JavaFX thread
    private static AppController controller;

    static AppController controller() {
        AppController c = new AppController(new AppConfig(), SqlScriptProcessorType.Postgres);
        c.registerResultChangedListeners((key, text) -> result.append(text).append('\n'), key -> result.setLength(0));
        return c;
    }

    @BeforeAll
    static void connect() throws Exception {
        Fx.start();
        Db.create();
        controller = controller();
        // This connection serves every test but the login one, which builds its own controller so
        // a refused password leaves this one untouched.
        assertTrue(controller.connect(Db.SERVER, Db.NAME, Db.USER, Db.PASSWORD));
    }

    // runs a job as MainForm's query thread does, and returns what the result pane shows
    static String run(MainForm.ScriptProcessor job, String script) throws Exception {
        job.process("tab", script);
        // Read through Fx.call so the read happens on the JavaFX thread, where the listeners
        // write.
        return Fx.call(result::toString);
    }

    @Test
    void connectsRefusesWrongPasswordAndDisconnects() throws Exception {
        AppController other = controller();
        assertFalse(other.connect(Db.SERVER, Db.NAME, Db.USER, "wrong"));
        assertTrue(other.isClosed());
        // A refused login also opens an Error window, which is closed before the next connect.
        Stage error = Fx.window("Error");
        Fx.run(error::close);
        assertTrue(other.connect(Db.SERVER, Db.NAME, Db.USER, Db.PASSWORD));
        assertFalse(other.isClosed());
        other.disconnect();
        assertTrue(other.isClosed());
    }

    @Test
    void executePrintsSelectAsAlignedText() throws Exception {
        // Numbers and dates are right-aligned, text left-aligned, headers included; each column is
        // as wide as its widest value or header, plus one space, e.g. price is 5 wide from "price"
        // and "10.25", and born 10 wide from "03.02.2024". Nulls print as null and bytea values as
        // asterisks.
        String out = run(controller::processSqlScript, "select id, name, price, note, born, stamp, data from items order by id");
        // Text after the last "query " is cut off, so only the table and the row count are
        // compared.
        assertEquals(String.join("\n",
                "id name  price note       born               stamp data ",
                "== ===== ===== ==== ========== =================== ==== ",
                " 1 apple  1.50 null 03.02.2024 03.02.2024 04:05:06 **** ",
                "22 kiwi  10.25 ripe 31.12.2023 31.12.2023 23:59:00 **** ",
                "",
                "2 rows selected",
                "query "), out.substring(0, out.lastIndexOf("query ") + 6));
    }

    @Test
    void executeReportsRowCountsDdlAndErrors() throws Exception {
        // Each statement kind prints its own first line: DDL names the action taken, DML the count
        // of rows touched.
        assertTrue(run(controller::processSqlScript, "create table notes(id integer)").startsWith("table is created\n"));
        assertTrue(run(controller::processSqlScript, "insert into notes values (1), (2)").startsWith("2 rows inserted\n"));
        assertTrue(run(controller::processSqlScript, "update notes set id = 3 where id = 1").startsWith("1 rows updated\n"));
        assertTrue(run(controller::processSqlScript, "delete from notes").startsWith("2 rows deleted\n"));
        assertTrue(run(controller::processSqlScript, "drop table notes").startsWith("table is droped\n"));
        assertTrue(run(controller::processSqlScript, "select * from notes").contains("relation \"notes\" does not exist"));
    }

    @Test
    void executeRunsFirstCommandOnlyAndSkipsComments() throws Exception {
        String out = run(controller::processSqlScript, "-- first\n/* second\n */\nselect 'one' as v\n  /  \nselect 'two' as v\n");
        // The column is 3 wide because of "one", so the header v is padded to match.
        assertTrue(out.startsWith("v   \n=== \none \n"), out);
        assertFalse(out.contains("two"));
    }

    @Test
    void executeReadsRefcursorFunction() throws Exception {
        // A function returning a refcursor prints the rows of that cursor rather than the cursor's
        // name.
        String out = run(controller::processSqlScript, "select get_items()");
        assertTrue(out.startsWith("id name  \n== ===== \n 1 apple \n22 kiwi  \n"), out);
    }

    @Test
    void cancelEndsRunningQuery() throws Exception {
        Thread query = new Thread(() -> controller.processSqlScript("tab", "select pg_sleep(30)"));
        query.start();
        // Cancel is repeated every 200 ms until the query thread ends, since a single cancel may
        // come before the statement reaches the server.
        while (query.isAlive()) {
            Thread.sleep(200);
            controller.cancelExecution("tab");
        }
        assertTrue(Fx.call(result::toString).contains("canceling statement due to user request"));
    }

    @Test
    void showPlan() throws Exception {
        assertTrue(run(controller::processShowPlanScript, "select * from items").contains("Seq Scan on items"));
    }

    @Test
    void templatesForSelectedTable() throws Exception {
        assertEquals("select id, name, price, note, born, stamp, data\n  from items\n", run(controller::printSelectTemplate, "items"));
        assertEquals("insert into items(id, name, price, note, born, stamp, data)\nvalues ({id}, {name}, {price}, {note}, {born}, {stamp}, {data})\n",
                run(controller::printInsertTemplate, "items"));
        // The update template sets every column to a {...} placeholder, keys the where clause on
        // id and ends with a blank line.
        assertEquals("update other.child\n   set id = {...},\n       parent_id = {...}\n where id = {...}\n\n", run(controller::printUpdateTemplate, "other.child"));
        // The copy gets a tmp_ prefix in the same schema, and the insert-select template below
        // reads back from that copy.
        assertEquals("create table other.tmp_parent as\nselect * from other.parent\n", run(controller::printCreateSelectTemplate, "other.parent"));
        assertEquals("insert into other.child\n      (id, parent_id)\nselect id, parent_id\n  from other.tmp_child\n",
                run(controller::printInsertSelectTemplate, "other.child"));
        // Here the selected text is a query, not a table; its result columns give the returns
        // table clause, with PostgreSQL's internal type names such as int4.
        assertEquals("returns table(id int4, name text)\n", run(controller::printReturnsTableTemplate, "select id, name from items"));
        assertEquals("id int4, name text, price numeric, note text, born date, stamp timestamp, data bytea\n", run(controller::printTableFieldsType, "items"));
        assertEquals("table nosuch not found\n", run(controller::printSelectTemplate, "nosuch"));
    }

    @Test
    void selectAndCountFromSelectedTable() throws Exception {
        assertTrue(run(controller::printSelectFromSelected, "items").contains("\n2 rows selected\n"));
        assertTrue(run(controller::printSelectFromSelected100, "items").contains(" 1 apple "));
        String count = run(controller::printCountFromSelected, "items");
        // The count job prints just the one-row table, with no rows selected line.
        assertTrue(count.startsWith("count \n===== \n    2 \n"), count);
        assertFalse(count.contains("rows selected"));
    }

    @Test
    void likeSelectedText() throws Exception {
        assertTrue(run(controller::printShowLikeTables, "chil").contains("BASE TABLE other.child"));
        assertTrue(run(controller::printShowLikeFuncs, "get_ite").contains("FUNCTION     public.get_items()"));
        assertTrue(run(controller::printShowLikeIndexes, "child_par").contains("other.child child_parent_idx"));
    }

    @Test
    void adminLists() throws Exception {
        assertTrue(run(controller::printShowDbVersion, "").contains("PostgreSQL"));
        assertTrue(run(controller::printShowDbList, "").contains(Db.OTHER));
        assertTrue(run(controller::printShowTablespaceList, "").contains("pg_default"));
        assertTrue(run(controller::printShowExtensionList, "").contains("dblink"));
        assertTrue(run(controller::printShowNamespaceList, "").contains("\nother"));
        String sizes = run(controller::printShowTableSize, "other");
        assertTrue(sizes.contains("\nparent ") && sizes.contains("\nchild "), sizes);
        assertTrue(run(controller::printShowTableIndexList, "other.child").contains("child_parent_idx"));
        assertTrue(run(controller::printShowTableLinksOut, "other.child").contains("child_parent_fk"));
        assertTrue(run(controller::printShowTableLinksIn, "other.parent").contains("child_parent_fk"));
        assertTrue(run(controller::printShowTableRefList, Db.NAME + ".other").contains(Db.NAME + ".other child_parent_fk"));
        assertTrue(run(controller::printSlowestQuery, "").startsWith("pid xact_runtime query"));
    }

    @Test
    void compareWithSecondDatabaseThroughDblink() throws Exception {
        assertTrue(run(controller::printCompareStep1Template, "").contains("select dblink_connect('link_name'"));
        run(controller::processSqlScript, "select dblink_connect('link', 'host=" + Db.SERVER.replace(":", " port=")
                + " dbname=" + Db.OTHER + " user=" + Db.USER + " password=" + Db.PASSWORD + "')");
        // Each row is a step's output, a text it must show and one it must not. New means present
        // in this database but absent from the linked one, deleted the reverse: other.parent and
        // the items column stamp exist only here, the table gone and the column legacy only in the
        // second database.
        String[][] steps = {
                {run(controller::printCompareStep2TableNew, "link"), "other        parent", "public       gone "},
                {run(controller::printCompareStep3TableDeleted, "link"), "public       gone ", "other"},
                {run(controller::printCompareStep4TableColumnNew, "link"), "items      stamp", "legacy"},
                {run(controller::printCompareStep5TableColumnDeleted, "link"), "items      legacy", "stamp"},
                {run(controller::printCompareStep6IndexNew, "link"), "child_parent_idx", "gone_pkey"},
                {run(controller::printCompareStep7IndexDeleted, "link"), "gone_pkey", "child_parent_idx"},
                {run(controller::printCompareStep8RefNew, "link"), "child_parent_fk", "gone_child_fk"},
                {run(controller::printCompareStep9RefDeleted, "link"), "gone_child_fk", "child_parent_fk"}};
        for (String[] step : steps)
            assertTrue(step[0].contains(step[1]) && !step[0].contains(step[2]), Arrays.toString(step));
    }
}
