package com.vmware.stellar.db;

/**
 * Thrown when PostgreSQL goes down while the queued statements are replayed. It extends neither
 * SQLException nor DbConnectorException, so the replay loop's handler for those lets it through.
 */
public class PostgresDownException extends Exception {

    private static final long serialVersionUID = 1L;

    public PostgresDownException(String message) {
        super(message);
    }
}
