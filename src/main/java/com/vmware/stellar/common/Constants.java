/*
 * Central holder of shared literals: numeric limits and thresholds, property keys, SQL text for a
 * DDL backup store and per-plugin executor metrics tables, shell command templates, script plugin
 * class names, socket defaults and WebSocket handshake templates. Nothing here runs, and every
 * member is static. All but the last field are final, and most are compile-time constants that
 * Java copies into the classes reading them, so a changed value only takes effect once those
 * classes are recompiled. Many strings are String.format templates or JDBC statements with ?
 * placeholders, so callers must pass arguments in the order the text lists them.
 */
package com.vmware.stellar.common;

public class Constants {

    public static final short gshZero = 0;
    public static final short gshOne = 1;
    public static final short gshTwo = 2;
    public static final short gshKiloByte = 1024;
    public static final short gshEightKiloByte = 8192;
    public static final short gsh16KiloByte = 16384;
    public static final short gsh16Bytes = 16;
    public static final short  gshCpuPercentageThreshold = 3;
    public static final short gshCpuViolationCountThreshold = 3;
    public static final short  gshMemoryViolationCountThreshold = 3;
    public static final short gshMinimumPluginSleepTime = 300;
    public static final short gshMaximumPluginSleepTimeThreshold = 700;
    public static final short gshDrainBatchCount = 5000;
    /**
     * 10000 still fits a short; a timeout above 32767 ms would need this widened to int.
     */
    public static final short gshSocketTimeoutInMillis = 10000;
    public static final short gsSubProcTimeoutValue = 10;
    public static final short gshOneSecInMillis = 1000;

    public static final int gshMaxInteger = Integer.MAX_VALUE;
    public static final int giSizeOfPayloadBytes = 4;
    /**
     * Declared int rather than short like the sizes above, because 32768 is one past
     * Short.MAX_VALUE (32767) and would not compile as a short.
     */
    public static final int gi32KiloByte = 32768;
    public static final int gi512KiloByte = 524288;
    public static final int gshMemoryPercentageThreshold = 1048576;

    public static final int giSocketWriteRetryLimit = 10;

    /**
     * Multiplying a millisecond count by this gives seconds, e.g. 1500 ms * 0.001 = 1.5 s,
     * computed in float precision.
     */
    public static final float gfMillSecToSec = 0.001f;
    /**
     * Expressed as a fraction, so 0.3 means 30 percent.
     */
    public static final float gfExceptionRateThreshold = 0.3f;
    public static final float gfRecalibrateIntervalConstant = 1.5f;

    public static final String gsUtf8 = "UTF-8";
    public static final String gsPluginJsonPathKey = "plugin.json.path";
    /**
     * Joins two parts with a dot via String.format, e.g. source "cpu" and topic "load" give
     * "cpu.load".
     */
    public static final String sourceDotTopic = "%s.%s";

    // Plugin data constants
    public static final String source = "source";
    public static final String topic = "topic";
    public static final String pathToKey = "pathToKey";
    public static final String valueType = "valueType";
    public static final String unit = "unit";
    public static final String operand = "operand";
    public static final String value = "value";
    public static final String register = "register";
    public static final String unregister = "unregister";

    // Script constants
    public static final String cleanup = "cleanup";
    public static final String onStart ="onStart";
    public static final String onStop ="onStop";
    public static final String execute = "execute";
    public static final String deflate = "deflate";
    public static final String valueAt = "valueAt";

