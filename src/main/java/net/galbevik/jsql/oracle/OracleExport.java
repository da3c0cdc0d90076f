/*
 * Rebuilds CREATE OR REPLACE source for one Oracle view, trigger, procedure or function owned by
 * the current user, with the action string choosing the branch. Views come from the single TEXT
 * row in user_views. The other kinds join user_source rows in LINE order behind a fixed prefix.
 * Failures are returned as an error string, and an unknown action returns an empty string.
 */
package net.galbevik.jsql.oracle;

import java.sql.ResultSet;

import net.galbevik.jsql.core.DbFactory;

public class OracleExport {

	private DbFactory df = new DbFactory();

	public OracleExport(DbFactory df) {
		this.df = df;
	}

	public String getObjcetSource(String action, String name) {
		String objcetSource = "";
		try {
			if ("exportView".equals(action)) {// 导出视图
				String sqlStr = new StringBuffer(
						"select TEXT from user_views where VIEW_NAME='")
						.append(escapeLiteral(name)).append("'").toString();
				ResultSet rs = df.getPstmt(sqlStr).executeQuery();
				// The header is written before the row is read, so an unknown view name yields
				// only the header line.
				objcetSource = new StringBuffer("CREATE OR REPLACE VIEW ")
						.append(name).append(" AS \r\n").toString();
				if (rs.next()) {
					objcetSource = new StringBuffer(objcetSource).append(
							rs.getString(1)).toString();
				}
				rs.close();
			}

			else if ("exportTrigger".equals(action)) {// 导出触发器
				String sqlStr = new StringBuffer(
						"select TEXT from user_source where type='TRIGGER' And NAME='")
						.append(escapeLiteral(name)).append("' order by LINE").toString();
				ResultSet rs = df.getPstmt(sqlStr).executeQuery();
				// user_source returns one row per source line, starting with "TRIGGER name"
				// without CREATE. Lines are appended in LINE order.
				objcetSource = "CREATE OR REPLACE ";
				while (rs.next()) {
					objcetSource = new StringBuffer(objcetSource).append(
							rs.getString(1)).toString();
				}
				rs.close();
			}

			else if ("exportProcdure".equals(action)) {// 导出存贮过程
				String sqlStr = new StringBuffer(
						"select TEXT from user_source where type='PROCEDURE' And NAME='")
						.append(escapeLiteral(name)).append("' order by LINE").toString();
				ResultSet rs = df.getPstmt(sqlStr).executeQuery();
				// Procedure source in user_source begins with PROCEDURE name, so this prefix
				// completes the statement. Rows are joined with no separator added.
				objcetSource = "CREATE OR REPLACE ";
				while (rs.next()) {
					objcetSource = new StringBuffer(objcetSource).append(
							rs.getString(1)).toString();
				}
				rs.close();
			}

			else if ("exportFunction".equals(action)) {// 导出方法函数
				String sqlStr = new StringBuffer(
						"select TEXT from user_source where type='FUNCTION' And NAME='")
						.append(escapeLiteral(name)).append("' order by LINE").toString();
				ResultSet rs = df.getPstmt(sqlStr).executeQuery();
				// Follows the same pattern as the procedure branch. With no matching rows, the
				// result is just the prefix.
				objcetSource = "CREATE OR REPLACE ";
				while (rs.next()) {
					objcetSource = new StringBuffer(objcetSource).append(
							rs.getString(1)).toString();
				}
				rs.close();
			}
			return objcetSource;
		} catch (Exception e) {
			return new StringBuffer("导出对象出错：").append(e.toString())
					.toString();
		}
	}

	/**
	 * Doubles single quotes for an Oracle literal, so O'Brien becomes O''Brien. The match is
	 * exact, so unquoted names must be given in upper case, as the dictionary stores them.
	 */
	private static String escapeLiteral(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	public DbFactory getDf() {
		return df;
	}

	public void setDf(DbFactory df) {
		this.df = df;
	}
}
