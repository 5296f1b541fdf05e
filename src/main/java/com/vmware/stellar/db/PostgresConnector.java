package com.vmware.stellar.db;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Enums;
import com.vmware.stellar.common.MessageConstants;
import com.vmware.stellar.common.Settings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to connect with the PostgreSQL Database and perform CRUD operations on it
 * by taking care of the Postgres failure as during the failure the queries are
 * stored in the SQLITE and when Postgres is available then those queries are
 * executed in the PostgreSQL Database.
 * 
 *
 */

public class PostgresConnector extends DbConnector {

	/**
	 * Also stored as _dbUrl on each backup row, so several databases can share one SQLite file and
	 * each syncs only its own rows.
	 */
	private String moDbUrl;
	private Properties moDbProperties;

	/**
	 * The instance of the {@link SqliteConnector} used to persist the mutations
	 * in case of Postgres failure
	 */
	private SqliteConnector moSqlConnector;

	/**
	 * Boolean to indicate that the queries backed up in SQLITE are being
	 * synced to Postgres.
	 */
	private boolean _syncInProgress = false;

	private static Log mLogger = LogFactory.getLog(PostgresConnector.class
			.getCanonicalName());

	/**
	 * The type of connection to be used i.e., Postgres or SQLite This varibale
	 * is updated based on the state of the Postgres Database.
	 */
	private static Enums.EnumDbConnectionType _connectionType;

	/**
	 * Static block for loading the PostgreSQL driver
	 */
	static {
		// A missing driver is only logged, and the first connect attempt then fails.
		try {
			Class.forName(Constants.gsPostgresJdbcDriver);
		} catch (ClassNotFoundException e) {
			mLogger.error(String.format(MessageConstants.gsExceptionDetails,
					e.getLocalizedMessage()));
		}
		_connectionType = Enums.EnumDbConnectionType.postgres;
	}

	/**
	 * Private default constructor.
	 */
	private PostgresConnector() {

	}

	/**
	 * Parametrized Constructor to connect to Postgres Database.
	 * 
	 * @param dbPropertyFilePath
	 * @throws Exception
	 */
	public PostgresConnector(String dbPropertyFilePath) throws Exception {
		connectUsingPropertiesFile(dbPropertyFilePath);
	}

	/**
	 * Parametrized Constructor to connect to Postgres Database.
	 * 
	 * @param dbProperties
	 * @throws Exception
	 */
	public PostgresConnector(Properties dbProperties) throws Exception
	{
		connect(dbProperties);
	}

	/**
	 * Parametrized Constructor to connect to a Postgres Database.
	 * 
	 * @param hostName
	 * @param port
	 * @param dbName
	 * @param dbUserName
	 * @param dbPassword
	 * @throws SQLException
	 * @throws DbConnectorException
	 */
	public PostgresConnector(String hostName, int port, String dbName,
			String dbUserName, String dbPassword) throws SQLException,
			DbConnectorException {

		connect(hostName, port, dbName, dbUserName, dbPassword);
	}

	/*
	 * Creates the PostgreSQL url
	 */
	private String initDbUrl(String hostName, int port, String dbName) {

		return String.format(Constants.gsPostgresDbUrlTemplate, hostName, port,
				dbName);
	}

	/**
	 * Helper method to detect if a string is null or empty or just
	 * whitespaces.
	 * 
	 * @param string
	 *            - input string to be validated
	 * @return true if the input string is null, empty or just whitespaces,
	 *         else false.
	 */
	private boolean isNullOrEmpty(String string) {
		// Whitespace-only input counts as empty.
		return string == null || string.trim().isEmpty();
	}

	/**
	 * Detects if the PostgreSQL is reachable.
	 * 
	 * @return false on failing to connect to Postgres Database, else true.
	 */
	private boolean isPostgresReachable() {
		// On success the fresh connection replaces moConnection, so later super.execute calls use
		// it, and the replaced one is closed; on failure the previous connection is put back
		// unchanged.
		Connection backupConnection = moConnection;
		if (mLogger.isDebugEnabled()) {
			mLogger.debug(MessageConstants.gsDbConnectionRetry);
		}
		try {
			moConnection = DriverManager.getConnection(moDbUrl,
					moDbProperties);
			if (backupConnection != null) {
				backupConnection.close();
			}
		} catch (SQLException e) {
			mLogger.error(MessageConstants.gsDbConnectionFailed);
			moConnection = backupConnection;
			return false;
		}
		return true;
	}

