/*
 * Answers JDBC metadata queries for a NetConnection. Table, column and table-type lookups run SQL
 * against INFORMATION_SCHEMA through that connection and return its result sets. Most other
 * queries return fixed text, zero, false or an empty NetResultSet made by empty(). Catalog
 * arguments are ignored throughout, and null schema, table or column patterns widen to "%". The
 * connection's url and user fields supply getURL and getUserName, and getConnection hands the same
 * connection back.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;

/**
 * 服务器连接的DatabaseMetaData。表和列取自实例H2数据库的INFORMATION_SCHEMA，其它信息为空。
 */
public class NetDatabaseMetaData implements DatabaseMetaData {
	/**
	 * Runs every query, is handed back by getConnection, and owns each empty result set.
	 */
	private NetConnection conn;

	public NetDatabaseMetaData(NetConnection conn) {
		this.conn = conn;
	}

	/**
	 * Makes a fresh NetResultSet on each call, over a RowSet built from an empty ArrayList; every
	 * listing this class does not support returns one of these.
	 */
	private ResultSet empty() throws SQLException {
		return new NetResultSet(conn, new RowSet(new ArrayList()));
	}

	/**
	 * Read from the connection's field at call time, so it reflects whatever the NetConnection
	 * holds then.
	 */
	public String getURL() throws SQLException {
		return conn.url;
	}

	public String getUserName() throws SQLException {
		return conn.user;
	}

	public String getDatabaseProductName() throws SQLException {
		return "HGSQL";
	}

	public String getDatabaseProductVersion() throws SQLException {
		return "8.0.6";
	}

	public String getDriverName() throws SQLException {
		return "HGSQL JDBC";
	}

	public String getDriverVersion() throws SQLException {
		return "8.0.6";
	}

	public int getDriverMajorVersion() {
		return 8;
	}

	public int getDriverMinorVersion() {
		return 0;
	}

	/**
	 * Double quote, the SQL standard identifier delimiter that H2 also uses for names such as
	 * "Order Lines".
	 */
	public String getIdentifierQuoteString() throws SQLException {
		return "\"";
	}

