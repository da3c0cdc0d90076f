/*
 * Keeps the connection settings given to the constructor and exposes name, user, password and
 * type. The version is the one mutable value and stays empty until setDbversion fills it.
 */
package net.galbevik.jsql.core;

/**
 * 数据库连接配置
 * 
 */
public class DbConfig {
	private String charset = "";
	private String dbip = "";
	private String dbport = "";
	private String dbname = "";
	private String dbuser = "";
	private String dbpsw = "";
	/**
	 * 0 means SQL Server, 1 MySQL and 2 Oracle, the codes the example and tests pass.
	 */
	private int dbtype = 0;
	private String dbversion = "";

	public DbConfig (String charset,String dbip,String dbport,String dbname,String dbuser
			,String dbpsw,int dbtype) {
		this.charset = charset;
		this.dbip = dbip;
		this.dbport = dbport;
		this.dbname = dbname;
		this.dbuser = dbuser;
		this.dbpsw = dbpsw;
		this.dbtype = dbtype;
	}

	public String getDbname() {
		return this.dbname;
	}

	public String getDbuser() {
		return this.dbuser;
	}

	public String getDbpsw() {
		return this.dbpsw;
	}

	public int getDbtype() {
		return this.dbtype;
	}

	public String getDbversion() {
		return this.dbversion;
	}

	public void setDbversion(String dbversion) {
		this.dbversion = dbversion;
	}
}