	/**
	 * Sync the mutations present in the backup SQLITE database to
	 * PostgreSQL. Each query is removed from the backup SQLITE database
	 * once it has been pushed to PostgreSQL.
	 * 
	 * @throws PostgresDownException
	 *             - If connection to PostgreSQL goes down while pushing records
	 *             from the backup SQLITE database.
	 * @throws DbConnectorException
	 *             - If the backup database file can't be opened or locked
	 */
	private void syncToPostgres() throws DbConnectorException,
			PostgresDownException {
		try {
			String sqlDbFilePath = moDbProperties
					.getProperty(Constants.gsDatabaseBackupPath);
			// The monitor covers threads sharing this path string; the file lock below covers
			// other processes using the same backup file.
			synchronized (sqlDbFilePath) {
				FileLock lock = null;
				RandomAccessFile randomAccessFile = new RandomAccessFile(
						sqlDbFilePath, "rw");
				try {
					// tryLock returns null while another holder has the file; then nothing is
					// pushed and the connection type is left as it was.
					lock = randomAccessFile.getChannel().tryLock();
					if (lock != null) {
						executePendingQueries();
						// The switch back to Postgres happens only after the backlog is empty, so
						// new statements never run ahead of queued ones.
						_connectionType = Enums.EnumDbConnectionType.postgres;
					}
				} catch (PostgresDownException e) {
					mLogger.error(String.format(
							MessageConstants.gsSyncException, sqlDbFilePath));
					throw e;
				} finally {
					if (lock != null) {
						lock.release();
					}
					randomAccessFile.close();
				}
			}
		} catch (IOException e) {
			mLogger.error(String.format(MessageConstants.gsExceptionDetails,
					e.getLocalizedMessage()));
			throw new DbConnectorException(
					MessageConstants.gsIoExceptionPostgres);
		}
	}

	/**
	 * Executes all the queries from the DDL_BACKUP table in SQLITE and one by
	 * one deletes each query after it has been processed.
	 * 
	 * @throws PostgresDownException
	 *             - Thrown if PostgreSQL goes down while executing the queries
	 */

	private void executePendingQueries() throws PostgresDownException {
		// Rows are drained one at a time, lowest _id first, so queued statements reach Postgres in
		// the order they were backed up. The loop ends only when the SELECT returns no row for
		// this URL.
		_syncInProgress = true;
		while (_syncInProgress) {
			try {
				String ddlQuery = null;
				int _id = -1;
				ResultSet rs = moSqlConnector
						.query(Constants.gsSqlCheckBackupTable,
								moDbUrl);
				boolean hasMoreQueries = false;
				while (rs.next()) {
					hasMoreQueries = true;
					if (mLogger.isDebugEnabled()) {
						mLogger.debug(String.format(
								MessageConstants.gsDbSyncInfo,
								moDbProperties
										.getProperty(Constants.gsDatabaseBackupPath),
								moDbUrl));
					}
					ddlQuery = rs.getString("_ddlQuery");
					_id = rs.getInt("_id");
					try {
						super.execute(ddlQuery);
					} catch (DbConnectorException | SQLException e) {
						// The probe tells a bad statement from a lost server. If Postgres still
						// answers, the statement is copied to DDL_BACKUP_FAILED and deleted below,
						// so one failing query cannot block the rest of the queue.
						if (isPostgresReachable()) {
							mLogger.error(MessageConstants.gsQuerySyncFailed);
							moSqlConnector
									.execute(Constants.gsSqlInsertIntoFailedBackup,
											moDbUrl, ddlQuery);
						} else {
							// The row is not deleted here, so it stays first in the queue for the
							// next sync.
							mLogger.error(MessageConstants.gsDbConFailDuringSync);
							_syncInProgress = false;
							throw new PostgresDownException(
									MessageConstants.gsDbConFailDuringSync);
						}
					}
					// Reached both after success and after moving the row to DDL_BACKUP_FAILED, so
					// each row is handled exactly once.
					moSqlConnector.execute(Constants.gsSqlDeleteFromBackup, _id);
				}
				if (!hasMoreQueries) {
					_syncInProgress = false;
				}
			} catch (SQLException | DbConnectorException e) {
				mLogger.error(MessageConstants.gsQuerySyncFailed, e);
			}	finally {
				try {
					moSqlConnector.close();
				} catch (SQLException e) {
					mLogger.error(MessageConstants.gsDbCloseFail+moSqlConnector.getMoDbUrl());
				}
			}
		}
	}

