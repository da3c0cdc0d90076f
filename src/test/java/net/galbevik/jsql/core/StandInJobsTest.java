/*
 * Runs the version, tree and source jobs with dbtype 0 and 2 over the MySQL driver. The targets
 * are the MariaDB databases jsql_mssql and jsql_oracle, whose tables bear the catalog names those
 * jobs query. putCatalogRows empties and refills the tables so each expected string is fixed.
 * open, run and PASSWORD come from MysqlJobsTest.
 */
package net.galbevik.jsql.core;

import static net.galbevik.jsql.core.MysqlJobsTest.PASSWORD;
import static net.galbevik.jsql.core.MysqlJobsTest.open;
import static net.galbevik.jsql.core.MysqlJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The version, tree and source jobs for SQL Server (dbtype 0) and Oracle (dbtype 2), on the
 * catalog stand-ins of stubs/ that mariadb.sh loads.
 */
public class StandInJobsTest {
	@BeforeClass
	public static void putCatalogRows() throws Exception {
		// View 4's text rows go in with part 2 before part 1, so mssqlSource only sees the whole
		// text if rows are joined in part order. In the expected tree, the key row ending in 0
		// shows as ASC and the one ending in 1 as DESC.
		run("jsql_mssql", "DELETE FROM sysobjects", "DELETE FROM syscomments", "DELETE FROM syscolumns",
				"DELETE FROM systypes", "DELETE FROM sysconstraints", "DELETE FROM sysindexes", "DELETE FROM sysindexkeys",
				"INSERT INTO sysobjects VALUES (1,'users','U','U',0),(2,'PK_users','PK','K',0),(3,'DF_note','D','D',0)"
						+ ",(4,'v_users','V','V',0),(5,'trg_users','TR','TR',0),(6,'p_count','P','P',0),(7,'f_double','FN','FN',0)",
				"INSERT INTO syscomments VALUES (4,2,' WHERE id>0'),(4,1,'CREATE VIEW v_users AS SELECT id FROM users')"
						+ ",(5,1,'CREATE TRIGGER trg_users'),(6,1,'CREATE PROCEDURE p_count AS SELECT 1'),(7,1,'CREATE FUNCTION f_double')",
				"INSERT INTO syscolumns VALUES (1,1,1,'id',56,10,0),(1,2,2,'note',167,50,1)",
				"INSERT INTO systypes VALUES (56,'int'),(167,'varchar')",
				"INSERT INTO sysconstraints VALUES (1,2,3)",
				"INSERT INTO sysindexes VALUES (1,1,'PK_users'),(1,2,'IX_note')",
				"INSERT INTO sysindexkeys VALUES (1,1,1,1,0),(1,2,2,1,1)");
		run("jsql_oracle", "DELETE FROM cols", "DELETE FROM user_constraints", "DELETE FROM user_cons_columns",
				"DELETE FROM user_views", "DELETE FROM user_ind_columns", "DELETE FROM user_triggers",
				"DELETE FROM user_procedures", "DELETE FROM user_objects", "DELETE FROM user_source",
				"INSERT INTO cols VALUES ('USERS','ID','NUMBER',22,'N',1),('USERS','NOTE','VARCHAR2',50,'Y',2)",
				"INSERT INTO user_constraints VALUES ('USERS','PK_USERS','P')",
				"INSERT INTO user_cons_columns VALUES ('PK_USERS','ID')",
				"INSERT INTO user_views VALUES ('V_USERS','SELECT ID FROM USERS')",
				"INSERT INTO user_ind_columns VALUES ('PK_USERS','USERS','ID',1,22,0,'ASC')",
				"INSERT INTO user_triggers VALUES ('TRG_USERS')",
				"INSERT INTO user_procedures VALUES ('P_COUNT','PROCEDURE'),('F_DOUBLE','FUNCTION')",
				"INSERT INTO user_objects VALUES ('P_COUNT','PROCEDURE'),('F_DOUBLE','FUNCTION')",
				"INSERT INTO user_source VALUES ('TRG_USERS','TRIGGER',2,'BEGIN NULL; END;\n')"
						+ ",('TRG_USERS','TRIGGER',1,'TRIGGER TRG_USERS BEFORE INSERT ON USERS\n')"
						+ ",('P_COUNT','PROCEDURE',1,'PROCEDURE P_COUNT AS BEGIN NULL; END;\n')"
						+ ",('F_DOUBLE','FUNCTION',1,'FUNCTION F_DOUBLE RETURN NUMBER AS BEGIN RETURN 2; END;\n')");
	}