    // Database constants
    public static final String gsDbMaxReconnectsValue = "3";
    public static final String gsDbPropUrl = "url";
    /**
     * JDBC connection settings are kept as strings because java.util.Properties.getProperty only
     * returns String values.
     */
    public static final String gsDbAutoReconnectValue = "true";
    public static final String gsDbTcpKeepAliveValue = "true";
    public static final String gsDbAllowMulQueriesValue = "true";
    public static final String gsDatabaseUser = "user";
    public static final String gsDbPropUserName = "username";
    public static final String gsDatabasePassword ="password";
    public static final String gsDatabaseAutoReconnect = "autoReconnect";
    public static final String gsDatabaseMaxReconnects = "maxReconnects";
    public static final String gsDatabaseTcpKeepAlive = "tcpKeepAlive";
    public static final String gsSpaceSeparator = " ";
    public static final String gsLineSeparator = "\n";
    public static final String gsEndString ="\r\n";
    /**
     * Wraps a value in single quotes via String.format, e.g. abc becomes 'abc'; quotes inside the
     * value are not escaped by the template.
     */
    public static final String gsQuotedStringTemplate = "'%s'";
    public static final String gsDbPlaceHolder = "?";
    public static final String gsEmptyString = "";
    public static final String gsSingleQuote = "'";
    public static final String gsDatabaseBackupPath = "backupSqlitePath";
    public static final String gsDbAllowMulQueries = "allowMultiQueries";
    public static final String gsSqliteJdbcDriver = "org.sqlite.JDBC";
    /**
     * Formatting this with the executor database path below yields
     * "jdbc:sqlite:/storage/db/stellar/executor.db".
     */
    public static final String gsSqliteDbUrlTemplate ="jdbc:sqlite:%s";
    public static final String gsExecutorSqliteDbPath ="/storage/db/stellar/executor.db";
    public static final String gsPostgresDbUrlTemplate = "jdbc:postgresql://%s:%d/%s";
    public static final String gsPostgresJdbcDriver = "org.postgresql.Driver";
    /**
     * This table and the failed-backup table share one schema, so a row can be read from either
     * with the same column handling.
     */
    public static final String gsSqlCreateDdlBackup = "CREATE TABLE IF NOT EXISTS DDL_BACKUP"
            + "(_id        INTEGER PRIMARY KEY, _dbUrl TEXT, _ddlQuery  TEXT, _ddlTime   DATETIME)";
    public static final String gsSqlCreateFailedDdlBackup = "CREATE TABLE IF NOT EXISTS DDL_BACKUP_FAILED"
            + "(_id        INTEGER PRIMARY KEY, _dbUrl TEXT, _ddlQuery  TEXT, _ddlTime   DATETIME)";
    /**
     * Binds the database URL first and the DDL text second; SQLite's DATETIME('now') fills the
     * timestamp in UTC.
     */
    public static final String gsSqlInsertIntoBackup = "INSERT INTO DDL_BACKUP "
            + "   (_dbUrl, _ddlQuery, _ddlTime)"
            + "        VALUES (?, ?, DATETIME('now'))";
    public static final String gsSqlInsertIntoFailedBackup = "INSERT INTO DDL_BACKUP_FAILED "
            + "   (_dbUrl, _ddlQuery, _ddlTime)"
            + "        VALUES (?, ?, DATETIME('now'))";
    /**
     * Returns at most the single row with the lowest _id for a URL; pairing it with the delete by
     * _id below removes rows one at a time, lowest _id first.
     */
    public static final String gsSqlCheckBackupTable = "SELECT * FROM DDL_BACKUP WHERE _dbUrl=? ORDER BY _id LIMIT 1";
    public static final String gsSqlDeleteFromBackup = "DELETE FROM DDL_BACKUP WHERE _id = ?";
    public static final String gsInvalidPropertyFilePath ="Invalid Property File Path";
    public static final String STELLAR_PUBLISHER_HOST = "transport.default.server.host";
    public static final String STELLAR_PUBLISHER_PORT = "transport.default.server.port";
    public static final String SUBSCRIBE ="subscribe";
    public static final String UNSUBSCRIBE ="unsubscribe";
    public static final String TOPICS ="topics";
    public static final String MESSAGE ="message";
    public static final String gsStellarProperties = "/stellar.properties";
    public static final String gsDbSetupScript = "/etc/vmware-observability/scripts/setupdb.sh";