	/**
	 * Returns the string representation of the 'object' type classes
	 * 
	 * @param value
	 * @return the SQL literal for the value, or null if the value is null
	 */
	private String getStringRep(Object value) {
		String valueStr = null;
		if (value == null) {
			valueStr = null;
		} else if (value instanceof java.util.Date) {
			// A plain date is written as a SQL date; java.sql's Date, Time and Timestamp already
			// print in SQL form.
			valueStr = String.format(Constants.gsQuotedStringTemplate,
					value.getClass() == Date.class
							? new java.sql.Date(((Date) value).getTime()) : value);
		} else if (value instanceof Short) {
			valueStr = String.format(Constants.gsQuotedStringTemplate, value.toString());
		} else if (value instanceof Boolean) {
			// Booleans are stored as true or false, which PostgreSQL reads as boolean.
			valueStr = "" + value;
		} else {
			// Numbers stay unquoted; for example, BigDecimal 12.50 gives 12.50.
			if (value instanceof BigDecimal) {
				valueStr = "" + value;
			} else if (value instanceof java.sql.Date) {
				valueStr = "" + value;
			} else if (value instanceof Long) {
				valueStr = "" + value;
			} else if (value instanceof Integer) {
				valueStr = "" + value;
			} else if (value instanceof Float) {
				valueStr = "" + value;
			} else if (value instanceof Double) {
				valueStr = "" + value;
			} else if (value instanceof byte[]) {
				// PostgreSQL's hex form of bytea, for example '\x6869'
				valueStr = String.format("'\\x%s'", HexFormat.of().formatHex((byte[]) value));
			} else {
				// Single quotes are doubled so the value stays one string literal
				valueStr = String.format(Constants.gsQuotedStringTemplate,
						value.toString().replace("'", "''"));
			}
		}
		return valueStr;
	}

