/*
 * Collects the current Oracle user's object tree: per-table column descriptors with primary-key
 * marks, views, index columns, triggers, procedures and functions. getTree runs one dictionary
 * query per category in order. Each query is guarded separately, so a failure adds a message to
 * errmsg and leaves that category empty. Results accumulate in the shared tree map under fixed
 * keys, with errmsg stored last.
 */
package net.galbevik.jsql.oracle;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.galbevik.jsql.core.DbFactory;

public class OracleTree {

	/**
	 * The same map is returned on every call, and its keys are overwritten rather than cleared.
	 */
	HashMap tree = new HashMap();

	private DbFactory df = new DbFactory();

	public OracleTree(DbFactory df) {
		this.df = df;
	}

	@SuppressWarnings("unchecked")
	public HashMap getTree() {
		List errmsg = new ArrayList();

		LinkedHashMap tables = new LinkedHashMap();
		try {
			// 表列表,获取表字段信息，主键字段
			String getTablesSQL = "select a.table_name,a.COLUMN_NAME,a.DATA_TYPE,a.DATA_LENGTH,a.NULLABLE,t.CONSTRAINT_NAME from cols a left join (select a.table_name,a.constraint_name,b.COLUMN_NAME from user_constraints a, user_cons_columns b where a.CONSTRAINT_TYPE='P' and a.constraint_name=b.constraint_name)t on t.COLUMN_NAME=a.COLUMN_NAME and t.table_name=a.table_name Order by a.table_name,COLUMN_ID";
			ResultSet rs = df.getPstmt(getTablesSQL)
					.executeQuery();
			while (rs.next()) {
				String tableName = rs.getString(1);
				StringBuffer field = new StringBuffer();
				// The descriptor format is [name],TYPE(length),NOT NULL or NULL, plus ,primary for
				// key columns. For example: [ID],NUMBER(22),NOT NULL,primary.
				field.append(new StringBuffer("[").append(
						rs.getString(2)).append("]").toString());
				field.append(",");
				field.append(rs.getString(3));
				field.append("(");
				// getInt turns a null DATA_LENGTH into 0.
				field.append(rs.getInt(4));
				field.append(")");
				field.append(",");
				// A NULLABLE value of N prints NOT NULL, and any other value prints NULL.
				field.append("N".equalsIgnoreCase(rs.getString(5)) ? "NOT NULL"
						: "NULL");
				if (rs.getString(6) != null) {
					field.append(",primary");// 表示为主键
				}
				// Groups descriptors by table in the order rows arrive. The put in the else branch
				// stores the same list again.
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
			errmsg.add(new StringBuffer("获取表列表出错：<br/>")
					.append(e.toString()).toString());
		}
		tree.put("tables", tables);

		List views = new ArrayList();
		try {
			String getViewsSQL = "select VIEW_NAME from user_views order by VIEW_NAME";
			ResultSet rs = df.getPstmt(getViewsSQL)
					.executeQuery();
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
			String indexStr = "SELECT * FROM user_ind_columns ORDER BY INDEX_NAME";
			ResultSet rs = df.getPstmt(indexStr)
					.executeQuery();
			while (rs.next()) {
				// Each entry has the form index(table[column],direction), read by position from
				// user_ind_columns columns 1, 2, 3 and 7, where column 7 is DESCEND in the
				// standard layout. For example: PK_ORDERS(ORDERS[ID],ASC).
				indexs.add(new StringBuffer(String.valueOf(rs.getString(1))).append("(")
						.append(rs.getString(2)).append("[").append(
								rs.getString(3)).append("]").append(",")
						.append(rs.getString(7)).append(")").toString());
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取索引列表出错：<br/>")
					.append(e.toString()).toString());
		}
		tree.put("indexs", indexs);

		List triggers = new ArrayList();
		try {
			String getTriggersSQL = "select TRIGGER_NAME from user_triggers order by TRIGGER_NAME";
			ResultSet rs = df.getPstmt(getTriggersSQL)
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
			// Filtering on OBJECT_TYPE PROCEDURE leaves out the function and package rows of
			// user_procedures.
			String getProcsSQL = "select OBJECT_NAME from user_procedures where OBJECT_TYPE='PROCEDURE' order by OBJECT_NAME";
			ResultSet rs = df.getPstmt(getProcsSQL)
					.executeQuery();
			while (rs.next()) {
				procs.add(rs.getString(1));
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取存储过程列表出错：<br/>").append(
					e.toString()).toString());
		}
		tree.put("procs", procs);

		List funcs = new ArrayList();
		try {
			// Unlike the other lists, this query has no ORDER BY, so functions appear in whatever
			// order the database returns.
			String getFuncsSQL = "select OBJECT_NAME from user_objects where OBJECT_TYPE='FUNCTION'";
			ResultSet rs = df.getPstmt(getFuncsSQL)
					.executeQuery();
			while (rs.next()) {
				funcs.add(rs.getString(1));
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取方法函数列表出错：<br/>").append(
					e.toString()).toString());
		}
		tree.put("funcs", funcs);

		// errmsg is empty when every category loaded without an exception.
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
