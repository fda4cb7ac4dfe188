<?xml version="1.0" encoding="UTF-8"?>
<!-- Shown when a navigation session has expired and NavigationSession.xml sets ON_EXPIRY to ERROR. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/ERROR">
		<html>
			<head><title>Navigation session expired</title></head>
			<body>
				<h1>Navigation session expired</h1>
				<p id="message"><xsl:value-of select="MESSAGE"/></p>
				<p>Session: <span id="session"><xsl:value-of select="NAVIGATION_SESSION_ID"/></span></p>
				<xsl:if test="REDIRECT-URL">
					<p><a id="target" href="{REDIRECT-URL}">Go to the site directly</a></p>
				</xsl:if>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