    // Metrics SQL queries
    public static final String gsSqlInitializeDaemonExecutorMetrics = "INSERT INTO DaemonExecutorMetrics "
            + "(PluginName, PluginType, IterationCount, MovAvgCpuUsage, MovAvgMemSize, "
            + "CPUViolationCount, MemoryViolationCount, ExceptionCount, "
            + "MovAvgExecTime, MovAvgMsgProcTime, MovAvgMsgLoad, "
            + "SleepTime, MaxQueueSize, AvgQueueSize) "
            + "SELECT ?,?,0,0,0,0,0,0,0,0,0,0,0,0 WHERE NOT EXISTS "
            + "(SELECT * FROM DaemonExecutorMetrics WHERE PluginName = ?)";
    /**
     * Same insert-if-absent shape as the daemon variant, with fourteen zeros for the fourteen
     * columns after PluginType.
     */
    public static final String gsSqlInitializePeriodicExecutorMetrics = "INSERT INTO PeriodicExecutorMetrics "
            + "(PluginName, PluginType, IterationCount, MovAvgCpuUsage, MovAvgMemSize, "
            + "CPUViolationCount,MemoryViolationCount, ExceptionCount, "
            + "MovAvgExecTime,MovAvgIntervalTime, HighIntervalSwitch, LowIntervalSwitch, "
            + "HighSwitchExecTime, LowSwitchExecTime, TotalHighSwitchExecTime, "
            + "TotalLowSwitchExecTime) "
            + "SELECT ?,?,0,0,0,0,0,0,0,0,0,0,0,0,0,0 WHERE NOT EXISTS "
            + "(SELECT * FROM PeriodicExecutorMetrics WHERE PluginName = ?)";
    /**
     * Same insert-if-absent shape, with seven zeros for the seven columns after PluginType.
     */
    public static final String gsSqlInitializeGenericExecutorMetrics = "INSERT INTO GenericExecutorMetrics "
            + "(PluginName, PluginType, IterationCount, MovAvgCpuUsage, MovAvgMemSize, "
            + "CPUViolationCount,MemoryViolationCount, ExceptionCount, "
            + "MovAvgExecTime) "
            + "SELECT ?,?,0,0,0,0,0,0,0 WHERE NOT EXISTS "
            + "(SELECT * FROM GenericExecutorMetrics WHERE PluginName = ?)";

