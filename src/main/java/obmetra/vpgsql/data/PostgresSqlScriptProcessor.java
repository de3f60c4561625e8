/*
 * Adapts the generic script processor to PostgreSQL. It loads the JDBC driver and builds the
 * server URL for the inherited connect, then classifies each script command by its leading words.
 * A SELECT that calls a function returning refcursor is recognised through
 * information_schema.routines. Query results are turned into fixed-width text columns in two
 * passes: every row is first read into memory to learn column widths, then the header and rows are
 * printed. The other methods build SELECT, INSERT, UPDATE and CREATE templates from catalog column
 * lists, and return SQL text for catalog listings and a dblink schema comparison. All output goes
 * through putResultLine under the caller's key.
 */
package obmetra.vpgsql.data;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import obmetra.vpgsql.form.MessageBox;

/**
 * Methods that query the catalog use the inherited connection, so connect must have succeeded
 * before they are called. The three date formatters are instance fields, and each processor keeps
 * its own.
 */
public class PostgresSqlScriptProcessor extends BaseSqlScriptProcessor implements SqlScriptProcessor
{
    /**
     * Used only when printing timestamp and timestamptz columns, so those values show as
     * day.month.year with 24-hour time instead of the driver's text form.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Row-count threshold for interrupt checks and output flushing. The counter starts at 0 and is
     * tested with '>' before it is incremented, so the first check comes on row 1002 and each
     * later one 1001 rows after that.
     */
    private final int maxBufferRecCount = 1000;

    @Override
    public boolean connect(String server, String db, String user, String password)
    {   // for postgresql

      // load driver
        try
        {
            // Loading the class makes the driver known to DriverManager before the base connect
            // opens the URL. If the driver jar is absent, an error box is shown and false is
            // returned without any connection attempt.
            Class.forName("org.postgresql.Driver");
        }
        catch ( ClassNotFoundException e )
        {
            MessageBox.showError( "Can't load postgres driver \n" + e.getMessage(), "Error");
            return false;
        }

      // connect to server
        return super.connect("jdbc:postgresql://" + server + "/" + db, user, password);
    }

    /**
     * Trims and uppercases the words taken from the command. The text is returned unchanged if it
     * is in the accepted list; otherwise it becomes unknownName. For example, "create or replace"
     * comes back as "CREATE OR REPLACE".
     */
    private String checkCommandType(String inputCommandType) // for postgresql
    {
        String commandType = inputCommandType.trim().toUpperCase();
        // Text that is empty after trimming skips the switch, so an empty string is returned
        // rather than unknownName.
        if (commandType.length() > 0)
            switch (commandType)
            {
                case "ALTER":
                case "COMMIT":
                case "CREATE":
                case "CREATE OR REPLACE":
                case "DELETE":
                case "DROP":
                case "EXPLAIN":
                case "GRANT":
                case "INSERT":
                case "REVOKE":
                case "ROLLBACK":
                case "SAVEPOINT":
                case "SELECT":
                case "TRUNCATE":
                case "UPDATE":
                case "WITH":
                case "EXIT":
                case "EXEC":
                // "SELECT FUNC WITH TRANSACTION" is never read from script text;
                // parseAndCheckNextCommandType sets it. It must be listed here, or the check would
                // turn it into unknownName.
                case "SELECT FUNC WITH TRANSACTION":
                case "SELECT FUNC":
                    break;

                default:
                    commandType = unknownName;
            }

        return commandType;
    }

    /**
     * Same normalisation as checkCommandType, applied to the word after the command: trimmed,
     * uppercased, kept if listed, otherwise unknownName. Empty text stays empty.
     */
    private String checkObjectType(String inputObjectType)  // for postgresql
    {
        String objectType = inputObjectType.trim().toUpperCase();
        if (objectType.length() > 0)
            switch (objectType)
            {
                case "AGGREGATE":
                case "CAST":
                case "COLLATION":
                case "CONVERSION":
                case "CLASTER":
                case "DATABASE":
                case "DOMAIN":
                case "EXTENSION":
                case "FUNCTION":
                case "GROUP":
                case "INDEX":
                case "LANGUAGE":
                case "OPERATOR":
                case "ROLE":
                case "RULE":
                case "SCHEMA":
                case "SEQUENCE":
                case "SERVER":
                case "TABLE":
                case "TABLESPACE":
                case "TRIGGER":
                case "TYPE":
                case "USER":
                case "VIEW":
                    break;

                default:
                    objectType = unknownName;
            }

        return objectType;
    }

