/*
 * Tests PostgresConnector against a local PostgreSQL. The test database is created once, and
 * before each test it is made reachable again, the SQLite backup file is deleted, a properties
 * file is written into the temporary folder and table t is recreated. online(false) makes
 * PostgreSQL unreachable, so the connector's statements are queued as literal SQL in the backup's
 * DDL_BACKUP table, and after online(true) the next execute replays them. table() and queued()
 * read through connections of their own, so checking results never touches the connector under
 * test.
 */
package com.vmware.stellar.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs PostgresConnector against the PostgreSQL on localhost:5432 (user and password postgres).
 * PostgreSQL is made unreachable by taking the test database offline from a second connection.
 */
class PostgresConnectorTest {

    private static final String DB = "stellar_connector_test";
    private static final String URL = "jdbc:postgresql://localhost:5432/" + DB;

    @TempDir
    Path dir;
    private Connection admin;
    private Path propertiesFile;
    private String backup;

    @BeforeAll
    static void createDatabase() throws SQLException {
        try (Connection c = adminConnection(); Statement s = c.createStatement()) {
            // WITH (FORCE) ends sessions left attached from an earlier run, which would otherwise
            // block the drop.
            s.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
            s.execute("CREATE DATABASE " + DB);
        }
    }

    private static Connection adminConnection() throws SQLException {
        // Connects to the postgres maintenance database, not the test one, so these sessions are
        // not among those that online(false) terminates and can still alter the test database.
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres");
    }

    @BeforeEach
    void setUp() throws Exception {
        admin = adminConnection();
        online(true);
        // Relative, so it is taken from the working folder.
        backup = "target/backup.db";
        // Each test starts with no backup file and so with empty queues; the last test checks that
        // none gets created.
        Files.deleteIfExists(Path.of(backup));
        propertiesFile = Files.writeString(dir.resolve("db.properties"), "url=" + URL
                + "\nusername=postgres\npassword=postgres\nbackupSqlitePath=" + backup + "\n");
        // The file constructor also resets the static connection type to postgres.
        PostgresConnector setup = new PostgresConnector(propertiesFile.toString());
        setup.execute("DROP TABLE IF EXISTS t");
        setup.execute("CREATE TABLE t (id int PRIMARY KEY, name text)");
        setup.close();
    }

    @AfterEach
    void tearDown() throws SQLException {
        online(true);
        admin.close();
    }

    /**
     * With allow false the loop repeats until a pass finds no session in the test database: if the
     * first pass terminates one session, the count is 1 and the loop runs again, and only a pass
     * returning 0 sets allow and stops it. With allow true the loop never runs.
     */
    private void online(boolean allow) throws SQLException {
        try (Statement s = admin.createStatement()) {
            s.execute("ALTER DATABASE " + DB + " ALLOW_CONNECTIONS " + allow);
            while (!allow) {
                ResultSet rs = s.executeQuery("SELECT count(pg_terminate_backend(pid)) FROM pg_stat_activity"
                        + " WHERE datname = '" + DB + "'");
                rs.next();
                allow = rs.getInt(1) == 0;
            }
        }
    }

