/*
 * Collects the object tree of the current MySQL schema: table comments, per-table column
 * descriptors, views, indexes, triggers, procedures and functions. getTree runs one query per
 * category in sequence, each inside its own try block. A failed query adds a message to errmsg and
 * leaves that category empty without stopping the remaining queries. Results go into the shared
 * tree map under fixed keys, with errmsg stored last.
 */
package net.galbevik.jsql.mysql;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.galbevik.jsql.core.DbFactory;

public class MysqlTree {

	/**
	 * This one map is returned by every call. Each getTree call overwrites the same keys rather
	 * than building a new map.
	 */
	HashMap tree = new HashMap();

	private DbFactory df = new DbFactory();

	public MysqlTree(DbFactory df) {
		this.df = df;
	}

	@SuppressWarnings("unchecked")
	public HashMap getTree() {
		List errmsg = new ArrayList();
		String dbname = df.getDb().getDbname();
		// Only tables with a non-empty comment get an entry, keyed by table name and kept in name
		// order.
		LinkedHashMap comments = new LinkedHashMap();
		try {
			String getTablesInfoSQL = new StringBuffer(
					"select TABLE_NAME,TABLE_COMMENT from information_schema.tables where TABLE_SCHEMA='")
					.append(dbname).append(
							"' AND TABLE_TYPE='BASE TABLE' ORDER BY TABLE_NAME")
					.toString();
			ResultSet rs = df.getPstmt(getTablesInfoSQL)
					.executeQuery();
			while (rs.next()) {
				if (rs.getString(2) != null && !"".equals(rs.getString(2))) {
					comments.put(rs.getString(1), rs.getString(2));
				}
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取数据表信息出错：<br/>").append(e.toString())
					.toString());
		}
		tree.put("comments", comments);

		// 表列表
		LinkedHashMap tables = new LinkedHashMap();
		try {
			// Selects columns of base tables only, ordered by table and then position, so each
			// table's list keeps the declared column order.
			String getTablesSQL = new StringBuffer(
					"select * from information_schema.columns where TABLE_SCHEMA='")
					.append(dbname)
					.append("'")
					.append(
							" and TABLE_NAME in(select TABLE_NAME from information_schema.tables where TABLE_SCHEMA='")
					.append(dbname).append(
							"' AND TABLE_TYPE='BASE TABLE') order by TABLE_NAME,ORDINAL_POSITION").toString();
			ResultSet rs = df.getPstmt(getTablesSQL).executeQuery();
			while (rs.next()) {
				String tableName = rs.getString("TABLE_NAME");
				String columnType = rs.getString("COLUMN_TYPE");
				// Builds a comma-separated descriptor of keyFlag, name, type, size, nullable,
				// default, comment and NULL. For example, a primary key column id int(11) NOT NULL
				// with no default and an empty comment gives 1,id,int,11,0,,,NULL.
				StringBuffer field = new StringBuffer();
				// Any non-empty COLUMN_KEY, such as PRI, UNI or MUL, counts as keyed and writes 1.
				field.append("".equals(rs.getString("COLUMN_KEY")) ? 0 : 1);
				field.append(",");
				field.append(rs.getString("COLUMN_NAME"));
				field.append(",");
				field.append(rs.getString("DATA_TYPE"));
				field.append(",");
				// Takes the text between "(" and ")", so varchar(32) gives 32, and text
				// gives an empty size.
				field.append(columnType.indexOf("(") < 0 ? "" : columnType.substring(
						columnType.indexOf("(") + 1, columnType.indexOf(")")));
				field.append(",");
				// An IS_NULLABLE value of NO maps to 0, and any other value maps to 1.
				field.append("NO".equalsIgnoreCase(rs.getString("IS_NULLABLE")) ? 0
						: 1);
				field.append(",");
				field.append(rs.getString("COLUMN_DEFAULT") == null ? ""
						: rs.getString("COLUMN_DEFAULT"));
				field.append(",");
				field.append(rs.getString("COLUMN_COMMENT") == null ? ""
						: rs.getString("COLUMN_COMMENT"));
				field.append(",");
				field.append("NULL");
				// Groups descriptors by table, and the LinkedHashMap keeps the name order from the
				// query. The put in the else branch stores the same list again.
				if (tables.get(tableName) == null) {
					List fields = new ArrayList();
					fields.add(field.toString());
					tables.put(tableName, fields);
				} else {
					List fields = (ArrayList) tables.get(tableName);
					fields.add(field.toString());
					tables.put(tableName, fields);
				}
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取表列表出错：<br/>").append(e.toString())
					.toString());
		}
		tree.put("tables", tables);

		// 视图列表
		List views = new ArrayList();
		try {
			String getViewsSQL = new StringBuffer(
					"select TABLE_NAME from information_schema.VIEWS where TABLE_SCHEMA='")
					.append(dbname).append("'").toString();
			ResultSet rs = df.getPstmt(getViewsSQL).executeQuery();
			while (rs.next()) {
				views.add(rs.getString(1));
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取视图列表出错：<br/>")
					.append(e.toString()).toString());
		}
		tree.put("views", views);

		List indexs = new ArrayList();
		try {
			String indexSqlStr = new StringBuffer(
					"SELECT TABLE_NAME,INDEX_NAME,COLUMN_NAME FROM INFORMATION_SCHEMA.STATISTICS WHERE table_schema='")
					.append(dbname).append("' ORDER BY TABLE_NAME,INDEX_NAME,COLUMN_NAME").toString();
			ResultSet rs = df.getPstmt(indexSqlStr)
					.executeQuery();
			while (rs.next()) {
				// Each entry has the form index(table[column]), for example PRIMARY(orders[id]). A
				// multi-column index yields one entry per column, kept adjacent by the ORDER BY.
				indexs.add(new StringBuffer(String.valueOf(rs.getString(2))).append("(")
						.append(rs.getString(1)).append("[").append(
								rs.getString(3)).append("])").toString());
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取索引列表出错：<br/>")
					.append(e.toString()).toString());
		}
		tree.put("indexs", indexs);

		List triggers = new ArrayList();
		try {
			// SHOW TRIGGERS lists the triggers of the connection's default database, with the
			// trigger name in column 1.
			ResultSet rs = df.getPstmt("SHOW TRIGGERS")
					.executeQuery();
			while (rs.next()) {
				triggers.add(rs.getString(1));
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取触发器列表出错：<br/>").append(
					e.toString()).toString());
		}
		tree.put("triggers", triggers);

		List procs = new ArrayList();
		try {
			ResultSet rs = df.getPstmt(
					"show procedure status").executeQuery();
			while (rs.next()) {
				if (dbname.equals(rs.getString(1))) {
					procs.add(rs.getString(2));
				}
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取存储过程列表出错：<br/>").append(
					e.toString()).toString());
		}
		tree.put("procs", procs);

		List funcs = new ArrayList();
		try {
			// The function list is filtered the same way as the procedure list: Db in column 1 and
			// Name in column 2.
			ResultSet rs = df.getPstmt("show function status")
					.executeQuery();
			while (rs.next()) {
				if (dbname.equals(rs.getString(1))) {
					funcs.add(rs.getString(2));
				}
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取方法函数列表出错：<br/>").append(
					e.toString()).toString());
			e.printStackTrace();
		}
		tree.put("funcs", funcs);

		// errmsg holds one message per failed category and is empty when every query succeeded.
		tree.put("errmsg", errmsg);

		return tree;
	}

	public DbFactory getDf() {
		return df;
	}

	public void setDf(DbFactory df) {
		this.df = df;
	}
}