	/**
	 * Backs-up all the mutations to the backup SQLITE database when ever
	 * PostgreSQL is down.
	 * 
	 * @param sql
	 *            - the DDL query.
	 * @param posArgs
	 *            - the positional arguments(the values which replace the
	 *            place-holders in the {@param sql}
	 * @return - number of rows affected
	 * @throws SQLException
	 * @throws DbConnectorException
	 */
	private int backupQueries(String sql, Object... posArgs)
			throws SQLException, DbConnectorException {
		try {
			// The SQLite store and both tables are created on the first backup; CREATE TABLE IF
			// NOT EXISTS makes a rerun against an existing file harmless.
			if (moSqlConnector == null) {
				moSqlConnector = new SqliteConnector(moDbProperties
						.getProperty(Constants.gsDatabaseBackupPath));
				_connectionType = Enums.EnumDbConnectionType.sqlite;
				moSqlConnector
						.execute(Constants.gsSqlCreateDdlBackup);

				moSqlConnector
						.execute(Constants.gsSqlCreateFailedDdlBackup);
			}
			int numOfPlaceHolders = 0;
			if (posArgs != null) {
				// Counts every '?' in the text. For example, "a=? AND b=?" has length 11 and 9
				// without '?', which gives 2. The count must equal the number of arguments.
				numOfPlaceHolders = sql.length()
						- sql.replace(Constants.gsDbPlaceHolder, "")
								.length();
				if (numOfPlaceHolders != posArgs.length) {
					mLogger.error(MessageConstants.gsMalformedSql);
					throw new DbConnectorException(
							MessageConstants.gsMalformedSql);
				}
				// Fill the place-holders of the original query only, so that
				// '?' or '$' inside a value is kept as it is
				StringBuilder filledSql = new StringBuilder();
				int start = 0;
				// Example: "UPDATE t SET a=? WHERE id=?" with ("x", 5) becomes "UPDATE t SET a='x'
				// WHERE id=5". A null argument is appended as the text null, which is the SQL NULL
				// literal.
				for (int i = 0; i < numOfPlaceHolders; ++i) {
					int placeHolder = sql.indexOf('?', start);
					filledSql.append(sql, start, placeHolder).append(
							getStringRep(posArgs[i]));
					start = placeHolder + 1;
				}
				sql = filledSql.append(sql.substring(start)).toString();
			}
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(MessageConstants.gsQueryBackup);
			}
			return moSqlConnector
					.execute(Constants.gsSqlInsertIntoBackup, moDbUrl,
							sql);
		} catch (SQLException | DbConnectorException e) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(MessageConstants.gsInternalDataBaseError
						+ String.format(MessageConstants.gsExceptionDetails,
								e.getLocalizedMessage()));
			}
			throw e;
		} finally {
			// Runs on success too, after the insert has produced its row count.
			moSqlConnector.close();
		}
	}

	/**
	 * Connects to the PostgreSQL Database once the connection details of the
	 * Database is passed. This method calls the super class method for creating
	 * the connection.
	 * 
	 * @param hostName
	 * @param port
	 * @param dbName
	 * @param dbUserName
	 * @param dbPassword
	 * @throws SQLException
	 * @throws DbConnectorException
	 */
	public void connect(String hostName, int port, String dbName,
			String dbUserName, String dbPassword) throws SQLException,
			DbConnectorException {

		if (hostName == null || dbName == null || dbUserName == null
				|| dbPassword == null) {
			mLogger.error(MessageConstants.gsDbArgumentsMissing);
			throw new DbConnectorException(
					MessageConstants.gsDbArgumentsMissing);
		}

		// Create the connection URL
		moDbUrl = initDbUrl(hostName, port, dbName);
		moDbProperties = getDefaultProperties();
		moDbProperties.put(Constants.gsDatabaseUser, dbUserName);
		moDbProperties.put(Constants.gsDatabasePassword, dbPassword);
		moDbProperties.put(Constants.gsDatabaseAutoReconnect, Constants.gsDbAutoReconnectValue);
		moDbProperties.put(Constants.gsDatabaseMaxReconnects, Constants.gsDbMaxReconnectsValue);
		// The user name and password travel in the properties, not in the URL.
		super.connect(moDbUrl, moDbProperties);
		_connectionType = Enums.EnumDbConnectionType.postgres;
	}
	
	/**
	 * Connects to the PostgreSQL Database once the connection details of the
	 * Database is passed. This method calls the super class method for creating
	 * the connection.
	 * @param dbProperties
	 * @throws Exception
	 */
	public void connect(Properties dbProperties) throws Exception {
		// The file uses the key "username", but the driver property below is "user".
		if (isNullOrEmpty(dbProperties.getProperty(Constants.gsDbPropUserName))
				|| isNullOrEmpty(dbProperties.getProperty(Constants.gsDatabasePassword))
				|| isNullOrEmpty(dbProperties.getProperty(Constants.gsDbPropUrl))) {
			throw new DbConnectorException(
					MessageConstants.gsInvalidPropertyFile);
		}

		// Create the connection URL
		moDbUrl = dbProperties.getProperty(Constants.gsDbPropUrl);
		moDbProperties = getDefaultProperties();
		moDbProperties.put(Constants.gsDatabaseUser,
				dbProperties.getProperty(Constants.gsDbPropUserName));
		moDbProperties.put(Constants.gsDatabasePassword,
				dbProperties.getProperty(Constants.gsDatabasePassword));
		moDbProperties.put(Constants.gsDatabaseAutoReconnect,
				dbProperties.getProperty(Constants.gsDatabaseAutoReconnect,
						Constants.gsDbAutoReconnectValue));
		moDbProperties.put(Constants.gsDatabaseMaxReconnects,
				dbProperties.getProperty(Constants.gsDatabaseMaxReconnects,
						Constants.gsDbMaxReconnectsValue));
		moDbProperties.put(Constants.gsDatabaseBackupPath,
				dbProperties.getProperty(Constants.gsDatabaseBackupPath,
						Constants.gsDefaultSqliteDbPath));
		super.connect(moDbUrl, moDbProperties);
		_connectionType = Enums.EnumDbConnectionType.postgres;
	}

	/**
	 * Connects to the PostgreSQL Database by parsing the Database properties
	 * mentioned inside the property file.
	 * 
	 * @param propertyFilePath
	 * @throws Exception
	 */
	public void connectUsingPropertiesFile(String propertyFilePath)
			throws Exception {
		try {
			File propertyFile = new File(propertyFilePath);
			if (isNullOrEmpty(propertyFilePath) || !propertyFile.isFile()) {
				throw new DbConnectorException(Constants.gsInvalidPropertyFilePath);
			}

			Settings props = new Settings();
			props.readFrom(propertyFile);
			connect(props.asProperties());
		} catch (DbConnectorException | IOException e) {
			mLogger.error(String.format(MessageConstants.gsExceptionDetails,
					e.getLocalizedMessage()));
			throw new DbConnectorException(e.getLocalizedMessage());
		} catch (Exception e) {
			mLogger.error(String.format(MessageConstants.gsExceptionDetails,
					e.getLocalizedMessage()));
			throw e;
		}
		// Uses the URL and properties stored by connect(Properties).
		super.connect(moDbUrl, moDbProperties);
		_connectionType = Enums.EnumDbConnectionType.postgres;
	}

	/**
	 * Connect to a PostgreSQL database using the already set Database URL
	 * and properties.
	 * 
	 * @throws SQLException
	 * @throws DbConnectorException
	 */
	@SuppressWarnings("unused")
	private void connect() throws SQLException, DbConnectorException {

		try {
			if (moDbUrl == null || moDbUrl.trim().isEmpty()) {
				throw new DbConnectorException(MessageConstants.gsDbUrlMissing
						+ MessageConstants.gsDbConnectionFailed);
			}

			if (moDbProperties == null || moDbProperties.isEmpty()) {
				throw new DbConnectorException(
						MessageConstants.gsDbPropertiesMissing
								+ MessageConstants.gsDbConnectionFailed);
			}
			mLogger.info(String.format(MessageConstants.gsDbConnectionInfo,
					moDbUrl));
			moConnection = DriverManager
					.getConnection(moDbUrl, moDbProperties);

			// A new connection starts with no statement or result set from the old one.
			moStatement = null;
			moResultSet = null;
		} catch (SQLException | DbConnectorException e) {
			mLogger.error(String.format(MessageConstants.gsExceptionDetails,
					e.getLocalizedMessage()));
			// Failure leaves no connection rather than a stale one.
			moConnection = null;
			throw e;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.stellar.db.DbConnector#close()
	 */
	@Override
	public void close() throws SQLException {
		super.close();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.stellar.db.DbConnector#query(java.lang.String,
	 * java.lang.Object[])
	 */
	@Override
	protected ResultSet query(String sql, Object... args) throws SQLException,
			DbConnectorException {
		return super.query(sql, args);
	}

	/**
	 * Executes the DDL statements, if Postgres is down then add those statments
	 * into the backup SQLITE database otherwise execute them in the PostgreSQL
	 * Database.
	 * 
	 * @param sql
	 *            - DDL statements.
	 * @param posArgs
	 *            - positional arguments.
	 * @return - number of rows affected.
	 * @throws SQLException
	 * @throws DbConnectorException
	 */
	@Override
	public int execute(String sql, Object... posArgs) throws SQLException,
			DbConnectorException {
		if (_connectionType == Enums.EnumDbConnectionType.postgres) {
			try {
				return super.execute(sql, posArgs);
			} catch (SQLException | DbConnectorException e) {
				mLogger.error(MessageConstants.gsUnableToExecute
						+ String.format(MessageConstants.gsExceptionDetails,
								e.getLocalizedMessage()));
				// During a sync, a failing statement is queued even though Postgres is up, so it
				// lands behind the statements still waiting in SQLite. Otherwise a reachable
				// server means the statement itself failed, and the error goes back to the caller.
				if (!isPostgresReachable() || _syncInProgress) {
					_connectionType = Enums.EnumDbConnectionType.sqlite;
					if (mLogger.isDebugEnabled()) {
						mLogger.debug(MessageConstants.gsQueryBackup);
					}
					return backupQueries(sql, posArgs);
				} else {
					mLogger.error(String.format(MessageConstants.gsExceptionDetails,
							e.getLocalizedMessage()));
					throw e;
				}
			}
		} else {
			// In SQLite mode every call probes Postgres, and a successful probe drains the queue
			// before this statement runs.
			if (isPostgresReachable()) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug(MessageConstants.gsPostgresUpExecuteQueue);
				}
				try {
					syncToPostgres();
					// After a full drain the type is postgres again, so this call takes the direct
					// path.
					return execute(sql, posArgs);
				} catch (PostgresDownException e) {
					mLogger.debug(MessageConstants.gsPostgresDownQueueProgress);
					// The sync stopped partway, so this statement is queued after the rows that
					// remain.
					return backupQueries(sql, posArgs);
				}
			} else {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug(MessageConstants.gsPostgresDownQueueProgress);
				}
				return backupQueries(sql, posArgs);
			}
		}
	}
}