	/** Checks the version job, then the tree keys in the order of TREE_KEYS. */
	private static void assertVersionAndTree(String dbname, int dbtype, String... expected) {
		DbFactory df = open(dbname, dbtype, PASSWORD);
		// The server is MariaDB whatever dbtype is passed, so only that name is checked.
		assertTrue(df.getDb().getDbversion(), df.getDb().getDbversion().contains("MariaDB"));
		// A working connection leaves the results empty, unlike the ex_conn entry left by a failed
		// one.
		assertTrue(df.getResult().isEmpty());
		HashMap tree = new DbTree(df).getTreeMap();
		for (int i = 0; i < TREE_KEYS.length; i++) {
			// String.valueOf turns a missing key into "null", so it fails as a plain mismatch.
			assertEquals(TREE_KEYS[i], expected[i], String.valueOf(tree.get(TREE_KEYS[i])));
		}
	}

	/**
	 * It is declared below its user, yet static setup fills it before any test runs. Its order
	 * must match the expected arguments.
	 */
	private static final String[] TREE_KEYS = {"tables", "indexs", "views", "triggers", "procs", "funcs", "errmsg"};

	@Test
	public void mssqlVersionAndTree() {
		// Each column reads [name],type(length),nullability, with primary added to id through
		// PK_users. Indexes list IX_note before PK_users.
		assertVersionAndTree("jsql_mssql", 0, "{users=[[id],int(10),NOT NULL,primary, [note],varchar(50),NULL]}",
				"[IX_note(users[note],DESC), PK_users(users[id],ASC)]", "[v_users]", "[trg_users]", "[p_count]", "[f_double]", "[]");
	}

	@Test
	public void mssqlSource() {
		DbFactory df = open("jsql_mssql", 0, PASSWORD);
		// a text stored in two rows comes back whole
		assertEquals("CREATE VIEW v_users AS SELECT id FROM users WHERE id>0", df.getObjcetSource("exportView", "v_users"));
		assertEquals("CREATE TRIGGER trg_users", df.getObjcetSource("exportTrigger", "trg_users"));
		assertEquals("CREATE PROCEDURE p_count AS SELECT 1", df.getObjcetSource("exportProcdure", "p_count"));
		assertEquals("CREATE FUNCTION f_double", df.getObjcetSource("exportFunction", "f_double"));
	}

	@Test
	public void oracleVersionAndTree() {
		// Length 22 and nullable 'N' give NUMBER(22),NOT NULL for ID, and PK_USERS marks it
		// primary.
		assertVersionAndTree("jsql_oracle", 2, "{USERS=[[ID],NUMBER(22),NOT NULL,primary, [NOTE],VARCHAR2(50),NULL]}",
				"[PK_USERS(USERS[ID],ASC)]", "[V_USERS]", "[TRG_USERS]", "[P_COUNT]", "[F_DOUBLE]", "[]");
	}

	@Test
	public void oracleSource() {
		DbFactory df = open("jsql_oracle", 2, PASSWORD);
		// The view text gets CREATE OR REPLACE VIEW name AS and a \r\n in front of it. The other
		// objects get only CREATE OR REPLACE before their stored first line.
		assertEquals("CREATE OR REPLACE VIEW V_USERS AS \r\nSELECT ID FROM USERS", df.getObjcetSource("exportView", "V_USERS"));
		assertEquals("CREATE OR REPLACE TRIGGER TRG_USERS BEFORE INSERT ON USERS\nBEGIN NULL; END;\n",
				df.getObjcetSource("exportTrigger", "TRG_USERS"));
		assertEquals("CREATE OR REPLACE PROCEDURE P_COUNT AS BEGIN NULL; END;\n", df.getObjcetSource("exportProcdure", "P_COUNT"));
		assertEquals("CREATE OR REPLACE FUNCTION F_DOUBLE RETURN NUMBER AS BEGIN RETURN 2; END;\n",
				df.getObjcetSource("exportFunction", "F_DOUBLE"));
	}
}
