-- Stand-in for an SQL Server catalog, loaded by mariadb.sh into a MariaDB database of its own
-- (jsql_mssql) and reached with dbtype 0 and the MySQL driver. It holds only the system tables,
-- columns and the one function that MssqlTree and MssqlExport query; MariaDB answers
-- SELECT @@VERSION itself. The rows are put in by whoever uses it.
CREATE TABLE sysobjects (id INT PRIMARY KEY, name VARCHAR(128), xtype CHAR(2), type CHAR(2), status INT DEFAULT 0);
CREATE TABLE syscomments (id INT, colid INT, text TEXT);
CREATE TABLE syscolumns (id INT, colid INT, colorder INT, name VARCHAR(128), xtype INT, prec INT, isnullable INT);
CREATE TABLE systypes (xusertype INT PRIMARY KEY, name VARCHAR(128));
CREATE TABLE sysconstraints (id INT, colid INT, constid INT);
CREATE TABLE sysindexes (id INT, indid INT, name VARCHAR(128));
-- isdescending is the stand-in's own flag for each index key, read by INDEXKEY_PROPERTY.
CREATE TABLE sysindexkeys (id INT, indid INT, colid INT, keyno INT, isdescending INT DEFAULT 0);
CREATE FUNCTION INDEXKEY_PROPERTY(p_id INT, p_indid INT, p_colid INT, p_property VARCHAR(128)) RETURNS INT READS SQL DATA
	RETURN (SELECT CASE p_property WHEN 'IsDescending' THEN isdescending END FROM sysindexkeys
		WHERE id = p_id AND indid = p_indid AND colid = p_colid LIMIT 1);
