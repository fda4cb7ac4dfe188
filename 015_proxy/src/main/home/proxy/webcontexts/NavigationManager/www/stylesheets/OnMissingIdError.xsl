<?xml version="1.0" encoding="UTF-8"?>
<!-- Shown when a rewritten URL has no navigation session ID and NavigationSession.xml sets ON_MISSING_ID to ERROR. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/ERROR">
		<html>
			<head><title>No navigation session</title></head>
			<body>
				<h1>No navigation session</h1>
				<p id="message"><xsl:value-of select="MESSAGE"/></p>
				<xsl:if test="REDIRECT-URL">
					<p><a id="target" href="{REDIRECT-URL}">Go to the site directly</a></p>
				</xsl:if>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
