<?xml version="1.0" encoding="UTF-8"?>
<!-- The login page of the Navigation Manager, shown when a rewritten request needs authentication.
     The form posts the user name and password back to the same URL. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/NAVIGATION_MANAGER">
		<html>
			<head><title>Login</title></head>
			<body>
				<h1>Login</h1>
				<xsl:if test="MESSAGE/RESULT = 'Fail'">
					<p id="message">The user name or password is not valid.</p>
				</xsl:if>
				<form method="post" action="">
					<p><label>User name <input type="text" name="_rwpLogonUserName"/></label></p>
					<p><label>Password <input type="password" name="_rwpLogonUserPassword"/></label></p>
					<p><input type="submit" value="Login"/></p>
				</form>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