    /**
     * Splits the name with getObjectSchema and getObjectName, so "rep.Get_Data" looks up schema
     * "rep" and routine "get_data", and a bare name is looked up in "public". On an SQL error the
     * message is printed under key and false is returned.
     */
    private boolean isFuncWithRefcursor(Object key, String script) // special case for PostgreSQL
    {   // SELECT get_subs_levels_get_available_data('{pn.pn_id}', 'username');
        boolean result = false;

        String sql = "  select data_type from information_schema.routines where routine_schema = '" + getObjectSchema(script) + "'   and routine_name = '" + getObjectName(script) + "'";

        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql))
        {
            // An overloaded function yields several rows, and only the last row's data_type
            // decides the result. When no row is found the result stays false.
            while (resultSet.next())
                result = resultSet.getString(1).equals("refcursor");
        }
        catch ( SQLException e)
        {
            putResultLine(key,e.getMessage());
        }

        return result;
    }

    @Override
    protected ScriptCommandInfo parseAndCheckNextCommandType(Object key, ScriptCommandInfo info)
    {   // return info with new commandType
      // SELECT ... FROM PUBLIC.table_1 (AS ALIAS)  ; SELECT func_1(), func_2('PAR_1', 'PAR_2');
        ScriptCommandInfo result = new ScriptCommandInfo(info);
        // Splits on runs of whitespace into at most 7 tokens, and the seventh holds the rest of
        // the text. For example, "SELECT  f(1) FROM t" gives [SELECT, f(1), FROM, t].
        String[] token = info.commandText.trim().split("\\s+", 7);

        String commandType = unknownName;
        String objectType = unknownName;
        int index = 0;

        // The first token is the command, and index then points at the token that follows it.
        if (token.length > index)
            commandType = token[ index++];

        // Needs "OR" plus at least one more token. The three words are then joined: "CREATE OR
        // REPLACE FUNCTION f" gives command "CREATE OR REPLACE" and leaves index at 3, so
        // "FUNCTION" becomes the object type. The original letter case is kept here because
        // checkCommandType uppercases later.
        if ((token.length > index + 1) && token[index].trim().toUpperCase().equals("OR"))
        {   // "CREATE OR REPLACE ..."
            commandType = commandType + " " + token[ index++];
            commandType = commandType + " " + token[ index++];
        }

        // Uppercased so that "select" and "Select" also take the function check.
        if (commandType.toUpperCase().equals("SELECT"))
        {   // possible it is select from function and we should execute it with transaction
            // fb holds the position of '(' in the token after SELECT, or -1 if there is none. A
            // value of 0 means the parenthesis opens the following token. "SELECT get_x('a')"
            // gives fb 5 and looks up "get_x". "SELECT get_x ('a')" gives fb 0 and looks up the
            // whole token "get_x". "SELECT * FROM t" keeps fb at -1, and no lookup is made.
            int fb = -1;
            if (token.length > index)
                fb = token[index].indexOf('(');           // SELECT func();
            if ((fb < 0) && (token.length > index + 1))
                if (token[index + 1].trim().charAt(0) == '(')
                   fb = 0;                                // SELECT func ('PAR_1')

            // Any SELECT whose first expression contains '(' therefore runs a catalog query before
            // it is classified. This includes calls to built-ins such as count(...).
            if ( ((fb > 0) && isFuncWithRefcursor(key, token[index].substring(0, fb))) ||
                 ((fb == 0) && isFuncWithRefcursor(key, token[index])) )
            {
                // Only these values pass both checkers for this case. Any other SELECT keeps
                // object type unknownName.
                commandType = "SELECT FUNC WITH TRANSACTION";
                objectType = "FUNCTION";
            }
        }
        else
            if (token.length > index)
            {
                // For "CREATE UNIQUE INDEX ..." the word after the command is UNIQUE, which is not
                // an object type, so fixed positions 1 and 2 are tested. Otherwise the token at
                // index is used: "DROP TABLE t" gives TABLE, and "CREATE OR REPLACE VIEW v" gives
                // VIEW.
                if ((token.length > 2) && (token[1].toUpperCase().equals("UNIQUE")) && (token[2].toUpperCase().equals("INDEX")))
                    objectType = "INDEX"; // UNIQUE
                else
                    objectType = token[index];
            }

        // The copy made from info changes only these two names. Anything outside the accepted
        // lists arrives as unknownName.
        result.commandTypeName = checkCommandType(commandType);
        result.objectTypeName = checkObjectType(objectType);
        return result;
    }

    /**
     * Sets flags by the type name the driver reports for each column. Temporal and numeric types
     * are marked right-aligned. bytea, xml, json and bson are marked BLOB and later print as
     * asterisks. The flag arrays are 0-based while JDBC columns are 1-based, hence the i + 1.
     */
    private void getColumnAlignment(ResultSetMetaData meta, boolean[] fieldsToRight, boolean[] fieldsBLOB) throws SQLException // for postgresql
    {   // announce columns alignment to right for numeric columns

        for (int i = 0; i < meta.getColumnCount(); i++)    // 1 .. N
        {
            int columnNum = i + 1;

            // There is no default branch, so any other type leaves both flags false and prints
            // left-aligned as text.
            switch (meta.getColumnTypeName(columnNum))
            {   // numeric type must be aligned to right
                case "timestamp":
                case "timestamptz":
                case "date":
                case "time":

                case "smallint":
                case "integer":
                case "bigint":
                case "int2":
                case "int4":
                case "int8":

                case "decimal":
                case "numeric":
                case "real":
                case "double precision":
                case "float4":
                case "float8":

                case "smallserial":
                case "serial":
                case "bigserial":
                case "money":
                    fieldsToRight[i] = true;
                    break;

                case "bytea":
                case "xml":
                case "json":
                case "bson":
                    fieldsBLOB[i] = true;
                    break;
            }
        }
    }

    /**
     * Reads every remaining row into queryResult as strings and widens fieldsWidth to the longest
     * value in each column. fieldsWidth must start at zero, as the caller's new array does.
     * Returns the row count, or -1 if the thread was interrupted at a check, in which case
     * queryResult holds only part of the rows.
     */
    private int getColumnWidth(ResultSetMetaData meta, ResultSet resultSet, boolean[] fieldsBLOB, int[] fieldsWidth, List<String[]> queryResult) throws SQLException
    {   // announce field's width for values and store resultSet in queryResult
        int fieldCount = fieldsBLOB.length;
        int recCount = 0;
        int bufferRecNum = 0;

        while ( resultSet.next())
        {
            String[] row = new String[fieldCount];

            for (int i = 0; i < fieldCount; i++)
            {
                // BLOB columns are not read at all. A single "*" is stored, giving width 1, and
                // printing later widens it to the column width.
                if (fieldsBLOB[i])
                    row[i] = "*";
                else
                {
                    // getString has to come before wasNull, which reports on the last value read.
                    // SQL NULL is stored as the text "null", and its 4 characters count toward the
                    // width.
                    row[i] = resultSet.getString(i+1);

                    if (resultSet.wasNull())
                        row[i] = "null";
                    else
                        switch ( meta.getColumnTypeName(i+1) )
                        {
                            case "timestamp":
                            case "timestamptz":
                                row[i] = dateTimeFormat.format(resultSet.getTimestamp(i+1));
                                break;

                            case "date":
                                row[i] = dateFormat.format(resultSet.getDate(i+1));
                                break;

                            case "time":
                                row[i] = timeFormat.format(resultSet.getTime(i+1));
                                break;
                        }
                }

                // Width is the maximum length seen so far. A column with values "7", "1234" and
                // "null" ends at width 4 before the header is considered.
                if ( row[i].length() > fieldsWidth[i] )
                    fieldsWidth[i] = row[i].length();
            }

            queryResult.add(row);

            // Interrupt check. Returning -1 makes printQueryResult print a cancel message instead
            // of any rows.
            if (bufferRecNum > maxBufferRecCount)
            {
                bufferRecNum = 0;
                if (Thread.currentThread().isInterrupted())
                    return -1;
            }

            bufferRecNum++;
            recCount++;
        }

        return recCount;
    }

    @Override
    protected void printQueryResult(Object key, ResultSet resultSet, boolean showCount) throws SQLException // for postgresql
    {
        // All three arrays are indexed 0 .. fieldCount - 1 and filled by the two helpers before
        // anything is printed. Every row must be read first because a column's width depends on
        // its longest value.
        ResultSetMetaData meta = resultSet.getMetaData();
        int fieldCount = meta.getColumnCount();
        int[] fieldsWidth = new int[fieldCount];  // 0 .. N - 1
        boolean[] fieldsToRight = new boolean[fieldCount];
        boolean[] fieldsBLOB = new boolean[fieldCount];
        List<String[]> queryResult = new ArrayList<>();

        getColumnAlignment(meta, fieldsToRight, fieldsBLOB);

        int recCount = getColumnWidth(meta, resultSet, fieldsBLOB, fieldsWidth, queryResult);
        // A cancelled first pass prints only the cancel message, with no header.
        if (recCount < 0)
        {
            putResultLine(key, "query execution canceled");
            return;
        }

        StringBuilder header1 = new StringBuilder("");
        StringBuilder header2 = new StringBuilder("");

        for (int i = 0; i < fieldCount; i++)
        {
            int columnNum = i + 1;

            // The header can widen the column. For example, column "quantity" with values up to 3
            // characters ends at width 8.
            if (meta.getColumnName(columnNum).length() > fieldsWidth[i])
                fieldsWidth[i] = meta.getColumnName( columnNum).length();

            // Right-aligned columns are left-padded so that numbers line up at their last digit.
            // Each column is followed by one space as a separator.
            if (fieldsToRight[i])
                header1.append( StringUtils.leftPad(meta.getColumnName(columnNum), fieldsWidth[i]));
            else
                header1.append( StringUtils.rightPad(meta.getColumnName(columnNum),fieldsWidth[i]));
            header1.append(' ');

            // The underline uses '=' repeated to the same width, so it sits exactly under each
            // header.
            header2.append( StringUtils.repeat('=', fieldsWidth[i])).append(' ');
        }

        putResultLine(key, header1.toString());
        putResultLine(key, header2.toString());

        int bufferRecNum = 0;

        // Rows are collected in buffer and sent as one multi-line string per chunk, instead of one
        // putResultLine call per row.
        StringBuilder buffer = new StringBuilder("");
        StringBuilder line = new StringBuilder("");

        for (String[] row: queryResult)
        {
            line.setLength(0);

            for (int i = 0; i < fieldCount; i++)
            {
                String fieldValue;

                // The "*" stored for BLOB columns is replaced here by asterisks filling the whole
                // width.
                if (fieldsBLOB[i])
                    fieldValue = StringUtils.repeat('*', fieldsWidth[i]);
                else
                    if (fieldsToRight[i])
                        fieldValue = StringUtils.leftPad( row[i], fieldsWidth[i]);
                    else
                        fieldValue = StringUtils.rightPad( row[i], fieldsWidth[i]);

                line.append(fieldValue).append(" ");
            }

            buffer.append(line).append("\n");

            // Same threshold as the first pass. The buffer is sent before the interrupt check so
            // that rows already formatted are shown before the cancel message.
            if (bufferRecNum > maxBufferRecCount)
            {
                bufferRecNum = 0;
                putResultLine(key, buffer.toString());
                buffer.setLength(0);
                if (Thread.currentThread().isInterrupted())
                {
                    putResultLine(key,  "query execution canceled");
                    return;
                }
            }

            bufferRecNum++;
        }

        // Sends whatever is left after the last full chunk. For 2500 rows the last chunk holds the
        // final 497.
        if (buffer.length() > 0)
            putResultLine(key, buffer.toString());

        // The row count is printed only when both the inherited showCount setting and the caller's
        // argument are true.
        if (this.showCount && showCount)
            putResultLine(key, recCount + " rows selected");
    }


  // ------------------ operator manipulation ------------------

    @Override
    protected String getPlanScript(String script)
    {
        // For example, "select 1" becomes "EXPLAIN select 1".
        return "EXPLAIN " + script;
    }

    /**
     * Returns the lowercased text after the first dot, or the whole text if there is none.
     * "Sales.Orders" gives "orders". A dot at position 0 does not count as a separator, so ".t" is
     * returned whole.
     */
    private String getObjectName(String script) // db..table or schema.table or table
    {
        int pos = script.indexOf('.');

        if (pos > 0)
            return script.substring(pos + 1).toLowerCase();
        else
            return script.toLowerCase();
    }

    /**
     * Returns the lowercased text before the first dot, or "public" when there is no schema part.
     * Lowercasing matches how PostgreSQL stores unquoted identifiers in the catalog.
     */
    private String getObjectSchema(String script) // db..table or schema.table or table
    {
        int pos = script.indexOf('.');

        if (pos > 0)
            return script.substring(0, pos).toLowerCase();
        else
            return "public";
    }

    /**
     * Leaves out the default schema. ("public", "t") gives "t", and ("rep", "t") gives "rep.t".
     */
    private String getObjectFullName(String schemaName, String tableName) // tableName with schemaName
    {
        return (schemaName.equals("public") ? "" : schemaName + ".") + tableName;
    }

    @Override
    protected void printSelectTemplate(Object key, String script)
    {
        String schemaName = getObjectSchema(script);
        String tableName = getObjectName(script);
        String fullTableName = getObjectFullName(schemaName, tableName);

        // Columns come in ordinal order, so the template lists them as they are defined in the
        // table.
        String sql = "  select column_name from information_schema.columns where table_name = '" + tableName + "'  and table_schema = '" + schemaName + "' order by ordinal_position";
        String fieldsList = "";

        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql))
        {
            while (resultSet.next())
                fieldsList += resultSet.getString(1) + ", ";
        }
        catch ( SQLException e)
        {
            putResultLine(key,e.getMessage());
        }

        // An SQL error leaves the list empty, so its message is followed by the "not found" line.
        if (fieldsList.length() <= 0)
            putResultLine(key, "table " + fullTableName + " not found");
        else
            putResultLine(key, "select " + fieldsList.substring(0, fieldsList.length() - 2) + "\n  from " + fullTableName);
    }

    /**
     * Builds the column list and a matching list of {column} placeholders in ordinal order. Table
     * "rep.t" with columns a and b gives "insert into rep.t(a, b)\nvalues ({a}, {b})". With
     * insertSelect the rows come instead from tmp_<table> in the same schema.
     */
    protected void printInsertTemplate(Object key, String script, boolean insertSelect)
    {
        String schemaName = getObjectSchema(script);
        String tableName = getObjectName(script);
        String fullTableName = getObjectFullName(schemaName, tableName);

        String sql = "  select column_name from information_schema.columns where table_name = '" + tableName + "'  and table_schema = '" + schemaName + "' order by ordinal_position";
        String fieldsList = "";
        String fieldsListValues = "";

        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql))
        {
            while (resultSet.next())
            {
                fieldsList += resultSet.getString(1) + ", ";
                fieldsListValues += "{" + resultSet.getString(1) + "}, ";
            }
        }
        catch ( SQLException e)
        {
            putResultLine(key,e.getMessage());
        }

        if (fieldsList.length() <= 0)
            putResultLine(key, "table " + fullTableName + " not found");
        else
        {
            fieldsList = fieldsList.substring(0, fieldsList.length() - 2);
            fieldsListValues = fieldsListValues.substring(0, fieldsListValues.length() - 2);
            // The source name built here equals getObjectFullName(schemaName, "tmp_" + tableName),
            // which is the table printCreateSelectTemplate creates.
            if (insertSelect)
                putResultLine(key, "insert into " + fullTableName + "\n      (" + fieldsList + ")\nselect " + fieldsList +
                                          "\n  from " + (schemaName.equals("public") ? "" : schemaName + ".") + "tmp_" + tableName);
        else
            putResultLine(key, "insert into " + fullTableName + "(" + fieldsList + ")\nvalues (" + fieldsListValues + ")");
        }
    }

    @Override
    protected void printInsertTemplate(Object key, String script)
    {
        // Plain form: a single VALUES row of placeholders.
        printInsertTemplate(key, script, false);
    }

    @Override
    protected void printInsertSelectTemplate(Object key, String script)
    {
        // Copy form: copies every column from the tmp_ table.
        printInsertTemplate(key, script, true);
    }

    /**
     * Prints an UPDATE that sets every column to a {...} placeholder and uses the primary-key
     * columns as the WHERE clause. Unlike the SELECT and INSERT templates, an SQL error in either
     * lookup prints the message and stops.
     */
    @Override
    protected void printUpdateTemplate(Object key, String script)
    {
        String schemaName = getObjectSchema(script);
        String tableName = getObjectName(script);
        String fullTableName = getObjectFullName(schemaName, tableName);

        String sql = "  select column_name from information_schema.columns where table_name = '" + tableName + "'  and table_schema = '" + schemaName + "' order by ordinal_position";
        String fieldsList = "";

        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql))
        {
            while (resultSet.next())
                fieldsList += "       " + resultSet.getString(1) + " = {...},\n";
        }
        catch (SQLException e)
        {
            putResultLine(key, e.getMessage());
            return;
        }

        if (fieldsList.length() <= 0)
            putResultLine(key, "table " + fullTableName + " not found");
        else
        {
            fieldsList = fieldsList.substring(7, fieldsList.length() - 2);

            // Primary-key columns are found by joining table constraints to their column usage on
            // constraint name.
            sql =   "  select column_name from information_schema.table_constraints t," +
                    "      information_schema.constraint_column_usage c where t.constraint_name = c.constraint_name  and t.constraint_type = 'PRIMARY KEY'  and t.table_name = '" +
                    tableName + "'  and t.table_schema = '" + schemaName + "'";
            String fieldsPK = "";

            try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql))
            {
                while (resultSet.next())
                    fieldsPK += "and " + resultSet.getString(1) + " = {...}\n";
            }
            catch (SQLException e)
            {
                putResultLine(key, e.getMessage());
                return;
            }

            if (fieldsPK.length() > 0)
                fieldsPK = " where " + fieldsPK.substring(4);

            putResultLine(key, "update " + fullTableName + "\n   set " + fieldsList + "\n" + fieldsPK);
        }
    }

    @Override
    protected void printCreateSelectTemplate(Object key, String script)
    {
        String schemaName = getObjectSchema(script);
        String tableName = getObjectName(script);
        String fullTableName = getObjectFullName(schemaName, tableName);
        // No database access happens here. "rep.t" prints "create table rep.tmp_t as\nselect *
        // from rep.t". This is the tmp_ name the insert-select template reads from.
        String fullTmpTableName = getObjectFullName(schemaName, "tmp_" + tableName);

        putResultLine(key, "create table " + fullTmpTableName + " as\nselect * from " + fullTableName);
    }

    @Override
    protected void printPgTableTemplate(Object key, String script)
    {
        // Adds a condition that is always false, so the query returns no rows but still exposes
        // column metadata. A query already containing "where " gets " and 1 = 2" appended, so
        // "select a from t" becomes "select a from t where 1 = 2".
        String sql = script.toLowerCase().contains("where ") ? script + " and 1 = 2" : script + " where 1 = 2";

        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql))
        {
            String fieldsList = "returns table(";

            ResultSetMetaData meta = resultSet.getMetaData();
            for (int i = 0; i < meta.getColumnCount(); i++)    // 1 .. N
            {
                int columnNum = i + 1;
                // Type names are the driver's, such as int4 or varchar. The output has the form
                // "returns table(a int4, b varchar)".
                fieldsList += meta.getColumnName( columnNum) + ' ' + meta.getColumnTypeName( columnNum) + ", ";
            }

            fieldsList = fieldsList.substring(0, fieldsList.length() - 2) + ")";
            putResultLine(key, fieldsList);
        }
        catch ( SQLException e)
        {
            putResultLine(key, e.getMessage());
        }
    }

    @Override
    protected void printPgTableFieldsType(Object key, String script)
    {
        // Here the script is a table name rather than a query. The false WHERE clause again
        // fetches metadata only, and the result is printed as a bare "col type, col type" list.
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery( "select * from " + script + " where 1 = 2"))
        {
            String fieldsList = "";

            ResultSetMetaData meta = resultSet.getMetaData();
            for (int i = 0; i < meta.getColumnCount(); i++)    // 1 .. N
            {
                int columnNum = i + 1;
                fieldsList += meta.getColumnName( columnNum) + ' ' + meta.getColumnTypeName( columnNum) + ", ";
            }

            fieldsList = fieldsList.substring(0, fieldsList.length() - 2);
            putResultLine(key, fieldsList);
        }
        catch ( SQLException e)
        {
            putResultLine(key, e.getMessage());
        }
    }

    @Override
    protected String getSelectFromSelected(String script)
    {
        return "select * from " + script;
    }

    @Override
    protected String getSelectFromSelected100(String script)
    {
        // Same as getSelectFromSelected, capped at 100 rows.
        return "select * from " + script + " limit 100";
    }

    @Override
    protected String getCountFromSelected(String script)
    {
        return "select count(*) from " + script;
    }

  // ------------------ statistic ------------------

    @Override
    protected String getShowLikeTables(String script)
    {
        // Case-insensitive substring match, with upper() on both sides and % added around the
        // text. The text is inserted as it is, so any % or _ it contains also acts as a wildcard.
        return "select table_type, table_schema || '.' || table_name as table_name" +
                "       from information_schema.tables " +
                "     where upper(table_name) like " +
                "upper('%" + script + "%') " +
                "     order by table_type, table_schema, table_name";
    }

    @Override
    protected String getShowLikeFuncs(String script)
    {
        // Each routine name is followed by its IN parameter types in order, such as
        // "rep.f(integer,text)". The coalesce gives "()" when a routine has no IN parameters,
        // because string_agg over no rows yields NULL. System schemas are left out.
        return "select r.routine_type, r.routine_schema || '.' || r.routine_name || " +
                "           coalesce((select '(' || string_agg(q.data_type, ',') || ')' " +
                "                       from (select p.data_type from information_schema.parameters p " +
                "                              where p.specific_schema = r.specific_schema " +
                "                                and p.specific_name = r.specific_name " +
                "                                and p.parameter_mode = 'IN' " +
                "                              order by p.ordinal_position " +
                "                            ) q " +
                "                    ), '()')  as routine_name " +
                "       from information_schema.routines r " +
                "      where r.routine_schema not in ('pg_catalog', 'information_schema') " +
                "        and " +
                "upper(r.routine_name) like " +
                "upper('%" + script + "%') " +
                "     order by r.routine_type, r.routine_schema, r.routine_name";
    }

    @Override
    protected String getShowLikeIndexes(String script)
    {
        // Matched on the index name, not on the table name.
        return "select schemaname || '.' || tablename as tablename, indexname, tablespace, indexdef" +
                "       from pg_catalog.pg_indexes " +
                "     where upper(indexname) like " +
                "upper('%" + script + "%') " +
                "     order by schemaname, tablename, indexname";
    }

    @Override
    protected String getShowDbVersion()
    {
        return  "select version()";
    }

    @Override
    protected String getShowDbList()
    {
        // Sizes are made human-readable by pg_size_pretty, such as "8 MB", and the list is sorted
        // by database name.
        return  "select datname as db, pg_size_pretty(pg_database_size(datname)) as size" +
                "       from pg_database " +
                "     order by datname";
    }

    @Override
    protected String getShowTablespaceList()
    {
        return  "select spcname as name, pg_tablespace_location(oid) as location " +
                "from pg_tablespace " +
                "order by spcname";
    }

    @Override
    protected String getShowNamespaceList()
    {
        return  "select nspname as namespace " +
                "from pg_namespace " +
                "order by nspname";
    }

    @Override
    protected String getShowExtensionList()
    {
        return  "select extname, extversion " +
                "from pg_extension " +
                "order by extname";
    }

    @Override
    protected String getShowTableIndexList(String script)
    {
        // Exact match on the table and schema split by getObjectName and getObjectSchema, so a
        // bare name searches "public".
        return  "select schemaname || '.' || tablename as tablename, indexname, tablespace, indexdef" +
                "       from pg_catalog.pg_indexes " +
                "     where tablename = '" + getObjectName(script) + "'" +
                "       and schemaname = '" + getObjectSchema(script) + "'" +
                "     order by schemaname, tablename, indexname";
    }

    @Override
    protected String getShowTableRefList(String script)
    {
        return  "select constraint_catalog || '.' || constraint_schema as table_name, constraint_name" +
                "       from information_schema.referential_constraints " +
                "     where constraint_schema = '" + getObjectName(script) + "'" +
                "       and constraint_catalog = '" + getObjectSchema(script) + "'" +
                "     order by constraint_name";
    }

    @Override
    protected String getShowTableLinksOut(String script)
    {
        // Outgoing links are foreign keys declared on this table, each paired with the referenced
        // table and column.
        return  "select tc.table_schema, tc.constraint_name, tc.table_name, kcu.column_name, " +
                "           ccu.table_schema as foreign_table_schema, " +
                "           ccu.table_name as foreign_table_name, " +
                "           ccu.column_name as foreign_column_name" +
                "       from information_schema.table_constraints as tc" +
                "       join information_schema.key_column_usage as kcu on tc.constraint_name = kcu.constraint_name" +
                "       join information_schema.constraint_column_usage as ccu on ccu.constraint_name = tc.constraint_name " +
                "     where constraint_type = 'FOREIGN KEY'" +
                "       and tc.table_name = '" + getObjectName(script) + "'" +
                "       and tc.table_schema = '" + getObjectSchema(script) + "'";
    }

    @Override
    protected String getShowTableLinksIn(String script)
    {
        // Incoming links are foreign keys in any table that reference this table.
        return  "select tc.table_schema, tc.constraint_name, tc.table_name, kcu.column_name, " +
                "           ccu.table_schema as foreign_table_schema, " +
                "           ccu.table_name as foreign_table_name, " +
                "           ccu.column_name as foreign_column_name" +
                "       from information_schema.table_constraints as tc" +
                "       join information_schema.key_column_usage as kcu on tc.constraint_name = kcu.constraint_name" +
                "       join information_schema.constraint_column_usage as ccu on ccu.constraint_name = tc.constraint_name " +
                "     where constraint_type = 'FOREIGN KEY'" +
                "        and ccu.table_name = '" + getObjectName(script) + "'" +
                "       and ccu.table_schema = '" + getObjectSchema(script) + "'";
    }

    @Override
    protected String getShowTableSize(String script)
    {
        // The script is a schema name here. Tables are sorted by total size, which includes
        // indexes, largest first.
        return  "select tablename, " +
                "           pg_size_pretty(pg_relation_size(schemaname||'.'||tablename)) as size, " +
                "           pg_size_pretty(pg_total_relation_size(schemaname||'.'||tablename)) as total_size" +
                "       from pg_tables " +
                "     where schemaname = '" + script + "'" +
                "     order by pg_total_relation_size(schemaname||'.'||tablename) desc";
    }

    /**
     * Only prints instructions and runs nothing. The link name chosen in step 3 is the script text
     * that steps 2 to 9 pass as the first argument of dblink.
     */
    @Override
    protected void printCompareStep1Template(Object key, String script)
    {
        putResultLine(key, "-- 1. Create extension");
        putResultLine(key, "");
        putResultLine(key, "-- create extension dblink");
        putResultLine(key, "");
        putResultLine(key, "-- 2. Create dblink");
        putResultLine(key, "");
        putResultLine(key, "select dblink_connect('link_name', 'hostaddr=... port=5432 dbname=... user=... password=...');");
        putResultLine(key, "");
        putResultLine(key, "-- 3. View difference");
        putResultLine(key, "");
        putResultLine(key, "select dblink_get_connections()");
        putResultLine(key, "");
        putResultLine(key, "-- select link_name and call Step 2, etc ...");
        putResultLine(key, "link_name");
        putResultLine(key, "");
        putResultLine(key, "-- 4. Disconnect dblink");
        putResultLine(key, "");
        putResultLine(key, "select dblink_disconnect('link_name')");
    }

    @Override
    protected String getCompareStep2TableNew(String script)
    {
        // Tables present in the current database but missing on the linked one. dblink needs the
        // column definition list result_t to type its rows.
        return  "select table_schema, table_name, table_type" +
                "       from information_schema.tables " +
                "     where (table_schema, table_name, table_type) not in " +
                "           (select table_schema, table_name, table_type " +
                "              from dblink('" + script + "', 'select table_schema, table_name, table_type from information_schema.tables') as " +
                "                   result_t(table_schema varchar, table_name varchar, table_type varchar) " +
                "           ) " +
                "     order by table_schema, table_name";
    }

    @Override
    protected String getCompareStep3TableDeleted(String script)
    {
        // The reverse of step 2: tables on the linked database that are absent locally.
        return  "select table_schema, table_name, table_type" +
                "       from dblink('" + script + "', 'select table_schema, table_name, table_type from information_schema.tables') as " +
                "           result_t(table_schema varchar, table_name varchar, table_type varchar) " +
                "     where (table_schema, table_name, table_type) not in " +
                "           (select table_schema, table_name, table_type from information_schema.tables) " +
                "     order by table_schema, table_name";
    }

    @Override
    protected String getCompareStep4TableColumnNew(String script)
    {
        // Columns missing on the linked database. The second NOT IN skips columns of tables that
        // are themselves new, since step 2 already reports those tables.
        return  "select table_schema, table_name, column_name, data_type" +
                "       from information_schema.columns " +
                "     where " +
                "(table_schema, table_name, column_name, data_type) not in " +
                "           (select table_schema, table_name, column_name, data_type " +
                "              from dblink('" + script + "', 'select table_schema, table_name, column_name, data_type from information_schema.columns') as " +
                "                   result_c(table_schema varchar, table_name varchar, column_name varchar, data_type varchar) " +
                "           )" +
                "        and (table_schema, table_name) not in " +
                "           (select table_schema, table_name " +
                "              from information_schema.tables " +
                "             where (table_schema, table_name, table_type) not in " +
                "                   (select table_schema, table_name, table_type " +
                "                      from dblink('" + script + "', 'select table_schema, table_name, table_type from information_schema.tables') as " +
                "                           result_t(table_schema varchar, table_name varchar, table_type varchar) " +
                "                   ) " +
                "           ) " +
                "     order by table_schema, table_name, column_name";
    }

    @Override
    protected String getCompareStep5TableColumnDeleted(String script)
    {
        // The reverse of step 4: columns only on the linked side. Columns of tables missing
        // locally are skipped, since step 3 reports those tables.
        return  "select table_schema, table_name, column_name, data_type" +
                "       from dblink('" + script + "', 'select table_schema, table_name, column_name, data_type from information_schema.columns') as " +
                "           result_c(table_schema varchar, table_name varchar, column_name varchar, data_type varchar) " +
                "     where (table_schema, table_name, column_name, data_type) not in " +
                "           (select table_schema, table_name, column_name, data_type from information_schema.columns) " +
                "               and (table_schema, table_name) not in " +
                "                   (select table_schema, table_name " +
                "                      from dblink('" + script + "', 'select table_schema, table_name, table_type from information_schema.tables') as " +
                "                           result_t(table_schema varchar, table_name varchar, table_type varchar) " +
                "                     where (table_schema, table_name, table_type) not in " +
                "                           (select table_schema, table_name, table_type from information_schema.tables) " +
                "                   ) " +
                "     order by table_schema, table_name, column_name";
    }

    @Override
    protected String getCompareStep6IndexNew(String script)
    {
        // Compares indexes by schema, table and index name. The name type matches the columns of
        // pg_indexes.
        return  "select schemaname, tablename, indexname" +
                "       from pg_catalog.pg_indexes " +
                "     where (schemaname, tablename, indexname) not in " +
                "           (select schemaname, tablename, indexname " +
                "              from dblink('" + script + "', 'select schemaname, tablename, indexname from pg_catalog.pg_indexes') as " +
                "                   result_t(schemaname name, tablename name, indexname name) " +
                "           ) " +
                "     order by schemaname, tablename, indexname";
    }

    @Override
    protected String getCompareStep7IndexDeleted(String script)
    {
        // Indexes that exist only on the linked database.
        return  "select schemaname, tablename, indexname" +
                "       from dblink('" + script + "', 'select schemaname, tablename, indexname from pg_catalog.pg_indexes') as " +
                "           result_t(schemaname name, tablename name, indexname name) " +
                "     where (schemaname, tablename, indexname) not in " +
                "           (select schemaname, tablename, indexname from pg_catalog.pg_indexes) " +
                "     order by schemaname, tablename, indexname";
    }

    @Override
    protected String getCompareStep8RefNew(String script)
    {
        // Foreign-key constraints present locally but absent on the linked database, matched by
        // schema and name.
        return  "select constraint_schema, constraint_name" +
                "       from information_schema.referential_constraints " +
                "     where (constraint_schema, constraint_name) not in " +
                "           (select constraint_schema, constraint_name " +
                "              from dblink('" + script + "', 'select constraint_schema, constraint_name from information_schema.referential_constraints') as " +
                "                   result_t(constraint_schema varchar, constraint_name varchar) " +
                "           ) " +
                "     order by constraint_schema, constraint_name";
    }

    @Override
    protected String getCompareStep9RefDeleted(String script)
    {
        // Foreign-key constraints that exist only on the linked database.
        return  "select constraint_schema, constraint_name" +
                "       from dblink('" + script + "', 'select constraint_schema, constraint_name from information_schema.referential_constraints') as " +
                "           result_t(constraint_schema varchar, constraint_name varchar) " +
                "     where (constraint_schema, constraint_name) not in " +
                "           (select constraint_schema, constraint_name from information_schema.referential_constraints) " +
                "     order by constraint_schema, constraint_name";
    }

    @Override
    protected String getShowSlowestQuery()
    {   // was running at least 30 seconds
        // Lists sessions whose current transaction began more than 30 seconds ago, oldest first,
        // with the elapsed time. Sessions with no open transaction have a NULL xact_start and fail
        // the comparison.
        return  "select pid, current_timestamp - xact_start as xact_runtime, trim(query) as query" +
                "       from pg_stat_activity " +
                "     where xact_start < current_timestamp - interval '30 sec' " +
                "     order by xact_start";
    }

}
