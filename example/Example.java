/*
 * Connects through DbFactory, prints the server version and each entry of the object tree, and
 * exports one query as an SQL script and as a spreadsheet before closing the connection.
 */
import java.util.HashMap;

import net.galbevik.jsql.core.DbFactory;
import net.galbevik.jsql.core.DbTree;

/**
 * 示例：连接数据库，打印版本和对象树，把查询的数据导出为SQL和XLS文件
 * 参数：驱动类 JDBC_URL 数据库名 用户 密码 数据库类型(0:MSSQL,1:MySQL,2:Oracle) 查询SQL
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// Host and port are passed empty, and the server is reached through the JDBC URL in
		// args[1], as in the tests.
		DbFactory df = new DbFactory("UTF-8", "", "", args[2], args[3], args[4]
				, Integer.parseInt(args[5]), args[0], args[1]);
		System.out.println(new StringBuffer("版本：").append(df.getDb().getDbversion()).toString());
		HashMap tree = new DbTree(df).getTreeMap();
		for (Object key : tree.keySet()) {
			System.out.println(new StringBuffer(String.valueOf(key)).append("：").append(tree.get(key)).toString());
		}
		System.out.println(new StringBuffer("example.sql：").append(df.export(0, args[6], "example.sql")).toString());
		System.out.println(new StringBuffer("example.xls：").append(df.export(1, args[6], "example.xls")).toString());
		df.closeConn();
	}
}
