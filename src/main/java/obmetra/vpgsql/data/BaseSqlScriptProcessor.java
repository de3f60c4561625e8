/*
 * Runs SQL text against one JDBC connection and reports results through two listeners, one that
 * appends message lines and one that clears output, both tagged with the caller's key.
 * processScript clears the output and then either asks the subclass to print a template or builds
 * SQL through a subclass hook and passes it to processSqlScript. There the first command is cut
 * off at a lone '/' line, stripped of leading comments and typed by the subclass, and
 * executeCommand routes it to a query, cursor-function or update path. Each path publishes its
 * live Statement under lockObject so cancelExecution can cancel it, and clears it when done.
 */
package obmetra.vpgsql.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import obmetra.vpgsql.form.MessageBox;

public abstract class BaseSqlScriptProcessor implements AutoCloseable {

    Connection connection;

    /**
     * Parsed form of one command: its type, schema and object names, its own text, the rest of the
     * script, and whether timing and row counts are printed.
     */
    class ScriptCommandInfo {
        String commandTypeName = "";
        String schemaName = "";
        String objectTypeName = "";
        String commandText = "";
        String restCommandText = "";
        boolean wrapped = false;
        boolean showProcessTime = true;
        boolean showCount = true;

        ScriptCommandInfo() {
        }

        /**
         * The copy keeps everything but restCommandText, which starts empty.
         */
        ScriptCommandInfo(ScriptCommandInfo other) {
            this.commandTypeName = other.commandTypeName;
            this.schemaName = other.schemaName;
            this.objectTypeName = other.objectTypeName;
            this.commandText = other.commandText;
            this.restCommandText = "";
            this.wrapped = other.wrapped;
            this.showProcessTime = other.showProcessTime;
            this.showCount = other.showCount;
        }

    }

    /**
     * Pair of strings; getCommonNextCommand puts the command in partLeft and the remaining script
     * in partRight.
     */
    protected class TwoString {
        String partLeft;
        String partRight;

        TwoString(String partLeft, String partRight) {
            this.partLeft = partLeft;
            this.partRight = partRight;
        }
    }

    /**
     * The statement now executing, or null; read and written only while holding lockObject.
     */
    private Statement statement = null;
    private final Object lockObject = new Object();

    final String unknownName = "UNKNOWN";

    boolean showCount = true;
    private boolean showProcessTime = true;

    private SqlScriptProcessor.PutMessageListener putMessageListener;

    private SqlScriptProcessor.ClearResultListener clearResultListener;

    /**
     * Any open connection is closed before the new one is made. On failure the driver message is
     * shown in an error dialog and false is returned, leaving connection closed or unchanged.
     */
    boolean connect(String url, String user, String password) {
        try {
            if (!isClosed())
                connection.close();
            connection = DriverManager.getConnection(url, user, password);
            return true;
        } catch (SQLException ex) {
            MessageBox.showError("Connect error \n" + ex.getMessage(), "Error");
            return false;
        }
    }

    /**
     * Nulling the field after closing makes isClosed report true from then on.
     */
    @Override
    public void close() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Reports true when there is no connection; if the driver throws while checking, the error is
     * shown and true is still returned.
     */
    public boolean isClosed() {
        boolean result = true;
        if (connection != null)
            try {
                result = connection.isClosed();
            } catch (SQLException ex) {
                MessageBox.showError(ex.getMessage(), "Error");
            }
        return result;
    }

