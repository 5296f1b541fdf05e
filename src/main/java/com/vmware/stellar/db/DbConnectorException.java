package com.vmware.stellar.db;

/**
 * Thrown when a database connector is given wrong arguments or can't do its work.
 */
public class DbConnectorException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbConnectorException(String message) {
        super(message);
    }
}
