-- Stand-in for an Oracle catalog, loaded by mariadb.sh into a MariaDB database of its own
-- (jsql_oracle) and reached with dbtype 2 and the MySQL driver. It holds only the dictionary
-- views, as tables, and the columns that OracleTree, OracleExport and DbFactory query; v$version
-- is built from the server's own VERSION(). The rows are put in by whoever uses it.
CREATE TABLE cols (TABLE_NAME VARCHAR(128), COLUMN_NAME VARCHAR(128), DATA_TYPE VARCHAR(128), DATA_LENGTH INT, NULLABLE CHAR(1), COLUMN_ID INT);
CREATE TABLE user_constraints (TABLE_NAME VARCHAR(128), CONSTRAINT_NAME VARCHAR(128), CONSTRAINT_TYPE CHAR(1));
CREATE TABLE user_cons_columns (CONSTRAINT_NAME VARCHAR(128), COLUMN_NAME VARCHAR(128));
CREATE TABLE user_views (VIEW_NAME VARCHAR(128), TEXT TEXT);
-- SELECT * is read by position: INDEX_NAME, TABLE_NAME, COLUMN_NAME first and DESCEND seventh.
CREATE TABLE user_ind_columns (INDEX_NAME VARCHAR(128), TABLE_NAME VARCHAR(128), COLUMN_NAME VARCHAR(128)
	, COLUMN_POSITION INT, COLUMN_LENGTH INT, CHAR_LENGTH INT, DESCEND VARCHAR(4));
CREATE TABLE user_triggers (TRIGGER_NAME VARCHAR(128));
CREATE TABLE user_procedures (OBJECT_NAME VARCHAR(128), OBJECT_TYPE VARCHAR(13));
CREATE TABLE user_objects (OBJECT_NAME VARCHAR(128), OBJECT_TYPE VARCHAR(23));
CREATE TABLE user_source (NAME VARCHAR(128), TYPE VARCHAR(12), LINE INT, TEXT VARCHAR(4000), PRIMARY KEY (NAME, TYPE, LINE));
CREATE VIEW v$version AS SELECT CONCAT('Oracle stand-in on MariaDB ', VERSION()) AS BANNER;