    // Finds a '/' standing alone on its line, used as the command separator
    private int getSeparatorPosition(String script) {
        // Only spaces count as blanks around the slash; a tab or carriage return next to it means
        // it is not taken as a separator.
        int result = -1;
        int pos = -1;
        int i = 0;
        do {
            pos = script.indexOf('/', pos + 1);
            if (pos < 0)
                break;
            // A slash followed by '*' opens a block comment and is skipped.
            if (script.length() > pos + 1 && '*' == script.charAt(pos + 1))
                continue;
            // Steps back over spaces; the slash counts only if it starts its line after them.
            for (i = pos - 1; i >= 0 && ' ' == script.charAt(i); i--)
                ;
            // Example: in "select 1\n/\nselect 2" the slash is at 9, index 8 is '\n' and index 10
            // is '\n', so 9 is returned.
            if (i < 0 || '\n' == script.charAt(i) || 0 == i) {
                int j = pos + 1;
                if (script.length() > pos + 1) {
                    for (; j < script.length() && ' ' == script.charAt(j); j++)
                        ;
                    // After the slash only spaces may follow before a newline or the end of the
                    // script.
                    if (j >= script.length() || '\n' == script.charAt(j)) {
                        result = pos;
                    }
                } else {
                    result = pos; // EOF
                }
            }
            if (result > 0)
                break;
        } while (true);

        return result;
    }

    /**
     * With no separator found the whole script is one command and the rest is empty; otherwise
     * both halves are trimmed.
     */
    private TwoString getCommonNextCommand(String script) {
        String result = "";
        int pos = getSeparatorPosition(script);
        if (pos > 0) {
            result = script.substring(0, pos).trim();
            script = script.substring(pos + 1).trim();
        } else {
            result = script.trim();
            script = "";
        }

        while ((result.startsWith("--") || result.startsWith("/*")) && result.length() > 0) {
            if (result.startsWith("--")) {
                pos = result.indexOf('\n');
            } else if (result.startsWith("/*")) {
                pos = result.indexOf("*/");
                if (0 < pos)
                    pos++;
            }
            if (pos > 0)
                result = result.substring(pos + 1).trim();
            else
                result = "";
        }

        return new TwoString(result, script);
    }

    public void registerPutMessageListener(SqlScriptProcessor.PutMessageListener putMessageListener) {
        this.putMessageListener = putMessageListener;
    }

    public void registerClearResultListener(SqlScriptProcessor.ClearResultListener clearResultListener) {
        this.clearResultListener = clearResultListener;
    }

    /**
     * A missing listener makes the message silently dropped.
     */
    private void notifyPutMessageListener(Object key, String message) {
        if (putMessageListener != null)
            putMessageListener.onPutMessage(key, message);
    }

    void putResultLine(Object key, String line) {
        notifyPutMessageListener(key, line);
    }

    private void notifyClearResultListener(Object key) {
        if (clearResultListener != null)
            clearResultListener.onClearResult(key);
    }

    private void clearResult(Object key) {
        notifyClearResultListener(key);
    }

    /**
     * Subclass hook that sets the command type, schema and object names on the info; it may return
     * a different instance.
     */
    protected abstract BaseSqlScriptProcessor.ScriptCommandInfo parseAndCheckNextCommandType(Object key, ScriptCommandInfo commandInfo);

    /**
     * A blank script gives an info whose texts are all empty, without calling the subclass hook.
     */
    private ScriptCommandInfo parseNextCommand(Object key, String script) {
        ScriptCommandInfo result = new ScriptCommandInfo();

        if (script.trim().length() == 0)
            return result;

        TwoString ts = getCommonNextCommand(script);
        result.commandText = ts.partLeft;
        result.restCommandText = ts.partRight;

        result = parseAndCheckNextCommandType(key, result);
        return result;
    }

    protected abstract void printQueryResult(Object key, ResultSet rs, boolean showCount) throws SQLException;

    protected abstract String getPlanScript(String script);

    protected abstract void printSelectTemplate(Object key, String script);

    protected abstract void printInsertTemplate(Object key, String script);

    protected abstract void printInsertSelectTemplate(Object key, String script);

    protected abstract void printUpdateTemplate(Object key, String script);

    protected abstract void printCreateSelectTemplate(Object key, String script);

    protected abstract void printPgTableTemplate(Object key, String script);

    protected abstract void printPgTableFieldsType(Object key, String script);

    protected abstract String getSelectFromSelected(String script);

    protected abstract String getSelectFromSelected100(String script);

    protected abstract String getCountFromSelected(String script);

    protected abstract String getShowLikeTables(String script);

