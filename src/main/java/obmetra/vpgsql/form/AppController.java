/*
 * Sits between the forms and a SqlScriptProcessor: each public method forwards a connection
 * request or a script to the processor, tagged with the caller's key and a SqlScriptType. The
 * processor reports output and clear requests through the two callbacks wired in the constructor.
 * Those callbacks are moved onto the JavaFX application thread with Platform.runLater and then
 * passed to the add-text and clear listeners the UI registered. Many print methods first reject
 * empty input with an info box. The server-wide methods send the placeholder "-" instead of the
 * caller's text.
 */
package obmetra.vpgsql.form;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

import obmetra.vpgsql.data.SqlScriptProcessor;
import obmetra.vpgsql.data.SqlScriptProcessor.SqlScriptProcessorType;
import obmetra.vpgsql.data.SqlScriptProcessor.SqlScriptType;
import obmetra.vpgsql.data.SqlScriptProcessorBuilder;
import obmetra.vpgsql.util.AppConfig;

public class AppController {

    private final AppConfig config;
    private final SqlScriptProcessor scriptProcessor;

    public AppController(AppConfig config, SqlScriptProcessorType type) {
        this.config = config;
        // The processor kind is picked from type by the builder, and its message callbacks are
        // bound to this controller before any script can be run.
        this.scriptProcessor = new SqlScriptProcessorBuilder().build(type);

        scriptProcessor.registerPutMessageListener(this::onPutMessage);
        scriptProcessor.registerClearResultListener(this::onClearResult);
    }

    /**
     * Callback for text the processor produced under a key; it is always invoked on the FX thread,
     * because onPutMessage posts it with runLater.
     */
    public interface ResultAddTextListener {
        void onAddText(Object key, String text);
    }
    /**
     * Callback asking the UI to clear the result belonging to key, delivered on the FX thread like
     * the add-text callback.
     */
    public interface ResultClearListener {
        void onClear(Object key);
    }
    private ResultAddTextListener resultAddListener;
    private ResultClearListener resultClearListener;

    /**
     * Replaces both listeners together; passing null for either turns the matching notification
     * into a no-op, since both notify methods check for null.
     */
    public void registerResultChangedListeners(ResultAddTextListener resultAddListener, ResultClearListener resultClearListener) {
        this.resultAddListener = resultAddListener;
        this.resultClearListener = resultClearListener;
    }
    void notifyResultChangedListener(Object key, String result) {
        if ( resultAddListener != null ) {
            resultAddListener.onAddText(key, result);
        }
    }
    void notifyResultChangedListener(Object key) {
        if ( resultClearListener != null ) {
            resultClearListener.onClear(key);
        }
    }

    /**
     * May be called by the processor from a non-FX thread; runLater defers delivery to the FX
     * thread so listeners can touch controls, and posted runnables run in the order they were
     * queued.
     */
    void onPutMessage(Object key, String message) {
        Platform.runLater(() -> {
            notifyResultChangedListener(key, message);
        });
    }

    void onClearResult(Object key) {
        Platform.runLater(() -> {
            notifyResultChangedListener(key);
        });
    }

    /**
     * Posts the info box with runLater, so this hint can be raised from any thread.
     */
    private void showMessage(String message) {
        Platform.runLater(() -> {
            MessageBox.showInfo(message, "Info");
        });
    }

    //
    // работа с обработчиком скриптов
    //

    public boolean connect(String server, String db, String user, String password) {
        return scriptProcessor.connect(server, db, user, password);
    }

    /**
     * Disconnecting means closing the processor; any exception from close propagates to the
     * caller.
     */
    public void disconnect() throws Exception {
        scriptProcessor.close();
    }

    public boolean isClosed() {
        return scriptProcessor.isClosed();
    }

    /**
     * Asks the processor to stop whatever is running under this key.
     */
    public void cancelExecution(Object key) {
        scriptProcessor.cancelExecution(key);
    }

    public void processSqlScript(Object key, String script) {
        // A full script is sent with no empty check, so even null or "" reaches the processor.
        scriptProcessor.processScript(key, script, SqlScriptType.SqlScript);
    }

    public void processShowPlanScript(Object key, String script) {
        // StringUtils.isEmpty is true only for null and "", so whitespace-only text like "  "
        // passes this check and is sent to the processor.
        if ( StringUtils.isEmpty(script) ) {
            showMessage("Select query, please");
            return;
        }
        scriptProcessor.processScript(key, script, SqlScriptType.ShowPlan);
    }

