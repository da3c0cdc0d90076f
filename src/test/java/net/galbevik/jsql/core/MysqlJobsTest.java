/*
 * Integration tests that drive DbFactory and DbTree against the jsql_test database on a
 * MySQL-protocol server. createObjects rebuilds one table with its view, index, trigger, procedure
 * and function, and each test opens its own factory through open(). The tests share those objects:
 * executeSplitsScripts drops and recreates p_count and creates p_two, so a failure partway through
 * it can leave p_count missing for later tests.
 */
package net.galbevik.jsql.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The seven jobs on MySQL, against the MariaDB that mariadb.sh makes ready. The settings
 * JSQL_HOST, JSQL_PORT, JSQL_USER and JSQL_PASSWORD point the tests at it.
 */
public class MysqlJobsTest {
	/**
	 * When an environment variable is set, it overrides the default. wrongPassword builds a bad
	 * password by appending to PASSWORD.
	 */
	static final String USER = setting("JSQL_USER", "jsql");
	static final String PASSWORD = setting("JSQL_PASSWORD", "jsql");

	static String setting(String name, String value) {
		return System.getenv(name) == null ? value : System.getenv(name);
	}

	static String url(String dbname) {
		return new StringBuffer("jdbc:mysql://").append(setting("JSQL_HOST", "localhost")).append(":")
				.append(setting("JSQL_PORT", "3306")).append("/").append(dbname).toString();
	}

	static DbFactory open(String dbname, int dbtype, String password) {
		// The MySQL driver is used whatever dbtype is given, so StandInJobsTest reaches MariaDB
		// with dbtype 0 or 2 through this same method.
		return new DbFactory("UTF-8", "", "", dbname, USER, password, dbtype, "com.mysql.cj.jdbc.Driver", url(dbname));
	}

	/** Runs the statements on a plain JDBC connection, outside the code under test. */
	static void run(String dbname, String... sqls) throws Exception {
		// Statements run in order on one connection. The first one that throws stops the rest, and
		// both resources still close.
		try (Connection conn = DriverManager.getConnection(url(dbname), USER, PASSWORD);
				Statement st = conn.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		}
	}

	@BeforeClass
	public static void createObjects() throws Exception {
		// Drops come first so a rerun starts clean, with the view dropped before its table. The
		// trigger is created after the INSERT, so rows 1 and 2 keep NULL and 'x' in note. Row 1's
		// doubled quote feeds the export quoting checks.
		run("jsql_test", "DROP VIEW IF EXISTS v_users", "DROP TABLE IF EXISTS users",
				"DROP PROCEDURE IF EXISTS p_count", "DROP FUNCTION IF EXISTS f_double",
				"CREATE TABLE users (id INT PRIMARY KEY, name VARCHAR(32) NOT NULL, note TEXT, created DATETIME) COMMENT 'people'",
				"CREATE INDEX idx_name ON users(name)",
				"INSERT INTO users VALUES (1,'O''Neil',NULL,NULL),(2,'b','x','2020-01-02 03:04:05')",
				"CREATE VIEW v_users AS SELECT id,name FROM users",
				"CREATE TRIGGER trg_users BEFORE INSERT ON users FOR EACH ROW SET NEW.note=IFNULL(NEW.note,'t')",
				"CREATE PROCEDURE p_count() BEGIN SELECT COUNT(*) FROM users; SELECT 1; END",
				"CREATE FUNCTION f_double(x INT) RETURNS INT DETERMINISTIC RETURN x*2");
	}

	@Test
	public void version() {
		DbFactory df = open("jsql_test", 1, PASSWORD);
		// Expects the product name joined straight to the version number, with no space between.
		assertTrue(df.getDb().getDbversion(), df.getDb().getDbversion().matches("MySQL\\d+\\..*"));
	}

	@Test
	public void executeSplitsScripts() throws Exception {
		DbFactory df = open("jsql_test", 1, PASSWORD);
		// With "false" the text is split into statements, and each key pairs a kind with the
		// statement index. The select gives ResultSet_0 and SqlStr_0, the update gives int_1 with
		// its row count, and the failing select gives ex_2 with the error text.
		df.execute("select name from users where id=1;\r\nupdate users set created=NULL where id=1;\r\nselect * from missing", "false");
		Map result = df.getResult();
		// Comparing keySet order assumes the result map keeps insertion order.
		assertEquals(Arrays.asList("ResultSet_0", "SqlStr_0", "int_1", "ex_2"), Arrays.asList(result.keySet().toArray()));
		assertEquals("select name from users where id=1", result.get("SqlStr_0"));
		assertEquals(1, result.get("int_1"));
		assertTrue((String) result.get("ex_2"), ((String) result.get("ex_2")).contains("missing"));

		// the procedure's own export, run back
		String source = df.getObjcetSource("exportProcdure", "p_count");
		// Dropping the procedure first shows that the CREATE in the exported text is what brings
		// it back.
		run("jsql_test", "DROP PROCEDURE p_count");
		// Results pile up across calls on one factory, so each part clears them first.
		df.getResult().clear();
		df.execute(source, "false");
		// There is no entry for index 0: the DELIMITER line yields nothing, while the DROP and
		// CREATE are numbered 1 and 2.
		assertEquals(Arrays.asList("int_1", "int_2"), Arrays.asList(df.getResult().keySet().toArray()));
		assertEquals(source, df.getObjcetSource("exportProcdure", "p_count"));

		// lines ended by \n alone
		df.getResult().clear();
		df.execute("DELIMITER $$\nCREATE OR REPLACE PROCEDURE p_two() BEGIN SELECT 1; SELECT 2; END$$\n", "false");
		// The body's inner semicolons don't split it, because $$ ends the statement; only int_1
		// appears.
		assertEquals(Arrays.asList("int_1"), Arrays.asList(df.getResult().keySet().toArray()));

		// skipsplit "true" sends the whole text as one statement
		df.getResult().clear();
		df.execute("CREATE OR REPLACE PROCEDURE p_two() BEGIN SELECT 1; SELECT 2; END", "true");
		assertEquals(Arrays.asList("int_0"), Arrays.asList(df.getResult().keySet().toArray()));
	}

