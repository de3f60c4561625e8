/*
 * Recreates two PostgreSQL databases on the cluster named by the environment the first time a test
 * JVM asks, and runs SQL on them over JDBC. The first holds the tables, a schema with a foreign
 * key and index, a refcursor function and dblink; the second holds a differing items table plus
 * tables found only there, so the compare steps see differences both ways.
 */
package obmetra.vpgsql.form;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

// The scratch cluster named by PGHOST/PGPORT/PGUSER/PGPASSWORD, and the two databases the tests compare.
final class Db {
    /**
     * Host and port joined as host:port, the form typed into the login dialog and used in the JDBC
     * URL below.
     */
    static final String SERVER = env("PGHOST", "127.0.0.1") + ":" + env("PGPORT", "5432");
    static final String USER = env("PGUSER", "postgres");
    static final String PASSWORD = env("PGPASSWORD", "");
    static final String NAME = "vpgsql_test";
    static final String OTHER = "vpgsql_test2";
    private static boolean created = false;

    private static String env(String name, String defaultValue) {
        return System.getenv().getOrDefault(name, defaultValue);
    }

    /**
     * Synchronized with the created flag, so test classes in one JVM build the databases once; the
     * flag is set only after every statement succeeds, so a failed setup starts again from the
     * drops.
     */
    static synchronized void create() throws SQLException {
        if (created) return;
        // Run from the postgres database, since a database cannot be dropped while connected to
        // it; with (force) ends other sessions on it.
        exec("postgres", "drop database if exists " + NAME + " with (force)", "drop database if exists " + OTHER + " with (force)",
                "create database " + NAME, "create database " + OTHER);
        exec(NAME, "create table items(id integer primary key, name text, price numeric(8,2), note text, born date, stamp timestamp, data bytea)",
                "insert into items values (1, 'apple', 1.5, null, '2024-02-03', '2024-02-03 04:05:06', '\\x0102'),"
                        + " (22, 'kiwi', 10.25, 'ripe', '2023-12-31', '2023-12-31 23:59:00', null)",
                "create table nocols()",
                "create schema other",
                "create table other.parent(id integer primary key)",
                "create table other.child(id integer primary key, parent_id integer, constraint child_parent_fk foreign key (parent_id) references other.parent(id))",
                "create index child_parent_idx on other.child(parent_id)",
                "create function get_items() returns refcursor language plpgsql as $$ declare c refcursor := 'c';"
                        + " begin open c for select id, name from items order by id; return c; end $$",
                "create extension dblink");
        exec(OTHER, "create table items(id integer primary key, name text, price numeric(8,2), note text, born date, legacy integer, data bytea)",
                "create table gone(id integer primary key)",
                "create table gone_child(id integer, constraint gone_child_fk foreign key (id) references gone(id))");
        created = true;
    }

    /**
     * Opens a new connection per call and runs the statements in order under JDBC's default
     * auto-commit; the first failure throws and skips the rest.
     */
    static void exec(String db, String... sql) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + SERVER + "/" + db, USER, PASSWORD);
             Statement s = c.createStatement()) {
            for (String q : sql) s.execute(q);
        }
    }
}
