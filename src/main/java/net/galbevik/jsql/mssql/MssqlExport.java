/*
 * Fetches the stored definition text of a named view, trigger, procedure or function. It joins
 * syscomments to sysobjects on the object id, filters by the object-type code for the requested
 * action, and concatenates the text chunks in colid order. The four branches differ only in the
 * action string and the type code; the name is bound as a statement parameter. An unrecognised
 * action returns "", and any exception is returned as a message string, so callers must tell
 * errors apart from source text by content.
 */
package net.galbevik.jsql.mssql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.galbevik.jsql.core.DbFactory;

public class MssqlExport {
	private DbFactory df = new DbFactory();
	public MssqlExport (DbFactory df) {
		this.df = df;
	}
	
	public String getObjcetSource(String action,String name) {
		String objcetSource = "";
		try {
			if ("exportView".equals(action)) {
				String sqlStr = new StringBuffer("select text from syscomments a") 
						.append(" join sysobjects b on a.id=b.id and b.type='V'") 
						.append(" where name=? order by a.colid") 
						.toString();
				PreparedStatement pstmt = this.df.getPstmt(sqlStr);
				pstmt.setString(1, name);
				ResultSet rs = pstmt.executeQuery();
				// A long definition is stored across several rows, and appending them in colid
				// order rebuilds the full text.
				while (rs.next()) {
					objcetSource = new StringBuffer(objcetSource).append(rs.getString(1)).toString();
				}
				rs.close();
			} else if ("exportTrigger".equals(action)) {
				String sqlStr = new StringBuffer("select text from syscomments a") 
						.append(" join sysobjects b on a.id=b.id and b.type='TR'") 
						.append(" where name=? order by a.colid") 
						.toString();
				PreparedStatement pstmt = this.df.getPstmt(sqlStr);
				pstmt.setString(1, name);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					objcetSource = new StringBuffer(objcetSource).append(rs.getString(1)).toString();
				}
				rs.close();
			} else if ("exportProcdure".equals(action)) {
				String sqlStr = new StringBuffer("select text from syscomments a") 
						.append(" join sysobjects b on a.id=b.id and b.type='P'") 
						.append(" where name=? order by a.colid") 
						.toString();
				PreparedStatement pstmt = this.df.getPstmt(sqlStr);
				pstmt.setString(1, name);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					objcetSource = new StringBuffer(objcetSource).append(rs.getString(1)).toString();
				}
				rs.close();
			} else if ("exportFunction".equals(action)) {
				String sqlStr = new StringBuffer("select text from syscomments a") 
						.append(" join sysobjects b on a.id=b.id and b.type='FN'") 
						.append(" where name=? order by a.colid") 
						.toString();
				PreparedStatement pstmt = this.df.getPstmt(sqlStr);
				pstmt.setString(1, name);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					objcetSource = new StringBuffer(objcetSource).append(rs.getString(1)).toString();
				}
				rs.close();
			}
			return objcetSource;
		} catch (Exception e) {
			return new StringBuffer("导出对象出错：")
					.append(e.toString()).toString();
		}
	}

	public DbFactory getDf() {
		return df;
	}

	public void setDf(DbFactory df) {
		this.df = df;
	}
}