    /**
     * The three executor update statements take the same eight parameters in the same order, with
     * PluginName last, so one binding routine can serve any of the three tables.
     */
    public static final String gsSqlUpdateDaemonExecutorMetrics = "UPDATE DaemonExecutorMetrics "
            + "SET IterationCount=?,MovAvgCpuUsage=?,MovAvgMemSize=?,"
            + "CPUViolationCount=?,MemoryViolationCount=?,ExceptionCount=?,"
            + "MovAvgExecTime=? WHERE PluginName=?";
    public static final String gsSqlUpdatePeriodicExecutorMetrics = "UPDATE PeriodicExecutorMetrics "
            + "SET IterationCount=?,MovAvgCpuUsage=?,MovAvgMemSize=?,"
            + "CPUViolationCount=?,MemoryViolationCount=?,ExceptionCount=?,"
            + "MovAvgExecTime=? WHERE PluginName=?";
    public static final String gsSqlUpdateGenericExecutorMetrics = "UPDATE GenericExecutorMetrics "
            + "SET IterationCount=?,MovAvgCpuUsage=?,MovAvgMemSize=?,"
            + "CPUViolationCount=?,MemoryViolationCount=?,ExceptionCount=?,"
            + "MovAvgExecTime=? WHERE PluginName=?";
    /**
     * Six parameters: the five message and queue values in the listed order, then PluginName.
     */
    public static final String gsSqlUpdateDaemonMsgMetrics = "UPDATE DaemonExecutorMetrics "
            + "SET MovAvgMsgProcTime = ?,MovAvgMsgLoad =?, "
            + "SleepTime=?,MaxQueueSize=?,AvgQueueSize = ? "
            + "WHERE PluginName = ?";
    public static final String gsSqlUpdatePeriodicIntervalMetrics = "UPDATE PeriodicExecutorMetrics "
            + "SET MovAvgIntervalTime = ? WHERE PluginName = ?";
    /**
     * Zeroes only the moving averages; IterationCount and the violation and exception counters
     * keep their values.
     */
    public static final String gsSqlResetDaemonExecutorMetrics = "UPDATE DaemonExecutorMetrics "
            + "SET MovAvgCpuUsage=0, MovAvgMemSize=0, MovAvgExecTime=0, "
            + "MovAvgMsgProcTime=0, MovAvgMsgLoad=0 "
            + "WHERE PluginName=?";
    public static final String gsSqlResetPeriodicExecutorMetrics = "UPDATE PeriodicExecutorMetrics "
            + "SET MovAvgCpuUsage=0, MovAvgMemSize=0, MovAvgExecTime=0, MovAvgIntervalTime=0 "
            + "WHERE PluginName=?";
    public static final String gsSqlResetGenericExecutorMetrics = "UPDATE GenericExecutorMetrics "
            + "SET MovAvgCpuUsage=0, MovAvgMemSize=0, MovAvgExecTime=0 "
            + "WHERE PluginName=?";
    /**
     * JDBC result columns are 1-based, so MaxQueueSize is column 1 and AvgQueueSize column 2.
     */
    public static final String gsSqlRetrieveDaemonQueueMetrics = "SELECT MaxQueueSize, AvgQueueSize "
            + "FROM DaemonExecutorMetrics WHERE PluginName = ?";
    public static final String gsSqlRetrievePeriodicSwitchMetrics
            = "SELECT HighIntervalSwitch, LowIntervalSwitch, HighSwitchExecTime, LowSwitchExecTime, "
            + "TotalHighSwitchExecTime, TotalLowSwitchExecTime "
            + "from PeriodicExecutorMetrics WHERE PluginName = ?";
    /**
     * Selects the same seven columns, in the same order, that the generic update statement writes,
     * so a fetched row can be bound back without reordering.
     */
    public static final String gsSqlRetrieveGenericExecutorMetrics = "SELECT IterationCount, MovAvgCpuUsage,"
            + "MovAvgMemSize, CPUViolationCount, MemoryViolationCount,"
            + "ExceptionCount, MovAvgExecTime FROM GenericExecutorMetrics WHERE PluginName = ?";
    /**
     * Updates one direction of interval switching at a time: three values, then PluginName; the
     * low-switch statement below has the same shape.
     */
    public static final String gsSqlUpdatePeriodicHighSwitchMetrics = "UPDATE PeriodicExecutorMetrics "
            + "SET HighIntervalSwitch =?, HighSwitchExecTime=?, TotalHighSwitchExecTime=? "
            + "WHERE PluginName=?";
    public static final String gsSqlUpdatePeriodicLowSwitchMetrics = "UPDATE PeriodicExecutorMetrics "
            + "SET LowIntervalSwitch =?, LowSwitchExecTime =?, TotalLowSwitchExecTime=? "
            + "WHERE PluginName=?";

    // External script plugin constants
    public static final String gsError = "Error";
    public static final String gsOutput = "Output";
    public static final String gsTimeout = "Timeout";
    public static final String gsPayload = "payload";
    public static final String gsAbstract = "abstract";
    public static final String gsSetScript = "setScript";
    public static final String gsSetSource = "setSource";
    public static final String gsCatCommand = "cat %s";
    public static final String gsPublishData = "publishData";
    public static final String gsShellCmd = "/bin/bash";
    public static final String gsShellCmdOption = "-c";
    public static final String gsCommand = "%s";
    /**
     * Argument vector for running a command through bash -c: the third slot is a format for the
     * command string. Final fixes only the array reference, so its three slots stay writable and
     * are shared by every reader.
     */
    public static final String[] gsCommandTemplate = {gsShellCmd, gsShellCmdOption, gsCommand};
    /**
     * Sources the script file, then bash's declare -F prints the function name and exits 0 only
     * when that function is defined; the first %s is the script path, the second the function
     * name.
     */
    public static final String gsValidateScriptPluginCmd = "source %s; declare -F %s";
    /**
     * Fully qualified class names held as strings, so the compiler does not check them and a
     * package or class rename must be mirrored here.
     */
    public static final String ondemandScriptClass ="com.vmware.stellar.subprocess.OnDemandScriptPlugin";
    public static final String onetimeScriptClass ="com.vmware.stellar.subprocess.OneTimeScriptPlugin";
    public static final String periodicScriptClass ="com.vmware.stellar.subprocess.PeriodicScriptPlugin";
    public static final String thresholdScriptClass ="com.vmware.stellar.subprocess.ThresholdScriptPlugin";