    public void printSelectTemplate(Object key, String script) {
        // Table-based templates need a selection: for empty input the hint is shown and the
        // processor is never called.
        if ( StringUtils.isEmpty(script) ) { showMessage("Select table, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.SelectTemplate);
    }
    public void printInsertTemplate(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select table, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.InsertTemplate);
    }
    public void printUpdateTemplate(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select table, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.UpdateTemplate);
    }
    public void printInsertSelectTemplate(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select table, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.InsertSelectTemplate);
    }
    public void printCreateSelectTemplate(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select table, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.CreateSelectTemplate);
    }
    public void printReturnsTableTemplate(Object key, String script) {
        // Returns-table and field-type output works from a selected query, so the hint asks for a
        // query rather than a table.
        if ( StringUtils.isEmpty(script) ) { showMessage("Select query, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.PgReturnsTableTemplate);
    }
    public void printTableFieldsType(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select query, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.PgTableFieldsType);
    }

    public void printSelectFromSelected(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select table, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.SelectFromSelected);
    }

    public void printSelectFromSelected100(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select table, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.SelectFromSelected100);
    }

    public void printCountFromSelected(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select table, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.CountFromSelected);
    }

    public void printShowLikeTables(Object key, String script) {
        // The like-search methods pass the text unchecked, so an empty pattern still reaches the
        // processor.
        scriptProcessor.processScript(key, script, SqlScriptType.ShowLikeTables);
    }

    public void printShowLikeFuncs(Object key, String script) {
        scriptProcessor.processScript(key, script, SqlScriptType.ShowLikeFuncs);
    }

    public void printShowLikeIndexes(Object key, String script) {
        scriptProcessor.processScript(key, script, SqlScriptType.ShowLikeIndexes);
    }

    public void printShowDbVersion(Object key, String script) {
        // The caller's script is ignored: server-wide listings always send the placeholder "-".
        scriptProcessor.processScript(key, "-", SqlScriptType.ShowDbVersion);
    }

    public void printShowDbList(Object key, String script) {
        scriptProcessor.processScript(key, "-", SqlScriptType.ShowDbList);
    }

    public void printShowTablespaceList(Object key, String script) {
        scriptProcessor.processScript(key, "-", SqlScriptType.ShowTablespaceList);
    }

    public void printShowExtensionList(Object key, String script) {
        scriptProcessor.processScript(key, "-", SqlScriptType.ShowExtensionList);
    }

    public void printShowNamespaceList(Object key, String script) {
        scriptProcessor.processScript(key, "-", SqlScriptType.ShowNamespaceList);
    }

    public void printShowTableIndexList(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select table, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.ShowTableIndexList);
    }

    public void printShowTableRefList(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select table, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.ShowTableRefList);
    }

    public void printShowTableLinksOut(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select table, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.ShowTableLinksOut);
    }

    public void printShowTableLinksIn(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select table, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.ShowTableLinksIn);
    }

    public void printShowTableSize(Object key, String script) {
        // Table sizes are asked for per schema, so the hint asks for a schema.
        if ( StringUtils.isEmpty(script) ) { showMessage("Select schema, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.ShowTableSize);
    }

    public void printCompareStep1Template(Object key, String script) {
        // Step 1 of the comparison needs no selection and sends "-", unlike steps 2 to 9.
        scriptProcessor.processScript(key, "-", SqlScriptType.CompareStep1Template);
    }

    public void printCompareStep2TableNew(Object key, String script) {
        // Comparison steps 2 to 9 all require the selected dblink text and stop with the same hint
        // when it is empty.
        if ( StringUtils.isEmpty(script) ) { showMessage("Select dblink, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.CompareStep2TableNew);
    }

    public void printCompareStep3TableDeleted(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select dblink, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.CompareStep3TableDeleted);
    }

    public void printCompareStep4TableColumnNew(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select dblink, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.CompareStep4TableColumnNew);
    }

    public void printCompareStep5TableColumnDeleted(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select dblink, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.CompareStep5TableColumnDeleted);
    }

    public void printCompareStep6IndexNew(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select dblink, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.CompareStep6IndexNew);
    }

    public void printCompareStep7IndexDeleted(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select dblink, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.CompareStep7IndexDeleted);
    }

    public void printCompareStep8RefNew(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select dblink, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.CompareStep8RefNew);
    }

    public void printCompareStep9RefDeleted(Object key, String script) {
        if ( StringUtils.isEmpty(script) ) { showMessage("Select dblink, please"); return; }
        scriptProcessor.processScript(key, script, SqlScriptType.CompareStep9RefDeleted);
    }

    public void printSlowestQuery(Object key, String script) {
        // Like the server-wide listings, this ignores script and sends "-".
        scriptProcessor.processScript(key, "-", SqlScriptType.SlowestQuery);
    }
}