    protected abstract String getShowLikeFuncs(String script);

    protected abstract String getShowLikeIndexes(String script);

    protected abstract String getShowDbVersion();

    protected abstract String getShowExtensionList();

    protected abstract String getShowDbList();

    protected abstract String getShowTablespaceList();

    protected abstract String getShowNamespaceList();

    protected abstract String getShowTableIndexList(String script);

    protected abstract String getShowTableRefList(String script);

    protected abstract String getShowTableLinksOut(String script);

    protected abstract String getShowTableLinksIn(String script);

    protected abstract String getShowTableSize(String script);

    protected abstract void printCompareStep1Template(Object key, String script);

    protected abstract String getCompareStep2TableNew(String script);

    protected abstract String getCompareStep3TableDeleted(String script);

    protected abstract String getCompareStep4TableColumnNew(String script);

    protected abstract String getCompareStep5TableColumnDeleted(String script);

    protected abstract String getCompareStep6IndexNew(String script);

    protected abstract String getCompareStep7IndexDeleted(String script);

    protected abstract String getCompareStep8RefNew(String script);

    protected abstract String getCompareStep9RefDeleted(String script);

    protected abstract String getShowSlowestQuery();

    /**
     * Clears the output, then reports query time (until the result set is open) and output time
     * (printing rows) separately, e.g. "query 12 msec, output 3 msec". SQL errors become a message
     * line.
     */
    private void executeQuery(Object key, ScriptCommandInfo c) {

        clearResult(key);

        long startTime = System.currentTimeMillis();
        try {
            try (Statement statement = connection.createStatement()) {

                synchronized (lockObject) {
                    this.statement = statement;
                }
                // The statement is published before executing so a cancel during the query reaches
                // it; finally withdraws it even when the query throws.
                try (ResultSet resultSet = statement.executeQuery(c.commandText)) {
                    long startOutputTime = System.currentTimeMillis();
                    printQueryResult(key, resultSet, c.showCount);
                    if (showProcessTime && c.showProcessTime)
                        putResultLine(key, "query " + (startOutputTime - startTime) + " msec, output "
                                + (System.currentTimeMillis() - startOutputTime) + " msec ");
                } finally {
                    synchronized (lockObject) {
                        this.statement = null;
                    }
                }
            }
        } catch (SQLException ex) {
            notifyPutMessageListener(key, ex.getMessage());
        }
    }

