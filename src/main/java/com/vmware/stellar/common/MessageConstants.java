/*
 * Fixed texts for the log entries and exception messages of the database connectors and the script
 * plugins. Texts holding %s or %d are filled in with String.format by their callers, and several
 * end in a space so that another message can be concatenated after them.
 */
package com.vmware.stellar.common;

/**
 * Texts for log entries and exceptions. The ones with %s are format strings for String.format.
 */
public class MessageConstants {

    // Database connectors
    public static final String gsExceptionDetails = "Exception details: %s";
    public static final String gsDbArgumentsMissing = "Host, database, user name and password are all required";
    public static final String gsInvalidPropertyFile = "The properties need non-empty url, username and password";
    /**
     * Ends in a space because DbConnector.connect appends gsDbConnectionFailed to it, giving "The
     * database URL is missing. Unable to connect to the database".
     */
    public static final String gsDbUrlMissing = "The database URL is missing. ";
    public static final String gsDbPropertiesMissing = "The database properties are missing. ";
    public static final String gsDbConnectionFailed = "Unable to connect to the database";
    public static final String gsDbConnectionInfo = "Connecting to the database at %s";
    public static final String gsDbConnectionRetry = "Trying to reach PostgreSQL";
    public static final String gsDbCloseFail = "Unable to close the connection to ";
    public static final String gsUnableToExecute = "Unable to execute the statement. ";
    public static final String gsInternalDataBaseError = "Internal database error. ";
    public static final String gsMalformedSql = "The number of place-holders differs from the number of arguments";
    public static final String gsQueryBackup = "Storing the statement in the backup SQLite database";
    public static final String gsPostgresUpExecuteQueue = "PostgreSQL is reachable again, running the queued statements";
    public static final String gsPostgresDownQueueProgress = "PostgreSQL is down, queueing the statement";
    public static final String gsDbSyncInfo = "Replaying a statement queued in %s for %s";
    public static final String gsQuerySyncFailed = "A queued statement failed and is moved to DDL_BACKUP_FAILED";
    public static final String gsDbConFailDuringSync = "The connection to PostgreSQL was lost while replaying the queue";
    public static final String gsSyncException = "Replaying the queue in %s stopped";
    public static final String gsIoExceptionPostgres = "Unable to open or lock the backup database file";

    // Script plugins
    public static final String gsInvalidJson = "The script output is not a JSON object";
    /**
     * ScriptPluginUtils.extractMessage fills %s with the topic key when a publishData element is
     * not an object holding it.
     */
    public static final String gsImproperJsonFormat = "The script output lacks \"%s\"";
    public static final String gsSourceNotSet = "The plugin's source is not set";
    /**
     * SubProcess fills %s with the function's trimmed standard error when the function exits with
     * a non-zero status.
     */
    public static final String gsSubProcFailed = "The script function failed: %s";
    /**
     * %d takes the time-out in seconds; SubProcess kills the process and its descendants before
     * throwing with this text.
     */
    public static final String gsSubProcTimeout = "The script function ran past %d seconds";
}
