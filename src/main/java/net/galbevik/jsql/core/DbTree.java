/*
 * Picks a schema tree builder by the factory's database type and returns its map of objects; types
 * other than 0, 1 and 2 yield null.
 */
package net.galbevik.jsql.core;

import java.util.HashMap;

import net.galbevik.jsql.mssql.MssqlTree;
import net.galbevik.jsql.mysql.MysqlTree;
import net.galbevik.jsql.oracle.OracleTree;

public class DbTree {
	private DbFactory df = new DbFactory();
	public DbTree (DbFactory df) {
		this.df = df;
	}
	
	public HashMap getTreeMap() {
		switch (df.getDb().getDbtype()) {
			case 0 :
				return new MssqlTree(df).getTree();
			case 1 :
				return new MysqlTree(df).getTree();
			case 2 :
				return new OracleTree(df).getTree();
		}
		return null;
	}
}