    /**
     * Each row's first column is read as a result set and printed in turn. Autocommit is off while
     * doing so because the PostgreSQL driver only returns cursor results inside a transaction.
     */
    private void executeQueryPgFn(Object key, ScriptCommandInfo c) {

        clearResult(key);

        long startTime = System.currentTimeMillis();
        try {
            try (Statement statement = connection.createStatement()) {

                synchronized (lockObject) {
                    this.statement = statement;
                }
                connection.setAutoCommit(false);
                try {
                    try (ResultSet resultSet = statement.executeQuery(c.commandText)) {
                        synchronized (lockObject) {
                            this.statement = statement;
                        }
                        long startOutputTime = System.currentTimeMillis();
                        while (resultSet.next()) {
                            ResultSet rcursor = (ResultSet) resultSet.getObject(1);
                            printQueryResult(key, rcursor, c.showCount);
                        }
                        if (showProcessTime && c.showProcessTime)
                            putResultLine(key, "query " + (startOutputTime - startTime) + " msec, output "
                                    + (System.currentTimeMillis() - startOutputTime) + " msec ");
                        // Committed only after every cursor was printed; on an error the message
                        // is shown and the transaction rolled back.
                        connection.commit();
                    }
                } catch (SQLException ex) {
                    notifyPutMessageListener(key, ex.getMessage());
                    connection.rollback();
                } finally {
                    synchronized (lockObject) {
                        this.statement = null;
                    }
                }
                // Autocommit is restored after either outcome so later commands run in autocommit
                // mode again.
                connection.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            notifyPutMessageListener(key, ex.getMessage());
        }
    }

    /**
     * The row count from executeUpdate goes into the message for INSERT, UPDATE and DELETE; the
     * other types report only the object type or a fixed text.
     */
    private void executeNonQuery(Object key, ScriptCommandInfo c) {

        clearResult(key);
        long startTime = System.currentTimeMillis();
        try {
            try (Statement statement = connection.createStatement()) {

                synchronized (lockObject) {
                    this.statement = statement;
                }
                int rows = statement.executeUpdate(c.commandText);
                switch (c.commandTypeName) {
                    case "INSERT":
                        notifyPutMessageListener(key, rows + " rows inserted");
                        break;
                    case "UPDATE":
                        notifyPutMessageListener(key, rows + " rows updated");
                        break;
                    case "DELETE":
                        notifyPutMessageListener(key, rows + " rows deleted");
                        break;
                    case "CREATE":
                    case "CREATE OR REPLACE":
                        notifyPutMessageListener(key, c.objectTypeName.toLowerCase() + " is created");
                        break;
                    case "ALTER":
                        notifyPutMessageListener(key, c.objectTypeName.toLowerCase() + " is altered");
                        break;
                    case "DROP":
                        notifyPutMessageListener(key, c.objectTypeName.toLowerCase() + " is droped");
                        break;
                    case "TRUNCATE":
                        notifyPutMessageListener(key, "table truncated");
                        break;
                    case "GRANT":
                        notifyPutMessageListener(key, "grant succeeded");
                        break;
                    case "REVOKE":
                        notifyPutMessageListener(key, "revoke succeeded");
                        break;
                    case "DO":
                        notifyPutMessageListener(key, "anonymous block executed");
                        break;
                    default:
                        notifyPutMessageListener(key, "The command completed successfully");
                        break;
                }
                // Only a single elapsed time is printed here, since there is no output phase.
                if (showProcessTime && c.showProcessTime)
                    putResultLine(key, "query " + (System.currentTimeMillis() - startTime) + " msec ");

            }
        } catch (SQLException ex) {
            notifyPutMessageListener(key, ex.getMessage());
        } finally {
            // The statement is withdrawn in finally so a later cancel never targets a finished
            // command.
            synchronized (lockObject) {
                this.statement = null;
            }
        }
    }

    private void executeCommand(Object key, ScriptCommandInfo c) {
        // A WITH command is run as a query only when its text contains "SELECT " in upper case
        // with a trailing space; otherwise it goes to executeNonQuery.
        if (c.commandTypeName.equals("SELECT") || (c.commandTypeName.equals("WITH") && c.commandText.contains("SELECT "))) {
            executeQuery(key, c);
        } else if (c.commandTypeName.equals("EXPLAIN")) {
            executeQuery(key, c);
        } else if (c.commandTypeName.equals("SELECT FUNC WITH TRANSACTION")) {
            executeQueryPgFn(key, c);
        } else if (c.commandTypeName.equals("SHOW ERROR")) {
            // nothing is executed for SHOW ERROR
        } else {
            executeNonQuery(key, c);
        }
    }

    /**
     * The caller's flags replace whatever the parse set for showProcessTime and showCount.
     */
    private void processSqlScript(Object key, String script, boolean showProcessTime, boolean showCount) {
        ScriptCommandInfo c = parseNextCommand(key, script);
        c.showProcessTime = showProcessTime;
        c.showCount = showCount;
        executeCommand(key, c);
    }

    public void processScript(Object key, String script, SqlScriptProcessor.SqlScriptType type) {

        // An empty script returns before the output is cleared.
        if (script.length() <= 0)
            return;

        clearResult(key);

        // Template types print text straight from the subclass. SqlScript and the
        // select-from-selected and like searches show timing and counts, CountFromSelected shows
        // timing only, and the catalogue, compare and plan queries show neither.
        switch (type) {
            case SqlScript:
                processSqlScript(key, script, true, true);
                break;
            case ShowPlan:
                processSqlScript(key, getPlanScript(script), false, false);
                break;
            case SelectTemplate:
                printSelectTemplate(key, script);
                break;
            case InsertTemplate:
                printInsertTemplate(key, script);
                break;
            case InsertSelectTemplate:
                printInsertSelectTemplate(key, script);
                break;
            case UpdateTemplate:
                printUpdateTemplate(key, script);
                break;
            case CreateSelectTemplate:
                printCreateSelectTemplate(key, script);
                break;
            case PgReturnsTableTemplate:
                printPgTableTemplate(key, script);
                break;
            case PgTableFieldsType:
                printPgTableFieldsType(key, script);
                break;
            case SelectFromSelected:
                processSqlScript(key, getSelectFromSelected(script), true, true);
                break;
            case SelectFromSelected100:
                processSqlScript(key, getSelectFromSelected100(script), true, true);
                break;
            case CountFromSelected:
                processSqlScript(key, getCountFromSelected(script), true, false);
                break;
            case ShowLikeTables:
                processSqlScript(key, getShowLikeTables(script), true, true);
                break;
            case ShowLikeFuncs:
                processSqlScript(key, getShowLikeFuncs(script), true, true);
                break;
            case ShowLikeIndexes:
                processSqlScript(key, getShowLikeIndexes(script), true, true);
                break;
            case ShowDbVersion:
                processSqlScript(key, getShowDbVersion(), false, false);
                break;
            case ShowExtensionList:
                processSqlScript(key, getShowExtensionList(), false, false);
                break;
            case ShowDbList:
                processSqlScript(key, getShowDbList(), false, false);
                break;
            case ShowTablespaceList:
                processSqlScript(key, getShowTablespaceList(), false, false);
                break;
            case ShowNamespaceList:
                processSqlScript(key, getShowNamespaceList(), false, false);
                break;
            case ShowTableIndexList:
                processSqlScript(key, getShowTableIndexList(script), false, false);
                break;
            case ShowTableRefList:
                processSqlScript(key, getShowTableRefList(script), false, false);
                break;
            case ShowTableLinksOut:
                processSqlScript(key, getShowTableLinksOut(script), false, false);
                break;
            case ShowTableLinksIn:
                processSqlScript(key, getShowTableLinksIn(script), false, false);
                break;
            case ShowTableSize:
                processSqlScript(key, getShowTableSize(script), false, false);
                break;
            case CompareStep1Template:
                printCompareStep1Template(key, script);
                break;
            case CompareStep2TableNew:
                processSqlScript(key, getCompareStep2TableNew(script), false, false);
                break;
            case CompareStep3TableDeleted:
                processSqlScript(key, getCompareStep3TableDeleted(script), false, false);
                break;
            case CompareStep4TableColumnNew:
                processSqlScript(key, getCompareStep4TableColumnNew(script), false, false);
                break;
            case CompareStep5TableColumnDeleted:
                processSqlScript(key, getCompareStep5TableColumnDeleted(script), false, false);
                break;
            case CompareStep6IndexNew:
                processSqlScript(key, getCompareStep6IndexNew(script), false, false);
                break;
            case CompareStep7IndexDeleted:
                processSqlScript(key, getCompareStep7IndexDeleted(script), false, false);
                break;
            case CompareStep8RefNew:
                processSqlScript(key, getCompareStep8RefNew(script), false, false);
                break;
            case CompareStep9RefDeleted:
                processSqlScript(key, getCompareStep9RefDeleted(script), false, false);
                break;
            case SlowestQuery:
                processSqlScript(key, getShowSlowestQuery(), false, false);
                break;
        }
    }

    /**
     * Safe to call when nothing runs: with no published statement it does nothing. Setting
     * statement to null makes a second call a no-op, and a driver error on cancel is reported
     * under the key.
     */
    public void cancelExecution(Object key) {
        synchronized (lockObject) {
            if (statement != null) {
                try {
                    statement.cancel();
                } catch (SQLException ex) {
                    notifyPutMessageListener(key, ex.getMessage());
                }
                statement = null;
            }
        }
    }
}
