/*
 * Builds a map describing the schema through six catalogue queries, storing tables, views, indexs,
 * triggers, procs, funcs and errmsg. Each query sits in its own try block. If one fails, that
 * entry stays empty or partly filled and a message is added to errmsg, while the later queries
 * still run. The map is held in a field, so calling getTree again on the same instance overwrites
 * the same keys.
 */
package net.galbevik.jsql.mssql;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.galbevik.jsql.core.DbFactory;

public class MssqlTree {
	/**
	 * Package-visible and reused across getTree calls on one instance.
	 */
	HashMap tree = new HashMap();
	private DbFactory df = new DbFactory();
	public MssqlTree(DbFactory df) {
		this.df = df;
	}
	public HashMap getTree() {
		List errmsg = new ArrayList();
		LinkedHashMap tables = new LinkedHashMap();
		try {
			// Rows come back ordered by table name and then column order. The pk column is 1 when
			// the column belongs to an index whose name is also a primary-key object. Objects with
			// negative status and the two named system tables are excluded.
			String getTablesSQL = "select c.name"
					+ ",(case when (SELECT count(*) FROM sysobjects WHERE name in (SELECT name FROM sysindexes WHERE id=a.id AND indid in (SELECT indid FROM sysindexkeys WHERE id=a.id AND colid=a.colid)) AND xtype='PK')>0 then 1 else 0 end) pk"
					+ ", a.name,b.name,a.prec,a.isnullable,d.name" 
					+ " from syscolumns a" 
					+ " left join systypes b on a.xtype = b.xusertype" 
					+ " inner join sysobjects c on a.id=c.id and c.xtype='U' and c.status>=0" 
					+ " left join (select a.*,b.name from sysconstraints a inner join sysobjects b on a.constid=b.id AND b.xtype='D')d on d.id=a.id and d.colid=a.colid" 
					+ " where c.name<>'dtproperties' and c.name<>'sysdiagrams'" 
					+ " order by c.name ,a.colorder";
			ResultSet rs = this.df.getPstmt(getTablesSQL).executeQuery();
			while (rs.next()) {
				String tableName = rs.getString(1);
				// Builds "[name],type(precision),NULL|NOT NULL" with ",primary" appended when
				// needed. For example, a non-nullable int column with precision 10 in the key
				// gives "[id],int(10),NOT NULL,primary".
				StringBuffer field = new StringBuffer();
				field.append(new StringBuffer("[")
						.append(rs.getString(3)).append("]").toString());
				field.append(",");
				field.append(rs.getString(4));
				field.append("(");
				field.append(rs.getInt(5));
				field.append(")");
				field.append(",");
				field.append(rs.getInt(6) == 1 ? "NULL" : "NOT NULL");
				if (rs.getInt(2) != 0) {
					field.append(",primary");
				}
				// The first row seen for a table creates its list, and later rows append to it.
				// Because the map is a LinkedHashMap, tables keep the order in which the query
				// returned them.
				if (tables.get(tableName) == null) {
					List fields = new ArrayList();
					fields.add(field.toString());
					tables.put(tableName, fields);
				} else {
					List fields = (ArrayList)tables.get(tableName);
					fields.add(field.toString());
					tables.put(tableName, fields);
				}
			}
			rs.close();
		} catch (Exception e) {
			// The message carries an HTML line break before the exception text.
			errmsg.add(new StringBuffer("获取表列表出错：<br/>")
					.append(e.toString()).toString());
		}
		this.tree.put("tables", tables);
		List views = new ArrayList();
		try {
			ResultSet rs = this.df.getPstmt("select name from sysobjects where xtype='V' and status>=0 order by name").executeQuery();
			while (rs.next()) {
				views.add(rs.getString(1));
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取视图列表出错：<br/>")
					.append(e.toString()).toString());
		}
		this.tree.put("views", views);
		List indexs = new ArrayList();
		try {
			// Only the first key column of each index (keyno=1) is read, and indexes named with
			// the _WA_Sys_ prefix are skipped. Sort is taken from INDEXKEY_PROPERTY and becomes ''
			// when the property is neither 1 nor 0.
			String indexSqlStr = "select a.name as IndexName,c.name as ColumnName,d.name as TableName"
					+ ", (CASE INDEXKEY_PROPERTY(d.id,a.indid,c.colid,'IsDescending') WHEN 1 THEN 'DESC' WHEN 0 THEN 'ASC' ELSE '' END) as Sort from sysindexes a" 
					+ " inner join sysindexkeys b on a.indid=b.indid And a.id=b.id and b.keyno=1 and a.name not like '_WA_Sys_%'" 
					+ " inner join syscolumns c on c.colid=b.colid And c.id=b.id" 
					+ " inner join sysobjects d on d.id=c.id and d.xtype='U' and d.name<>'dtproperties' and d.name<>'sysdiagrams'" 
					+ " Order by a.name";
			ResultSet rs = this.df.getPstmt(indexSqlStr).executeQuery();
			while (rs.next()) {
				// Each index is listed as "index(table[column],ASC)". String.valueOf turns a null
				// index name into the text "null".
				indexs.add(new StringBuffer(String.valueOf(rs.getString(1))).append("(").append(rs.getString(3))
						.append("[").append(rs.getString(2)).append("]").append(",")
						.append(rs.getString(4)).append(")").toString());
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取索引列表出错：<br/>")
					.append(e.toString()).toString());
		}
		this.tree.put("indexs", indexs);
		List triggers = new ArrayList();
		try {
			ResultSet rs = this.df.getPstmt("select name from sysobjects where xtype='TR' and status>=0 order by name").executeQuery();
			while (rs.next()) {
				triggers.add(rs.getString(1));
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取触发器列表出错：<br/>")
					.append(e.toString()).toString());
			e.printStackTrace();
		}
		this.tree.put("triggers", triggers);
		List procs = new ArrayList();
		try {
			ResultSet rs = this.df.getPstmt("select name from sysobjects where xtype='P' and status>=0 order by name").executeQuery();
			while (rs.next()) {
				procs.add(rs.getString(1));
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取存储过程列表出错：<br/>")
					.append(e.toString()).toString());
		}
		this.tree.put("procs", procs);
		List funcs = new ArrayList();
		try {
			ResultSet rs = this.df.getPstmt("select name from sysobjects where xtype='FN' and status>=0 order by name").executeQuery();
			while (rs.next()) {
				funcs.add(rs.getString(1));
			}
			rs.close();
		} catch (Exception e) {
			errmsg.add(new StringBuffer("获取方法函数列表出错：<br/>")
					.append(e.toString()).toString());
		}
		this.tree.put("funcs", funcs);
		// errmsg is always present. It is empty when every query succeeded.
		this.tree.put("errmsg", errmsg);
		return this.tree;
	}
	public DbFactory getDf() {
		return df;
	}
	public void setDf(DbFactory df) {
		this.df = df;
	}
}
