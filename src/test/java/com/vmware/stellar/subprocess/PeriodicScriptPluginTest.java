/*
 * Tests PeriodicScriptPlugin by writing small bash scripts into the temporary folder and checking
 * which functions run, what execute posts and which exceptions come out. A credentials file is
 * written once before all tests, and the execute test expects its user name and password to reach
 * the script as its first two arguments. plugin builds a plugin from script text; printing also
 * sets a source and makes execute echo fixed JSON.
 */
package com.vmware.stellar.subprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs PeriodicScriptPlugin on bash scripts written by each test. The credentials file is written
 * at the path that the plugin reads.
 */
class PeriodicScriptPluginTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void writeCredentials() throws Exception {
        Path credentials = Path.of("/etc/vmware-vpx/vcdb.properties");
        Files.createDirectories(credentials.getParent());
        // The password holds a space and must still arrive as one argument, since bash splits an
        // unquoted call line at spaces.
        Files.writeString(credentials, "username=dbuser\npassword=two words\n");
    }

    private PeriodicScriptPlugin plugin(String script) throws Exception {
        PeriodicScriptPlugin plugin = new PeriodicScriptPlugin();
        plugin.setScript(Files.writeString(dir.resolve("plugin.sh"), script).toString());
        return plugin;
    }

    private PeriodicScriptPlugin printing(String json) throws Exception {
        // The JSON sits inside single quotes in the script, so it must not itself contain a single
        // quote.
        PeriodicScriptPlugin plugin = plugin("execute() { echo '" + json + "'; }");
        plugin.setSource("src");
        return plugin;
    }

    @Test
    void lifecycleMethodsRunTheirFunctions() throws Exception {
        Path log = dir.resolve("calls");
        StringBuilder script = new StringBuilder();
        for (String name : List.of("register", "unregister", "cleanup", "onStart", "onStop", "deflate")) {
            // Each function appends its own name to the log file, so the file lists the functions
            // in the order they ran.
            script.append(name).append("() { echo ").append(name).append(" >> ").append(log).append("; }\n");
        }
        PeriodicScriptPlugin plugin = plugin(script.toString());
        plugin.register();
        assertTrue(plugin.onStart());
        plugin.onStop();
        plugin.deflate();
        plugin.cleanup();
        plugin.unregister();
        assertEquals(List.of("register", "onStart", "onStop", "deflate", "cleanup", "unregister"),
                Files.readAllLines(log));
    }

    @Test
    void failingOrTimedOutFunctionEndsInSubProcessException() throws Exception {
        // register writes to standard error and returns 3; onStart sleeps much longer than the
        // time-out.
        PeriodicScriptPlugin plugin = plugin("register() { echo broken >&2; return 3; }\nonStart() { sleep 60; }");
        SubProcessException failed = assertThrows(SubProcessException.class, plugin::register);
        assertTrue(failed.getMessage().contains("broken"));
        long start = System.nanoTime();
        assertThrows(SubProcessException.class, plugin::onStart);
        // Ending well before the 60-second sleep shows that the process was killed at the time-out
        // rather than awaited.
        assertTrue(System.nanoTime() - start < 30_000_000_000L);
    }

    @Test
    void executePostsEachPublishDataElementUnderTheSource() throws Exception {
        // printf fills each %s from the function's $1 and $2, so the values posted are the
        // arguments that the plugin passed.
        PeriodicScriptPlugin plugin = plugin("execute() { printf '{\"publishData\": ["
                + "{\"topic\": \"user\", \"value\": \"%s\"}, {\"topic\": \"password\", \"value\": \"%s\"}]}' \"$1\" \"$2\"; }");
        plugin.setSource("host1");
        plugin.execute();
        JsonObject user = plugin.getMessageQueue().poll();
        JsonObject password = plugin.getMessageQueue().poll();
        assertEquals("host1.user", user.get("topic").getAsString());
        assertEquals("dbuser", user.get("value").getAsString());
        assertEquals("host1.password", password.get("topic").getAsString());
        assertEquals("two words", password.get("value").getAsString());
        assertEquals(0, plugin.getMessageQueue().size());
    }

    @Test
    void badOutputOrMissingSourceFailsExecute() throws Exception {
        assertThrows(JsonFormatException.class, () -> printing("{\"data\": []}").execute());
        assertThrows(JsonFormatException.class, () -> printing("[1, 2]").execute());
        assertThrows(JsonFormatException.class, () -> printing("{\"publishData\": [{\"value\": 1}]}").execute());
        // No source is set here. The SubProcessException expected comes before "{}", which lacks
        // publishData, could raise a JsonFormatException.
        assertThrows(SubProcessException.class, () -> plugin("execute() { echo '{}'; }").execute());
    }
}