	@Test
	public void exportSql() throws Exception {
		File file = File.createTempFile("jsql", ".sql");
		assertEquals("SUCCESS", open("jsql_test", 1, PASSWORD).export(0, "select id,name,note from users order by id", file.getPath()));
		// Values are quoted, even the int id, while NULL stays bare and the embedded quote is
		// doubled. trim drops the final line ending, so one \r\n is added back before comparing.
		assertEquals("INSERT INTO users(id,name,note) VALUES('1','O''Neil',NULL);\r\n"
				+ "INSERT INTO users(id,name,note) VALUES('2','b','x');\r\n",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() + "\r\n");
	}

	@Test
	public void exportXls() throws Exception {
		File file = File.createTempFile("jsql", ".xls");
		assertEquals("SUCCESS", open("jsql_test", 1, PASSWORD).export(1, "select id,name,note from users order by id", file.getPath()));
		Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
		// getCell takes column then row. Row 0 holds the headers and data starts at row 1, where a
		// NULL note reads as an empty cell.
		assertEquals("name", sheet.getCell(1, 0).getContents());
		assertEquals("O'Neil", sheet.getCell(1, 1).getContents());
		assertEquals("", sheet.getCell(2, 1).getContents());
		assertEquals("x", sheet.getCell(2, 2).getContents());
	}

	@Test
	public void tree() {
		HashMap tree = new DbTree(open("jsql_test", 1, PASSWORD)).getTreeMap();
		assertEquals("{users=people}", tree.get("comments").toString());
		assertEquals("{users=[1,id,int,11,0,,,NULL, 1,name,varchar,32,0,,,NULL, 0,note,text,,1,NULL,,NULL, "
				+ "0,created,datetime,,1,NULL,,NULL]}", tree.get("tables").toString());
		assertEquals("[v_users]", tree.get("views").toString());
		assertEquals("[idx_name(users[name]), PRIMARY(users[id])]", tree.get("indexs").toString());
		assertEquals("[trg_users]", tree.get("triggers").toString());
		// The check uses contains rather than equals, because executeSplitsScripts may already
		// have created p_two.
		assertTrue(tree.get("procs").toString(), ((java.util.List) tree.get("procs")).contains("p_count"));
		assertEquals("[f_double]", tree.get("funcs").toString());
		assertEquals("[]", tree.get("errmsg").toString());
	}

	@Test
	public void objectSource() {
		DbFactory df = open("jsql_test", 1, PASSWORD);
		String view = df.getObjcetSource("exportView", "v_users");
		assertTrue(view, view.startsWith("CREATE OR REPLACE ") && view.contains("VIEW `v_users`"));
		assertEquals("DELIMITER $$\r\n\r\nDROP TRIGGER trg_users$$\r\nCREATE TRIGGER trg_users BEFORE INSERT ON users FOR EACH ROW\r\n"
				+ "SET NEW.note=IFNULL(NEW.note,'t') $$\r\n", df.getObjcetSource("exportTrigger", "trg_users"));
		// (?s) lets .* cross the \r\n breaks inside the body. The procedure and function drops use
		// IF EXISTS, but the trigger drop above does not.
		assertTrue(df.getObjcetSource("exportProcdure", "p_count").matches(
				"(?s)DELIMITER \\$\\$\r\n\r\nDROP PROCEDURE IF EXISTS `p_count`\\$\\$\r\nCREATE .*PROCEDURE `p_count`.*END \\$\\$\r\n"));
		assertTrue(df.getObjcetSource("exportFunction", "f_double").matches(
				"(?s)DELIMITER \\$\\$\r\n\r\nDROP FUNCTION IF EXISTS `f_double`\\$\\$\r\nCREATE .*FUNCTION `f_double`.*RETURN x\\*2 \\$\\$\r\n"));
	}

	@Test
	public void closeConn() throws Exception {
		DbFactory df = open("jsql_test", 1, PASSWORD);
		Connection conn = df.getConnect();
		df.closeConn();
		// closeConn closes the current connection and empties the results, and the next getConnect
		// hands out an open one.
		assertTrue(conn.isClosed());
		assertFalse(df.getConnect().isClosed());
		assertTrue(df.getResult().isEmpty());
	}

	@Test
	public void wrongPassword() {
		// A bad password leaves the version empty, records the failure under ex_conn and gives
		// seven tree error messages.
		DbFactory df = open("jsql_test", 1, PASSWORD + "x");
		assertEquals("", df.getDb().getDbversion());
		assertTrue(df.getResult().containsKey("ex_conn"));
		assertEquals(7, ((java.util.List) new DbTree(df).getTreeMap().get("errmsg")).size());
	}

	@Test
	public void failingExportQuery() throws Exception {
		DbFactory df = open("jsql_test", 1, PASSWORD);
		String path = new File(System.getProperty("java.io.tmpdir"), "jsql-missing.sql").getPath();
		// For both formats, a failing export query comes back as a message with this prefix
		// instead of an exception.
		assertTrue(df.export(0, "select * from missing", path).startsWith("导出数据出错："));
		assertTrue(df.export(1, "select * from missing", path).startsWith("导出数据出错："));
	}

	@Test
	public void unknownAction() {
		// An action name the factory does not know yields an empty string.
		assertEquals("", open("jsql_test", 1, PASSWORD).getObjcetSource("exportTable", "users"));
	}
}
