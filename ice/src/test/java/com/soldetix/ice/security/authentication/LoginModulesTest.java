/*
 * Runs the PPMS, SQL and XML JAAS login modules through LoginContext, using a JAAS configuration
 * written once per class into a temporary directory. setUp writes each module's files first and
 * the config naming their paths last, so every path in the loaded Configuration already exists.
 * The GreenMail server must be started before mail.xml is written, because its dynamic port is
 * known only then. login passes name/value parameters through the ICECallback and returns the same
 * Hashtable, so a test can read what a module writes back. The SQL tests need a MariaDB server on
 * the local port 3306.
 */
package com.soldetix.ice.security.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.soldetix.ice.security.ICEUserPrincipal;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.log.ICETextLog;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.URIParameter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;

import javax.mail.internet.MimeMessage;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AccountException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JAAS login modules, run through LoginContext with a jaas config file. */
class LoginModulesTest {

	/**
	 * The same database is used by the SQL module configs and by the tests that prepare its
	 * tables. Both connect as root.
	 */
	static final String DB = "jdbc:mariadb://127.0.0.1:3306/test";

	@TempDir
	static Path dir;

	/**
	 * Each LoginContext gets this configuration explicitly, so the JVM-wide login configuration is
	 * never consulted.
	 */
	static Configuration jaas;

	/**
	 * SMTP server on a free port. It is started in setUp and stopped after all tests.
	 */
	static final GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

	@BeforeAll
	static void setUp() throws Exception {
		// Maps the callback parameters wwwAuthID and wwwAuthPwd to the statement's two
		// placeholders. The real_name column is written back as the callback parameter realName.
		Path sql = dir.resolve("sql.xml");
		Files.writeString(sql, "<CONFIG><DATABASE_DRIVER>org.mariadb.jdbc.Driver</DATABASE_DRIVER>"
				+ "<DATABASE_URL>" + DB + "</DATABASE_URL><DATABASE_USER_NAME>root</DATABASE_USER_NAME>"
				+ "<SQL_STATEMENT>SELECT real_name FROM ice_login_test WHERE name = ? AND password = ?</SQL_STATEMENT>"
				+ "<INPUT><PARAM id=\"1\" source=\"wwwAuthID\"/><PARAM id=\"2\" source=\"wwwAuthPwd\"/></INPUT>"
				+ "<OUTPUT><PARAM id=\"callback.realName\" source=\"real_name\"/></OUTPUT></CONFIG>");
		Path sqlNumber = dir.resolve("sqlNumber.xml");
		// Same query shape, but the outputs are an INT and a DATE column. This shows how
		// non-string columns are turned into the string parameters.
		Files.writeString(sqlNumber, "<CONFIG><DATABASE_DRIVER>org.mariadb.jdbc.Driver</DATABASE_DRIVER>"
				+ "<DATABASE_URL>" + DB + "</DATABASE_URL><DATABASE_USER_NAME>root</DATABASE_USER_NAME>"
				+ "<SQL_STATEMENT>SELECT user_no, born FROM ice_login_number_test WHERE name = ? AND password = ?</SQL_STATEMENT>"
				+ "<INPUT><PARAM id=\"1\" source=\"wwwAuthID\"/><PARAM id=\"2\" source=\"wwwAuthPwd\"/></INPUT>"
				+ "<OUTPUT><PARAM id=\"callback.userNo\" source=\"user_no\"/><PARAM id=\"callback.born\" source=\"born\"/></OUTPUT></CONFIG>");
		Path passwords = dir.resolve("passwords.xml");
		// The stored password is a SHA encoding made by ICEPasswordUtil. The module has to encode
		// the typed password the same way for it to match.
		Files.writeString(passwords, "<USERS><USER><ID>admin</ID><PWD encryption=\"SHA\">"
				+ ICEPasswordUtil.encodeToString("secret", "SHA", true) + "</PWD></USER></USERS>");
		mail.start();
		Path mailConfig = dir.resolve("mail.xml");
		// The port is read from the started server.
		Files.writeString(mailConfig, "<CONFIG><SMTP_HOST>127.0.0.1</SMTP_HOST><SMTP_PORT>" + mail.getSmtp().getPort() + "</SMTP_PORT></CONFIG>");
		// Used by the lost-password test. It prints the value of the PROPERTY element named
		// password from the XML it is given.
		Files.writeString(dir.resolve("mail.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output method=\"text\"/><xsl:template match=\"/\">Your password: <xsl:value-of select=\"//PROPERTY[@name='password']\"/></xsl:template></xsl:stylesheet>");
		Path config = dir.resolve("jaas.config");
		// ppms and ppmsMail differ only in their xmldb location and in the mail config option.
		// Backslashes become forward slashes because the JAAS config parser treats a backslash in
		// a quoted value as an escape.
		Files.writeString(config, "ppms { com.soldetix.ice.security.authentication.ICELoginModulePPMS required xmldbLocation=\"xmldb:test\"; };\n"
				+ "ppmsMail { com.soldetix.ice.security.authentication.ICELoginModulePPMS required xmldbLocation=\"xmldb:mail\" emailConfigFile=\"" + mailConfig.toString().replace('\\', '/') + "\"; };\n"
				+ "sql { com.soldetix.ice.security.authentication.ICELoginModuleSQL required config=\"" + sql.toString().replace('\\', '/') + "\"; };\n"
				+ "sqlNumber { com.soldetix.ice.security.authentication.ICELoginModuleSQL required config=\"" + sqlNumber.toString().replace('\\', '/') + "\"; };\n"
				+ "xml { com.soldetix.ice.security.authentication.ICELoginModuleXML required passwords=\"" + passwords.toString().replace('\\', '/') + "\"; };\n");
		jaas = Configuration.getInstance("JavaLoginConfig", new URIParameter(config.toUri()));
	}

	@AfterAll
	static void stopMail() {
		mail.stop();
	}

	/** A handler filling the ICECallback as the hosting program does. */
	static Hashtable<String, String> login(String entry, String... params) throws Exception {
		// params alternate between names and values. An odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		Hashtable<String, String> parameters = new Hashtable<>();
		for (int i = 0; i < params.length; i += 2) {
			parameters.put(params[i], params[i + 1]);
		}
		CallbackHandler handler = callbacks -> {
			// Only the first callback is used, and it is cast to ICECallback, so any other
			// callback type fails with ClassCastException.
			ICECallback callback = (ICECallback) callbacks[0];
			callback.setLog(new ICETextLog());
			// Style sheets named by parameters, such as mail.xsl, are found under the temporary
			// directory.
			callback.getSubject().setUserStyleSheetsLocation(dir.toString());
			// The caller gets this same Hashtable back, so values a module adds during login, such
			// as realName, are visible afterwards.
			callback.setParameters(parameters);
		};
		new LoginContext(entry, new Subject(), handler, jaas).login();
		return parameters;
	}

	@Test
	void ppmsCreatesThenChecksUsers() throws Exception {
		// The first call creates ann because createNewUser is true. The second logs in with the
		// stored password.
		login("ppms", "userID", "u", "wwwAuthID", "ann", "wwwAuthPwd", "pw", "createNewUser", "true");
		login("ppms", "userID", "u", "wwwAuthID", "ann", "wwwAuthPwd", "pw");
		// A wrong password and an unknown user both fail. Asking to create an existing user again
		// raises AccountException.
		assertThrows(FailedLoginException.class, () -> login("ppms", "userID", "u", "wwwAuthID", "ann", "wwwAuthPwd", "bad"));
		assertThrows(FailedLoginException.class, () -> login("ppms", "userID", "u", "wwwAuthID", "bob", "wwwAuthPwd", "pw"));
		assertThrows(AccountException.class, () -> login("ppms", "userID", "u", "wwwAuthID", "ann", "wwwAuthPwd", "pw", "createNewUser", "true"));
	}

	@Test
	void ppmsLostPasswordMailNamesTheAddress() throws Exception {
		// Creates an account with an e-mail address for the lost password to be sent to.
		login("ppmsMail", "userID", "u", "wwwAuthID", "ines", "wwwAuthPwd", "pw", "createNewUser", "true", "email", "ines@reader.example");
		// A lostPassword request still ends in FailedLoginException. The message naming the
		// address is carried on its cause.
		FailedLoginException sent = assertThrows(FailedLoginException.class,
				() -> login("ppmsMail", "userID", "u", "wwwAuthID", "ines", "lostPassword", "true", "emailFormat", "mail.xsl"));
		assertEquals("The password was sent to the e-mail address ines@reader.example stored for this account.", sent.getCause().getMessage());
		// GreenMail keeps the sent mail. Its first recipient must be the stored address.
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals("ines@reader.example", received[0].getAllRecipients()[0].toString());
	}

	@Test
	void sqlChecksUsersInTheDatabase() throws Exception {
		// Empties and refills the table on every run, so the login sees exactly one known row.
		try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE IF NOT EXISTS ice_login_test (name VARCHAR(50), password VARCHAR(50), real_name VARCHAR(50))");
			s.execute("DELETE FROM ice_login_test");
			s.execute("INSERT INTO ice_login_test VALUES ('ann', 'pw', 'Ann Smith')");
		}
		// realName is read from the returned parameters and holds the real name from the inserted
		// row.
		assertEquals("Ann Smith", login("sql", "wwwAuthID", "ann", "wwwAuthPwd", "pw").get("realName"));
		assertThrows(FailedLoginException.class, () -> login("sql", "wwwAuthID", "ann", "wwwAuthPwd", "bad"));
	}