    private static List<String> rows(Connection c, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        // Listing c as a resource closes the connection passed in as well, so callers hand in a
        // fresh one each time.
        try (c; ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    private List<String> table() throws SQLException {
        // coalesce shows a null name as NULL, so a row 2 without a name reads "2:NULL".
        return rows(DriverManager.getConnection(URL, "postgres", "postgres"),
                "SELECT id || ':' || coalesce(name, 'NULL') FROM t ORDER BY id");
    }

    private List<String> queued(String table) throws SQLException {
        return rows(DriverManager.getConnection("jdbc:sqlite:" + backup),
                "SELECT _ddlQuery FROM " + table + " ORDER BY _id");
    }

    @Test
    void connectsInThreeWaysAndExecutesWithArguments() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("url", URL);
        properties.setProperty("username", "postgres");
        properties.setProperty("password", "postgres");
        PostgresConnector queuing = new PostgresConnector(propertiesFile.toString());
        online(false);
        // This insert is queued. Row 9 is missing from the table checked at the end, so the
        // connectors made afterwards do not replay it.
        queuing.execute("INSERT INTO t VALUES (?, ?)", 9, "queued");
        online(true);
        // A connector made after another one queued starts on PostgreSQL.
        PostgresConnector fromProperties = new PostgresConnector(properties);
        assertEquals(1, fromProperties.execute("INSERT INTO t VALUES (?, ?)", 0, "name0"));
        fromProperties.close();
        PostgresConnector[] connectors = {
                new PostgresConnector("localhost", 5432, DB, "postgres", "postgres"),
                new PostgresConnector(propertiesFile.toString()) };
        for (int i = 0; i < connectors.length; ++i) {
            assertEquals(1, connectors[i].execute("INSERT INTO t VALUES (?, ?)", i + 1, "name" + (i + 1)));
            connectors[i].close();
        }
        assertEquals(List.of("0:name0", "1:name1", "2:name2"), table());
        queuing.close();
    }

    @Test
    void missingArgumentsOrPropertyFileEndInDbConnectorException() {
        assertThrows(DbConnectorException.class,
                () -> new PostgresConnector("localhost", 5432, DB, null, "postgres"));
        Properties noUrl = new Properties();
        noUrl.setProperty("username", "postgres");
        noUrl.setProperty("password", "postgres");
        noUrl.setProperty("url", " ");
        assertThrows(DbConnectorException.class, () -> new PostgresConnector(noUrl));
        assertThrows(DbConnectorException.class,
                () -> new PostgresConnector(dir.resolve("missing.properties").toString()));
    }

    @Test
    void queuesWhileDownAndReplaysInOrderWhenBack() throws Exception {
        PostgresConnector connector = new PostgresConnector(propertiesFile.toString());
        connector.execute("INSERT INTO t VALUES (?, ?)", 1, "first");
        online(false);
        assertEquals(1, connector.execute("UPDATE t SET name = ? WHERE id = ?", "it's", 1));
        // A duplicate key is queued without complaint. At replay it fails and moves to
        // DDL_BACKUP_FAILED, while the statements after it still run.
        assertEquals(1, connector.execute("INSERT INTO t VALUES (?, ?)", 1, "duplicate"));
        assertEquals(1, connector.execute("INSERT INTO t VALUES (?, ?)", 2, null));
        assertEquals(1, connector.execute("UPDATE t SET name = ? WHERE id = ?", "queued", 2));
        assertEquals(1, connector.execute("INSERT INTO t SELECT ?, ? || encode(?, 'escape') WHERE ?", 4,
                new java.util.Date(java.sql.Date.valueOf("2026-12-16").getTime()), "hi".getBytes(), true));
        // Two place-holders with one argument are rejected even while PostgreSQL is down, and the
        // statement never reaches the queue listed next.
        assertThrows(DbConnectorException.class, () -> connector.execute("INSERT INTO t VALUES (?, ?)", 3));
        // Quotes in text are doubled ("it''s") and null is written bare, so each stored statement
        // runs without its arguments.
        assertEquals(List.of("UPDATE t SET name = 'it''s' WHERE id = 1",
                "INSERT INTO t VALUES (1, 'duplicate')", "INSERT INTO t VALUES (2, null)",
                "UPDATE t SET name = 'queued' WHERE id = 2",
                "INSERT INTO t SELECT 4, '2026-12-16' || encode('\\x6869', 'escape') WHERE true"),
                queued("DDL_BACKUP"));

        online(true);
        // This first execute after PostgreSQL comes back replays the queue before its own
        // statement. Row 2 ending as "queued" shows that the update ran after its insert, in queue
        // order.
        assertEquals(1, connector.execute("INSERT INTO t VALUES (?, ?)", 3, "after"));
        assertEquals(List.of("1:it's", "2:queued", "3:after", "4:2026-12-16hi"), table());
        assertEquals(List.of(), queued("DDL_BACKUP"));
        assertEquals(List.of("INSERT INTO t VALUES (1, 'duplicate')"), queued("DDL_BACKUP_FAILED"));
        connector.close();
    }

    @Test
    void rejectedStatementWithPostgresUpReachesTheCaller() throws Exception {
        PostgresConnector connector = new PostgresConnector(propertiesFile.toString());
        connector.execute("INSERT INTO t VALUES (?, ?)", 1, "first");
        // Keeps the connection in use so the test can check that the rejected statement below
        // closes it.
        Connection replaced = connector.moConnection;
        assertThrows(SQLException.class, () -> connector.execute("INSERT INTO t VALUES (?, ?)", 1, "again"));
        assertTrue(replaced.isClosed());
        // The connector keeps working after its connection was closed: this statement fails with
        // SQLException on the unknown table instead of being queued.
        assertThrows(SQLException.class, () -> connector.execute("INSERT INTO nowhere VALUES (1)"));
        assertEquals(List.of("1:first"), table());
        // No backup file exists, so neither rejection was taken for PostgreSQL being down.
        assertEquals(false, Files.exists(Path.of(backup)));
        connector.close();
    }
}
