/*
 * Turns the rows of a query into a script of INSERT statements and writes it to a file. The query
 * runs through the shared factory; a failure there is returned as message text, and later database
 * errors are thrown.
 */
package net.galbevik.jsql.core;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class ExportSQL {
	private DbFactory df = new DbFactory();
	public ExportSQL(DbFactory df) {
		this.df = df;
	}
	public String service(String sqlStr,String filePath) throws Exception {
		ResultSet rs = null;
		try {
			rs = this.df.getPstmt(sqlStr).executeQuery();
		} catch (Exception e) {
			return new StringBuffer("导出数据出错：")
					.append(e.toString()).toString();
		}
		ResultSetMetaData fields = rs.getMetaData();
		int cols = fields.getColumnCount();  
		String fieldNames = "";
		for (int i = 0; i < cols; i++) {
			fieldNames = new StringBuffer(fieldNames)
					.append(i == 0 ? "" : ",")
					.append(fields.getColumnName(i + 1))
					.toString();
		}
		// Lowercasing happens after the query has run, so it only affects the derived table name
		// and makes "FROM" match.
		sqlStr = sqlStr.toLowerCase();
		// The table is the first word after the first "from". For example, "SELECT * FROM Users
		// WHERE id>1" gives "users". With no "from", indexOf gives -1 and the text starts at index
		// 3.
		String tableName = sqlStr.substring(sqlStr.indexOf("from") + 4).trim();
		if (tableName.indexOf(" ") > 0) {
			tableName = tableName.substring(0,tableName.indexOf(" ")).trim();
		}
		String insertStr = new StringBuffer("INSERT INTO ")
				.append(tableName).append("(").append(fieldNames).append(")").toString();
		StringBuffer result = new StringBuffer();
		while (rs.next()) {
			result.append(insertStr);
			result.append(" VALUES(");
			for (int i = 0; i < cols; i++) {
				Object obj = rs.getObject(i + 1);
				if (obj == null) {
					result.append(new StringBuffer(i == 0 ? "" : ",").append("NULL").toString());
				} else {
					// Every non-null value is written as a quoted string with single quotes
					// doubled: O'Brien becomes 'O''Brien'. Null becomes NULL.
					String value = String.valueOf(obj);
					result.append(new StringBuffer(i == 0 ? "" : ",").append("'")
							.append(value.replaceAll("'", "''")).append("'").toString());
				}
			}
			result.append(");\r\n");
		}
		// Returns "SUCCESS" or "FAILURE" depending on whether the file could be written.
		if (writeFile(filePath,result.toString())) {
			return "SUCCESS";
		} else {
			return "FAILURE";
		}
	}
	
	private boolean writeFile(String filePath,String fileContent) {
		try {
			File myFilePath = new File(filePath); 
			if (!myFilePath.exists()) {
				myFilePath.createNewFile();
			}
			// FileWriter replaces any existing content, so each export overwrites the file.
			FileWriter resultFile = new FileWriter(myFilePath);
			PrintWriter myFile = new PrintWriter(resultFile);
			myFile.println(fileContent);
			resultFile.close();
			return true;
		} catch (Exception e) {
			System.out.println("导出生成SQL文件出错！");
			e.printStackTrace();
			return false;
		}
	}
	
}
