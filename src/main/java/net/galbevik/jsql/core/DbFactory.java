/*
 * Holds one database's settings and a single lazily opened JDBC connection, and runs everything
 * for that database through it. getConnect opens or reopens the connection, getPstmt prepares
 * scrollable read-only statements on it, and execute, the version lookup and the export and tree
 * helpers all build on getPstmt. No method here throws for database errors: each failure is stored
 * as text in the shared ordered result map under keys such as ex_conn, ex_getPstmt, ex_version or
 * ex_<n>, next to the outputs of execute. Callers read that map after each call.
 */
package net.galbevik.jsql.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;

import net.galbevik.jsql.mssql.MssqlExport;
import net.galbevik.jsql.mysql.MysqlExport;
import net.galbevik.jsql.oracle.OracleExport;

/**
 * MSSQL,MySQL,Oracle的数据库访问类
 * 
 */
public class DbFactory {
	/**
	 * Stays null after the no-argument constructor until setDb is called, and getConnect,
	 * getDbversion and getObjcetSource all dereference it.
	 */
	private DbConfig db = null;
	private String dbdriver = "";
	private String dbconnstr = "";
	private Connection connect = null;
	/**
	 * Insertion-ordered and never cleared here, so entries from earlier calls remain and reused
	 * keys such as ex_conn are overwritten.
	 */
	private LinkedHashMap result = new LinkedHashMap();

	// 构造函数1
	public DbFactory () {
	}

	// 构造函数2
	public DbFactory (String charset,String dbip,String dbport,String dbname,String dbuser
			,String dbpsw,int dbtype,String dbdriver,String dbconnstr) {
		this.db = new DbConfig(charset,dbip,dbport,dbname,dbuser,dbpsw,dbtype);
		this.dbdriver = dbdriver;
		this.dbconnstr = dbconnstr;
		// The version query runs inside the constructor, so the connection is opened here; if that
		// fails the version is "" and the cause is in the result map.
		this.db.setDbversion(getDbversion());
	}
	
	/**
	 * 获取数据库版本
	 * @return
	 */
	private String getDbversion() {
		try {
			if (this.db.getDbtype() == 0) {
				ResultSet rs = getPstmt("SELECT @@VERSION").executeQuery();
				if (rs.next()) {
					// Type 0 keeps only the first line of the multi-line @@VERSION text.
					return rs.getString(1).split("\n")[0];
				}
				return "";
			} else if (this.db.getDbtype() == 1) {
				ResultSet rs = getPstmt("select version()").executeQuery();
				if (rs.next()) {
					return new StringBuffer("MySQL").append(rs.getString(1)).toString();
				}
				return "";
			} else if (this.db.getDbtype() == 2) {
				ResultSet rs = getPstmt("select * from v$version").executeQuery();
				if (rs.next()) {
					return rs.getString(1);
				}
				return "";
			}
			return "";
		} catch (Exception ex) {
			// Any failure, including a null statement from getPstmt, is recorded instead of
			// thrown, and the version falls back to "".
			this.result.put("ex_version", new StringBuffer("获取数据库版本出错：").append(ex.toString()).toString());
			return "";
		}
	}
	
