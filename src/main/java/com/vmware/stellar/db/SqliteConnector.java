package com.vmware.stellar.db;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.MessageConstants;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Connector to a SQLite database file.
 */
public class SqliteConnector extends DbConnector {

    /**
     * Opens the SQLite database file, creating it if it is not there.
     *
     * @param dbFilePath
     *            - the path of the database file
     * @throws SQLException
     * @throws DbConnectorException
     *             - if the SQLite driver is missing
     */
    public SqliteConnector(String dbFilePath) throws SQLException, DbConnectorException {
        try {
            Class.forName(Constants.gsSqliteJdbcDriver);
        } catch (ClassNotFoundException e) {
            throw new DbConnectorException(String.format(MessageConstants.gsExceptionDetails,
                    e.getLocalizedMessage()));
        }
        connect(String.format(Constants.gsSqliteDbUrlTemplate, dbFilePath), new Properties());
    }
}