	@Test
	void sqlStoresNumberAndDateColumns() throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE IF NOT EXISTS ice_login_number_test (name VARCHAR(50), password VARCHAR(50), user_no INT, born DATE)");
			s.execute("DELETE FROM ice_login_number_test");
			// A single row with an INT value and a DATE value.
			s.execute("INSERT INTO ice_login_number_test VALUES ('ann', 'pw', 42, '1990-05-17')");
		}
		Hashtable<String, String> parameters = login("sqlNumber", "wwwAuthID", "ann", "wwwAuthPwd", "pw");
		// The number comes back as its decimal text and the date in ISO form.
		assertEquals("42", parameters.get("userNo"));
		assertEquals("1990-05-17", parameters.get("born"));
	}

	@Test
	void xmlChecksThePasswordsFile() throws Exception {
		Subject subject = new Subject();
		// The module adds the principal to the subject given to LoginContext, so the test keeps
		// its own reference to check it.
		new LoginContext("xml", subject, handler("admin", "secret"), jaas).login();
		assertTrue(subject.getPrincipals().contains(new ICEUserPrincipal("admin")));
		assertThrows(FailedLoginException.class, () -> new LoginContext("xml", new Subject(), handler("admin", "bad"), jaas).login());
	}

	/**
	 * Answers every NameCallback with the user and treats every other callback as a
	 * PasswordCallback. Any other callback type throws ClassCastException.
	 */
	static CallbackHandler handler(String user, String password) {
		return callbacks -> {
			for (Callback c : callbacks) {
				if (c instanceof NameCallback) {
					((NameCallback) c).setName(user);
				} else {
					((PasswordCallback) c).setPassword(password.toCharArray());
				}
			}
		};
	}
}