    // Socket constants
    public static final String DEFAULT_PUBLISHER_HOST = "127.0.0.1";
    public static final int DEFAULT_PUBLISHER_PORT = 3023;
    public static final int DEFAULT_SOCKET_SEND_BUFFER_SIZE = 165536;
    public static final int DEFAULT_SOCKET_RECV_BUFFER_SIZE = 165536;

    // Authentication
    public static final String gsAuthenticationPlugin = "com.vmware.stellar.plugin.Authenticate";
    public static final String gsAuthenticateMethod = "authenticate";
    public static final String gsAuthenticationFailed = "Authentication failed for the given credentials";
    public static final String gsClientSubscriptionNotFound = "User not subscribed to any available topics.  " +
            "Terminating connection.";

    // Methods not implemented
    public static final String gsMethodNotImplemented = "This method has no implementation, " +
            "should be overridden in derived class";

    // WebSockets
    public static final String gsWsReplyHeader = "HTTP/1.1 101 Switching Protocols\r\nConnection: " +
            "Upgrade\r\nUpgrade: websocket\r\nSec-WebSocket-Accept: %s" + Constants.gsEndString +
            Constants.gsEndString;
    /**
     * Group 1 captures the header value; Java's default '.' stops at \r and \n, so the capture
     * excludes the line ending.
     */
    public static final String gsWebSocketKey = "Sec-WebSocket-Key: (.*)";
    public static final String gsWebSocketAccept = "Sec-WebSocket-Accept: (.*)";
    public static final String gsMessageFormat = "x-compress-msg: (.*)";
    /**
     * Fixed GUID from the WebSocket protocol: the server appends it to the client key, hashes with
     * SHA-1 and base64-encodes the result to form Sec-WebSocket-Accept.
     */
    public static final String gsWsMagicKey = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * The three %s slots take, in order, the request path, the client's base64 key and the Host
     * value.
     */
    public static final String gsWsRequestHeader = "GET %s HTTP/1.1\r\nUpgrade: websocket\r\nConnection: " +
            "Upgrade\r\nSec-WebSocket-Key: %s\r\nSec-WebSocket-Version: 13\r\nHost: %s" +
            Constants.gsEndString + Constants.gsEndString;
    public static final String gsWsHandshakeFailed = "WebSocket handshake failed, security key mismatch";
    public static final String gsWsAttackAttemptDetected = "Attack attempt on WebSocket detected, " +
            "closing connection";
    public static final String gsWsLVMethodNotImplemented = "This method is not implemented; " +
            "however LV is built-in at protocol level with WebSockets.  Use send variant calls instead.";

    // Scheduler and offload info
    public static final String gsOffloadMsgDescription = "Plugin %s offloaded for either resource over" +
            "consumption or iteration count achievement";
    public static final String gsScheduler = "scheduler";
    public static final String gsSchedulerTopic = "offloadInfo";
    public static final String gsPathToConfigFolder = "/etc/vmware-observability/config/";

    public static final String gsDot = ".";
    /**
     * Escaped for regex APIs such as String.split: an unescaped "." matches every character and
     * splits "a.b" into an empty array, while this gives ["a", "b"].
     */
    public static final String gsDotRegex = "\\.";
    public static final String gsLockExtension = ".lck";

    public static final String gsDBPropertyFilePath = "/etc/vmware-vpx/vcdb.properties";
    /**
     * The only non-final field, so it is read at run time and can be reassigned, which changes the
     * value seen by every later reader.
     */
    public static String gsDefaultSqliteDbPath = "/storage/db/vmware-observability/stellar.db";
}
