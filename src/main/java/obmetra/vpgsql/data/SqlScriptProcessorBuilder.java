/*
 * Creates a processor for the requested type; only Postgres gives an instance, any other type
 * returns null.
 */
package obmetra.vpgsql.data;

public class SqlScriptProcessorBuilder {
    public SqlScriptProcessor build(SqlScriptProcessor.SqlScriptProcessorType type) {

        SqlScriptProcessor result = null;

        switch (type) {
            case Postgres:
                result = new PostgresSqlScriptProcessor();
                break;
            default:
                break;
        }

        return result;
    }
}
