/*
 * Contract for a SQL script processor: open and close a database connection, run a script in one
 * of the SqlScriptType modes, cancel the running one, and report output through two registered
 * listeners. The Object key is passed unchanged from processScript or cancelExecution to the
 * listeners, so the caller can route messages and clears to its own output area.
 */
package obmetra.vpgsql.data;

import java.sql.SQLException;

public interface SqlScriptProcessor {

    /**
     * Database kinds the builder can be asked for.
     */
    enum SqlScriptProcessorType {Postgres, Oracle};

    /**
     * Modes for processScript: plain scripts, plans, generated templates, catalogue lookups,
     * schema comparison steps and slow-query listing.
     */
    enum SqlScriptType {SqlScript, ShowPlan, SelectTemplate, UpdateTemplate, InsertTemplate, InsertSelectTemplate, CreateSelectTemplate, SelectFromSelected, SelectFromSelected100, CountFromSelected, PgReturnsTableTemplate, PgTableFieldsType, ShowLikeTables, ShowLikeFuncs, ShowLikeIndexes, ShowDbVersion, ShowDbList, ShowTablespaceList, ShowExtensionList, ShowNamespaceList, ShowTableLinksOut, ShowTableLinksIn, ShowTableIndexList, ShowTableRefList, ShowTableSize, CompareStep1Template, CompareStep2TableNew, CompareStep3TableDeleted, CompareStep4TableColumnNew, CompareStep5TableColumnDeleted, CompareStep6IndexNew, CompareStep7IndexDeleted, CompareStep8RefNew, CompareStep9RefDeleted, SlowestQuery};

    interface PutMessageListener {
        void onPutMessage(Object key, String message);
    };

    interface ClearResultListener {
        void onClearResult(Object key);
    }

    void registerPutMessageListener(PutMessageListener putMessageListener);

    void registerClearResultListener(ClearResultListener clearResultListener);

    void processScript(Object key, String script, SqlScriptType type);

    void cancelExecution(Object key);

    boolean connect(String host, String database, String user, String password);

    void close() throws SQLException;

    boolean isClosed();
}
