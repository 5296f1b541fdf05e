package com.vmware.stellar.db;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.MessageConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the JDBC connectors: holds one connection, opened again with the stored URL and
 * properties whenever a statement finds it closed, and runs statements with positional arguments.
 */
public class DbConnector {

    protected Connection moConnection;
    protected PreparedStatement moStatement;
    protected ResultSet moResultSet;

    private String moDbUrl;
    private Properties moDbProperties;

    private static Log mLogger = LogFactory.getLog(DbConnector.class.getCanonicalName());

    /**
     * Opens a connection to the database and keeps the URL and properties for reconnecting.
     *
     * @param url
     *            - the JDBC URL
     * @param properties
     *            - the driver properties
     * @throws SQLException
     * @throws DbConnectorException
     *             - if the URL is missing
     */
    public void connect(String url, Properties properties) throws SQLException,
            DbConnectorException {
        if (url == null || url.trim().isEmpty()) {
            throw new DbConnectorException(MessageConstants.gsDbUrlMissing
                    + MessageConstants.gsDbConnectionFailed);
        }
        moDbUrl = url;
        moDbProperties = properties;
        mLogger.info(String.format(MessageConstants.gsDbConnectionInfo, url));
        moConnection = DriverManager.getConnection(url, properties);
    }

    /*
     * Connects again with the stored URL and properties when there is no open connection.
     */
    private void reconnectIfClosed() throws SQLException, DbConnectorException {
        if (moConnection == null || moConnection.isClosed()) {
            connect(moDbUrl, moDbProperties);
        }
    }

    /**
     * Closes the result set, the statement and the connection.
     *
     * @throws SQLException
     */
    public void close() throws SQLException {
        if (moResultSet != null) {
            moResultSet.close();
        }
        if (moStatement != null) {
            moStatement.close();
        }
        if (moConnection != null) {
            moConnection.close();
        }
    }

    /**
     * Runs a query. The result set stays open until the next query or close().
     *
     * @param sql
     *            - the query, with ? for each argument
     * @param args
     *            - the positional arguments
     * @return the query's result set
     * @throws SQLException
     * @throws DbConnectorException
     */
    protected ResultSet query(String sql, Object... args) throws SQLException,
            DbConnectorException {
        reconnectIfClosed();
        if (moStatement != null) {
            moStatement.close();
        }
        moStatement = prepare(sql, args);
        moResultSet = moStatement.executeQuery();
        return moResultSet;
    }

    /**
     * Runs a statement on a statement of its own, so an open query's result set stays usable.
     *
     * @param sql
     *            - the statement, with ? for each argument
     * @param posArgs
     *            - the positional arguments
     * @return the number of rows affected
     * @throws SQLException
     * @throws DbConnectorException
     */
    public int execute(String sql, Object... posArgs) throws SQLException,
            DbConnectorException {
        reconnectIfClosed();
        try (PreparedStatement statement = prepare(sql, posArgs)) {
            return statement.executeUpdate();
        }
    }

    /*
     * Prepares the statement and binds the arguments to its place-holders in order.
     */
    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement statement = moConnection.prepareStatement(sql);
        for (int i = 0; args != null && i < args.length; ++i) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    /**
     * @return the properties that every connection starts from
     */
    protected Properties getDefaultProperties() {
        Properties properties = new Properties();
        properties.put(Constants.gsDatabaseBackupPath, Constants.gsDefaultSqliteDbPath);
        return properties;
    }

    /**
     * @return the JDBC URL of the last connect
     */
    public String getMoDbUrl() {
        return moDbUrl;
    }
}