	/**
	 * The catalog argument plays no part. Schema and table patterns are LIKE patterns with no
	 * escape character (see getSearchStringEscape). Columns are aliased to the JDBC names
	 * TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE and REMARKS, and rows come back ordered by
	 * schema, then table.
	 */
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT TABLE_CATALOG TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, TABLE_TYPE, REMARKS"
				+ " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA LIKE ? AND TABLE_NAME LIKE ?");
		// A null or zero-length types array adds no type filter, so every table type is listed;
		// otherwise one placeholder is appended per requested type.
		boolean byType = types != null && types.length > 0;
		if (byType) {
			// For types {"TABLE","VIEW"} this appends " AND TABLE_TYPE IN (?,?)", whose
			// placeholders become parameters 3 and 4.
			sql.append(" AND TABLE_TYPE IN (");
			for (int i = 0; i < types.length; i++) {
				sql.append(i == 0 ? "?" : ",?");
			}
			sql.append(")");
		}
		sql.append(" ORDER BY TABLE_SCHEMA, TABLE_NAME");
		PreparedStatement ps = conn.prepareStatement(sql.toString());
		// Parameters 1 and 2 must follow the order of the two LIKE conditions in the base query; a
		// null pattern becomes "%", which matches every name.
		ps.setString(1, schemaPattern == null ? "%" : schemaPattern);
		ps.setString(2, tableNamePattern == null ? "%" : tableNamePattern);
		if (byType) {
			for (int i = 0; i < types.length; i++) {
				// Type values start at parameter 3, right after the two patterns; with
				// {"TABLE","VIEW"}, parameter 3 gets "BASE TABLE" and parameter 4 gets "VIEW".
				ps.setString(3 + i, "TABLE".equals(types[i]) ? "BASE TABLE" : types[i]); // H2的表类型为BASE TABLE
			}
		}
		// The prepared statement is not closed here; the caller receives its result set directly.
		return ps.executeQuery();
	}

	/**
	 * Catalog is ignored and null patterns become "%". Only eight columns come back: TABLE_CAT,
	 * TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE, TYPE_NAME, ORDINAL_POSITION and
	 * IS_NULLABLE, ordered by schema, table and column position. TYPE_NAME keeps H2's own type
	 * text, so a 'CHARACTER VARYING' column reports that text with DATA_TYPE 12 (Types.VARCHAR),
	 * and a name absent from the CASE, such as 'UUID', falls to 1111 (Types.OTHER).
	 */
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		// DATA_TYPE为java.sql.Types的类型码,由H2的类型名得出
		PreparedStatement ps = conn.prepareStatement("SELECT TABLE_CATALOG TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, COLUMN_NAME,"
				+ " CASE DATA_TYPE WHEN 'CHARACTER' THEN 1 WHEN 'CHARACTER VARYING' THEN 12 WHEN 'VARCHAR_IGNORECASE' THEN 12 WHEN 'CHARACTER LARGE OBJECT' THEN 2005"
				+ " WHEN 'BINARY' THEN -2 WHEN 'BINARY VARYING' THEN -3 WHEN 'BINARY LARGE OBJECT' THEN 2004 WHEN 'BOOLEAN' THEN 16 WHEN 'TINYINT' THEN -6"
				+ " WHEN 'SMALLINT' THEN 5 WHEN 'INTEGER' THEN 4 WHEN 'BIGINT' THEN -5 WHEN 'NUMERIC' THEN 2 WHEN 'DECFLOAT' THEN 2 WHEN 'REAL' THEN 7"
				+ " WHEN 'DOUBLE PRECISION' THEN 8 WHEN 'DATE' THEN 91 WHEN 'TIME' THEN 92 WHEN 'TIME WITH TIME ZONE' THEN 2013 WHEN 'TIMESTAMP' THEN 93"
				+ " WHEN 'TIMESTAMP WITH TIME ZONE' THEN 2014 WHEN 'JAVA_OBJECT' THEN 2000 WHEN 'ARRAY' THEN 2003 ELSE 1111 END DATA_TYPE,"
				+ " DATA_TYPE TYPE_NAME, ORDINAL_POSITION, IS_NULLABLE"
				+ " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA LIKE ? AND TABLE_NAME LIKE ? AND COLUMN_NAME LIKE ? ORDER BY TABLE_SCHEMA, TABLE_NAME, ORDINAL_POSITION");
		// Parameter order follows the WHERE clause: schema, then table, then column pattern.
		ps.setString(1, schemaPattern == null ? "%" : schemaPattern);
		ps.setString(2, tableNamePattern == null ? "%" : tableNamePattern);
		ps.setString(3, columnNamePattern == null ? "%" : columnNamePattern);
		return ps.executeQuery();
	}

	/**
	 * Lists the distinct TABLE_TYPE values as stored, so base tables appear as "BASE TABLE", the
	 * text getTables substitutes for the JDBC name TABLE.
	 */
	public ResultSet getTableTypes() throws SQLException {
		return conn.executeQuery("SELECT DISTINCT TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES ORDER BY TABLE_TYPE");
	}

	/**
	 * Succeeds only when this object is already an instance of iface and returns itself, since no
	 * delegate is unwrapped; a null iface throws NullPointerException from isInstance.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("不是" + iface.getName());
	}

	/**
	 * Uses the same instance test as unwrap, so true here means unwrap will succeed.
	 */
	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface.isInstance(this);
	}

	/**
	 * This and every boolean capability query below return false whatever their arguments, and
	 * none of them consults the connection.
	 */
	public boolean allProceduresAreCallable() throws SQLException {
		return false;
	}

	public boolean allTablesAreSelectable() throws SQLException {
		return false;
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return false;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	/**
	 * The int argument, a ResultSet type constant in JDBC, is ignored here, as it is in the other
	 * visibility and detection queries.
	 */
	public boolean deletesAreDetected(int i) throws SQLException {
		return false;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}

	/**
	 * Listings like this one return empty(); the string arguments, which JDBC treats as catalog,
	 * schema and name patterns, are never read.
	 */
	public ResultSet getAttributes(String string, String string1, String string2, String string3) throws SQLException {
		return empty();
	}

	public ResultSet getBestRowIdentifier(String string, String string1, String string2, int i, boolean b) throws SQLException {
		return empty();
	}

	/**
	 * Catalogs are not modelled: the separator and term are empty and getCatalogs returns empty(),
	 * in line with getTables and getColumns ignoring their catalog argument.
	 */
	public String getCatalogSeparator() throws SQLException {
		return "";
	}

	public String getCatalogTerm() throws SQLException {
		return "";
	}

	public ResultSet getCatalogs() throws SQLException {
		return empty();
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		return empty();
	}

	public ResultSet getColumnPrivileges(String string, String string1, String string2, String string3) throws SQLException {
		return empty();
	}

	/**
	 * Returns the NetConnection given to the constructor, not a new connection.
	 */
	public Connection getConnection() throws SQLException {
		return conn;
	}

	public ResultSet getCrossReference(String string, String string1, String string2, String string3, String string4, String string5) throws SQLException {
		return empty();
	}

	/**
	 * Numeric database versions are 0 and 0; only the product version string carries a value.
	 */
	public int getDatabaseMajorVersion() throws SQLException {
		return 0;
	}

	public int getDatabaseMinorVersion() throws SQLException {
		return 0;
	}

	/**
	 * 0 is the value of Connection.TRANSACTION_NONE, and supportsTransactionIsolationLevel agrees
	 * by returning false for every level.
	 */
	public int getDefaultTransactionIsolation() throws SQLException {
		return 0;
	}

	public ResultSet getExportedKeys(String string, String string1, String string2) throws SQLException {
		return empty();
	}

	public String getExtraNameCharacters() throws SQLException {
		return "";
	}

	public ResultSet getFunctionColumns(String string, String string1, String string2, String string3) throws SQLException {
		return empty();
	}

	public ResultSet getFunctions(String string, String string1, String string2) throws SQLException {
		return empty();
	}

	public ResultSet getImportedKeys(String string, String string1, String string2) throws SQLException {
		return empty();
	}

	public ResultSet getIndexInfo(String string, String string1, String string2, boolean b, boolean b1) throws SQLException {
		return empty();
	}

	public int getJDBCMajorVersion() throws SQLException {
		return 0;
	}

	public int getJDBCMinorVersion() throws SQLException {
		return 0;
	}

	/**
	 * In JDBC a 0 from these getMax methods means the limit is unknown or absent, and every one of
	 * them, through getMaxUserNameLength, returns 0.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnNameLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInIndex() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInTable() throws SQLException {
		return 0;
	}

	/**
	 * Here too, 0 means no connection cap is reported.
	 */
	public int getMaxConnections() throws SQLException {
		return 0;
	}

	public int getMaxCursorNameLength() throws SQLException {
		return 0;
	}

	public int getMaxIndexLength() throws SQLException {
		return 0;
	}

	public int getMaxProcedureNameLength() throws SQLException {
		return 0;
	}

	public int getMaxRowSize() throws SQLException {
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	public int getMaxStatementLength() throws SQLException {
		return 0;
	}

	public int getMaxStatements() throws SQLException {
		return 0;
	}

	public int getMaxTableNameLength() throws SQLException {
		return 0;
	}

	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	public int getMaxUserNameLength() throws SQLException {
		return 0;
	}

	/**
	 * The function lists below are empty strings, which JDBC reads as empty comma-separated lists.
	 */
	public String getNumericFunctions() throws SQLException {
		return "";
	}

	/**
	 * No primary, imported, exported or cross-reference keys are reported, even for tables that
	 * getTables lists, because all four listings return empty().
	 */
	public ResultSet getPrimaryKeys(String string, String string1, String string2) throws SQLException {
		return empty();
	}

	public ResultSet getProcedureColumns(String string, String string1, String string2, String string3) throws SQLException {
		return empty();
	}

	public String getProcedureTerm() throws SQLException {
		return "";
	}

	public ResultSet getProcedures(String string, String string1, String string2) throws SQLException {
		return empty();
	}

	public ResultSet getPseudoColumns(String string, String string1, String string2, String string3) throws SQLException {
		return empty();
	}

	public int getResultSetHoldability() throws SQLException {
		return 0;
	}

	/**
	 * ROWID_UNSUPPORTED tells callers not to rely on RowId values from this connection.
	 */
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	public String getSQLKeywords() throws SQLException {
		return "";
	}

	public int getSQLStateType() throws SQLException {
		return 0;
	}

	public String getSchemaTerm() throws SQLException {
		return "";
	}

	/**
	 * Both getSchemas overloads return empty(); schema names reach callers only through the
	 * TABLE_SCHEM column of getTables and getColumns.
	 */
	public ResultSet getSchemas() throws SQLException {
		return empty();
	}

	public ResultSet getSchemas(String string, String string1) throws SQLException {
		return empty();
	}

	/**
	 * With no escape string, '_' and '%' in names passed as patterns stay wildcards, so the table
	 * pattern "A_B" in getTables also matches "AXB".
	 */
	public String getSearchStringEscape() throws SQLException {
		return "";
	}

	public String getStringFunctions() throws SQLException {
		return "";
	}

	public ResultSet getSuperTables(String string, String string1, String string2) throws SQLException {
		return empty();
	}

	public ResultSet getSuperTypes(String string, String string1, String string2) throws SQLException {
		return empty();
	}

	public String getSystemFunctions() throws SQLException {
		return "";
	}

	public ResultSet getTablePrivileges(String string, String string1, String string2) throws SQLException {
		return empty();
	}

	public String getTimeDateFunctions() throws SQLException {
		return "";
	}

	/**
	 * getTypeInfo lists nothing, so the only type information available is DATA_TYPE and TYPE_NAME
	 * from getColumns.
	 */
	public ResultSet getTypeInfo() throws SQLException {
		return empty();
	}

	public ResultSet getUDTs(String string, String string1, String string2, int[] is) throws SQLException {
		return empty();
	}

	public ResultSet getVersionColumns(String string, String string1, String string2) throws SQLException {
		return empty();
	}

	public boolean insertsAreDetected(int i) throws SQLException {
		return false;
	}

	public boolean isCatalogAtStart() throws SQLException {
		return false;
	}

	public boolean isReadOnly() throws SQLException {
		return false;
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		return false;
	}

	/**
	 * None of the four null-ordering queries answers true, so callers learn nothing about where
	 * NULLs sort.
	 */
	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		return false;
	}

	public boolean othersDeletesAreVisible(int i) throws SQLException {
		return false;
	}

	public boolean othersInsertsAreVisible(int i) throws SQLException {
		return false;
	}

	public boolean othersUpdatesAreVisible(int i) throws SQLException {
		return false;
	}

	public boolean ownDeletesAreVisible(int i) throws SQLException {
		return false;
	}

	public boolean ownInsertsAreVisible(int i) throws SQLException {
		return false;
	}

	public boolean ownUpdatesAreVisible(int i) throws SQLException {
		return false;
	}

	/**
	 * All six identifier-case queries answer false, so none of them tells callers how unquoted or
	 * quoted names are stored.
	 */
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return false;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return false;
	}

	/**
	 * False here matches NetPreparedStatement.addBatch, which throws
	 * SQLFeatureNotSupportedException.
	 */
	public boolean supportsBatchUpdates() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return false;
	}

	public boolean supportsConvert() throws SQLException {
		return false;
	}

	public boolean supportsConvert(int i, int i1) throws SQLException {
		return false;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return false;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return false;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return false;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return false;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return false;
	}

	public boolean supportsGroupBy() throws SQLException {
		return false;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return false;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return false;
	}

	/**
	 * False agrees with the empty string from getSearchStringEscape.
	 */
	public boolean supportsLikeEscapeClause() throws SQLException {
		return false;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		return false;
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		return false;
	}

	public boolean supportsNamedParameters() throws SQLException {
		return false;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		return false;
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return false;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return false;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return false;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return false;
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		return false;
	}

	public boolean supportsOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsPositionedDelete() throws SQLException {
		return false;
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		return false;
	}

	/**
	 * Neither the result set type nor the concurrency argument is examined.
	 */
	public boolean supportsResultSetConcurrency(int i, int i1) throws SQLException {
		return false;
	}

	public boolean supportsResultSetHoldability(int i) throws SQLException {
		return false;
	}

	public boolean supportsResultSetType(int i) throws SQLException {
		return false;
	}

	public boolean supportsSavepoints() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		return false;
	}

	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return false;
	}

	public boolean supportsStoredProcedures() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return false;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		return false;
	}

	public boolean supportsTransactionIsolationLevel(int i) throws SQLException {
		return false;
	}

	/**
	 * False, consistent with TRANSACTION_NONE from getDefaultTransactionIsolation.
	 */
	public boolean supportsTransactions() throws SQLException {
		return false;
	}

	public boolean supportsUnion() throws SQLException {
		return false;
	}

	public boolean supportsUnionAll() throws SQLException {
		return false;
	}

	public boolean updatesAreDetected(int i) throws SQLException {
		return false;
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		return false;
	}

	public boolean usesLocalFiles() throws SQLException {
		return false;
	}
}