	/**
	 * 生成PreparedStatement对象
	 * @param sqlStr SQL语句
	 * @return PreparedStatement
	 */
	public PreparedStatement getPstmt(String sqlStr) {
		PreparedStatement pstmt = null;
		try {
			// If getConnect returned null, the NullPointerException is caught below, recorded
			// under ex_getPstmt, and null is returned.
			pstmt = getConnect().prepareStatement(sqlStr
					, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (Exception ex) {
			this.result.put("ex_getPstmt", ex.toString());
		}
		return pstmt;
	}

	/**
	 * SQL解析执行
	 * @param sqltext SQL语句,每条用";"分隔
	 * @param skipsplit 是否跳过分隔符分割,true:跳过,false,不跳过
	 */
	public void execute(String sqltext,String skipsplit) {
		String split = ";";
		// The delimiter is the rest of the line after the first "DELIMITER". For example,
		// "DELIMITER $$\nSELECT 1$$SELECT 2$$" gives split "$$", and removing the keyword leaves
		// "$$\nSELECT 1$$SELECT 2$$". The leading "$$" then yields an empty first piece, which is
		// skipped. A DELIMITER line forces splitting even when skipsplit is "true".
		if ((sqltext.toUpperCase().indexOf("DELIMITER") != -1)) {
			String splitStr = sqltext.substring(sqltext.toUpperCase().indexOf("DELIMITER") + 9);
			if (splitStr.indexOf("\n") > 0) {
				split = splitStr.substring(0, splitStr.indexOf("\n")).trim();
			}
			sqltext = sqltext.replaceAll("(?i)DELIMITER", "").trim();
			skipsplit = "false";
		}
		// Splitting is by regular expression, so each character is escaped: "$$" becomes "\$\$". A
		// single character such as ";" is used as it is.
		if (split.length() > 1) {
			// 多字符分隔符逐字符转义后用作正则
			String newSplit = "";
			char[] c = split.toCharArray();
			for (int i = 0; i < c.length; i++) {
				newSplit = new StringBuffer(newSplit).append("\\").append(c[i]).toString();
			}
			split = newSplit;
		}
		String[] sqlArr = sqltext.split(split.trim());
		// "true" runs the whole text as one statement, so the split result is discarded.
		if ("true".equals(skipsplit)) {
			sqlArr = new String[1];
			sqlArr[0] = sqltext;
		}
		for (int i = 0; i < sqlArr.length; i++) {
			String sqlStr = sqlArr[i];
			if (!"".equals(sqlStr)) {
				sqlStr = sqlStr.trim();
				// A piece that is empty after trimming, or that begins with "--", is skipped
				// whole. Its index is not reused, so the numbered result keys can have gaps.
				if ("".equals(sqlStr.replaceAll("\r\n", " ").trim()) || sqlStr.startsWith("--")) {
					continue;
				}
				try {
					PreparedStatement pstmt = getPstmt(sqlStr);
					// Each statement's output is keyed by its piece index i: ResultSet_i with
					// SqlStr_i for a query, or int_i with the update count.
					if (pstmt.execute()) {
						ResultSet rs = pstmt.getResultSet();
						if (rs != null) {
							this.result.put(new StringBuffer("ResultSet_").append(i).toString(), rs);
							this.result.put(new StringBuffer("SqlStr_").append(i).toString(), sqlStr);
						}
					} else {
						int n = pstmt.getUpdateCount();
						this.result.put(new StringBuffer("int_").append(i).toString(), new Integer(n));
					}
				} catch (Exception ex) {
					// A null statement from getPstmt also lands here as a NullPointerException, so
					// each failed piece gets an ex_i entry and the loop goes on to the next piece.
					this.result.put(new StringBuffer("ex_").append(i).toString(), ex.toString());
				}
			}
		}
	}

	/**
	 * 获取对象源代码
	 * @param action
	 * @param name
	 * @return
	 */
	public String getObjcetSource(String action,String name) {
		// Types other than 0, 1 and 2 return null without touching the database.
		switch(this.db.getDbtype()) {
			case 0:
				return new MssqlExport(this).getObjcetSource(action,name);
			case 1:
				return new MysqlExport(this).getObjcetSource(action,name);
			case 2:
				return new OracleExport(this).getObjcetSource(action,name);
		}
		return null;
	}
	
	/**
	 * 导出数据
	 * @param etype 导出类型(0:SQL,1:XLS)
	 * @param sqlStr 要导出数据的SQL
	 * @param filePath 导出的文件路径
	 * @return "SUCCESS"、"FAILURE"或出错信息
	 * @throws Exception
	 */
	public String export(int etype,String sqlStr,String filePath) throws Exception {
		// An etype other than 0 or 1 returns null. Query errors come back as message text, and
		// file errors in the XLS path are thrown.
		switch(etype) {
			case 0 :
				return new ExportSQL(this).service(sqlStr,filePath);
			case 1:
				return new ExportXLS(this).service(sqlStr,filePath);
		}
		return null;
	}
	
	/**
	 * 关闭数据库连接
	 */
	public void closeConn() {
		try {
			if (this.connect != null) {
				this.connect.close();
				// Clearing the field makes the next getConnect open a new connection.
				this.connect = null;
			}
		} catch (Exception ex) {
			this.result.put("ex_connClose", ex.toString());
		}
	}
	
	public DbConfig getDb() {
		return this.db;
	}
	
	public void setDb(DbConfig db) {
		this.db = db;
	}

	public String getDbdriver() {
		return this.dbdriver;
	}

	public void setDbdriver(String dbdriver) {
		this.dbdriver = dbdriver;
	}

	public String getDbconnstr() {
		return this.dbconnstr;
	}

	public void setDbconnstr(String dbconnstr) {
		this.dbconnstr = dbconnstr;
	}

	public Connection getConnect() {
		try {
			// Reconnects when the field is null or the connection reports closed, loading the
			// driver class by name first. On failure the old value, possibly null, is returned and
			// ex_conn is recorded.
			if ((this.connect == null) || (this.connect.isClosed())) {
				Class.forName(this.dbdriver);
				this.connect = DriverManager.getConnection(this.dbconnstr,this.db.getDbuser(),this.db.getDbpsw());
			}
		} catch (Exception ex) {
			this.result.put("ex_conn", ex.toString());
		}
		return this.connect;
	}

	public void setConnect(Connection connect) {
		this.connect = connect;
	}

	public LinkedHashMap getResult() {
		return this.result;
	}

	public void setResult(LinkedHashMap result) {
		this.result = result;
	}
}
