/*
 * Builds re-runnable DDL text for one MySQL view, trigger, stored procedure or function, with the
 * action string choosing the branch. Each branch runs one query through the DbFactory's prepared
 * statement and reads at most the first row. Triggers and routines are wrapped in DELIMITER $$
 * with a DROP before the CREATE. Any exception is returned as a message string instead of being
 * thrown. An action that matches no branch returns an empty string.
 */
package net.galbevik.jsql.mysql;

import java.sql.ResultSet;

import net.galbevik.jsql.core.DbFactory;

public class MysqlExport {

	/**
	 * Supplies the prepared statements and the current database name. The constructor replaces
	 * this default instance.
	 */
	private DbFactory df = new DbFactory();

	public MysqlExport(DbFactory df) {
		this.df = df;
	}

	/**
	 * The action must be exactly exportView, exportTrigger, exportProcdure or exportFunction. name
	 * is quoted or escaped inside the lookup queries but appended unchanged into the generated
	 * DROP and CREATE text.
	 */
	public String getObjcetSource(String action, String name) {
		String objcetSource = "";
		try {
			if ("exportView".equals(action)) {// 导出视图
				String sqlStr = new StringBuffer("show create view ").append(
						quoteIdentifier(name)).toString();
				ResultSet rs = df.getPstmt(sqlStr).executeQuery();
				if (rs.next()) {
					// In SHOW CREATE VIEW, column 2 holds the CREATE statement and column 1 holds
					// the view name.
					objcetSource = rs.getString(2);
				}
				rs.close();
				// Rewrites only the first CREATE, so re-running the script replaces an existing
				// view. For example, CREATE ALGORITHM=UNDEFINED VIEW v becomes CREATE OR REPLACE
				// ALGORITHM=UNDEFINED VIEW v. The startsWith check keeps the phrase from being
				// doubled.
				if (objcetSource != null && objcetSource.startsWith("CREATE")
						&& !objcetSource.startsWith("CREATE OR REPLACE")) {
					objcetSource = objcetSource.replaceFirst("CREATE",
							"CREATE OR REPLACE");
				}
			} else if ("exportTrigger".equals(action)) {// 导出触发器
				// The query is limited to the current schema so that a trigger with the same name
				// in another schema is not picked.
				String sqlStr = new StringBuffer(
						"select ACTION_TIMING,EVENT_MANIPULATION,EVENT_OBJECT_TABLE,ACTION_STATEMENT from information_schema.triggers where TRIGGER_SCHEMA='")
						.append(escapeLiteral(df.getDb().getDbname())).append(
								"' And TRIGGER_NAME='").append(escapeLiteral(name))
						.append("'").toString();
				ResultSet rs = df.getPstmt(sqlStr).executeQuery();
				// DELIMITER $$ lets the body contain semicolons, so each generated statement ends
				// with $$ instead.
				objcetSource = "DELIMITER $$\r\n\r\n";
				objcetSource = new StringBuffer(objcetSource).append(
						"DROP TRIGGER ").append(name).append("$$\r\n")
						.toString();// 先删除
				if (rs.next()) {
					// Produces, for example, CREATE TRIGGER t BEFORE INSERT ON orders FOR EACH
					// ROW, followed by the body on a new line.
					objcetSource = new StringBuffer(objcetSource).append(
							"CREATE TRIGGER ").append(name).append(" ").append(
							rs.getString(1)).append(" ").append(
							rs.getString(2)).toString();
					objcetSource = new StringBuffer(objcetSource).append(
							" ON ").append(rs.getString(3)).append(
							" FOR EACH ROW").toString();
					objcetSource = new StringBuffer(objcetSource).append(
							"\r\n").append(rs.getString(4)).toString();
				}
				rs.close();
				// The closing $$ is appended even when no row matched, which leaves only the
				// DELIMITER and DROP lines.
				objcetSource = new StringBuffer(objcetSource).append(" $$\r\n")
						.toString();
			} else if ("exportProcdure".equals(action)) {// 导出存贮过程
				String sqlStr = new StringBuffer("show create procedure ")
						.append(quoteIdentifier(name)).toString();
				ResultSet rs = df.getPstmt(sqlStr).executeQuery();
				objcetSource = "DELIMITER $$\r\n\r\n";
				objcetSource = new StringBuffer(objcetSource).append(
						"DROP PROCEDURE IF EXISTS `").append(name).append(
						"`$$\r\n").toString();// 先删除
				if (rs.next()) {
					// In SHOW CREATE PROCEDURE, column 3 is the full CREATE statement and column 2
					// is sql_mode.
					objcetSource = new StringBuffer(objcetSource).append(
							rs.getString(3)).toString();
				}
				rs.close();
				objcetSource = new StringBuffer(objcetSource).append(" $$\r\n")
						.toString();
			} else if ("exportFunction".equals(action)) {// 导出方法函数
				String sqlStr = new StringBuffer("show create function ")
						.append(quoteIdentifier(name)).toString();
				ResultSet rs = df.getPstmt(sqlStr).executeQuery();
				objcetSource = "DELIMITER $$\r\n\r\n";
				objcetSource = new StringBuffer(objcetSource).append(
						"DROP FUNCTION IF EXISTS `").append(name).append(
						"`$$\r\n").toString();// 先删除
				if (rs.next()) {
					// Uses the same layout as the procedure branch: column 3 carries the CREATE
					// FUNCTION text.
					objcetSource = new StringBuffer(objcetSource).append(
							rs.getString(3)).toString();
				}
				rs.close();
				objcetSource = new StringBuffer(objcetSource).append(" $$\r\n")
						.toString();
			}
			return objcetSource;
		} catch (Exception e) {
			// The caller receives text either way, here the error prefix followed by the
			// exception's toString.
			return new StringBuffer("导出对象出错：").append(e.toString())
					.toString();
		}
	}

	/**
	 * Backtick-quotes an identifier and doubles any backtick inside it, so a`b becomes `a``b`. A
	 * null becomes `null` through String.valueOf.
	 */
	private static String quoteIdentifier(String identifier) {
		return "`" + String.valueOf(identifier).replace("`", "``") + "`";
	}

	/**
	 * Escapes a value for a single-quoted literal. Backslashes are doubled, then quotes are
	 * doubled, so O'Brien becomes O''Brien.
	 */
	private static String escapeLiteral(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	public DbFactory getDf() {
		return df;
	}

	public void setDf(DbFactory df) {
		this.df = df;
	}

}
