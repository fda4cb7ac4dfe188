<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders the ERROR document of an HTTP error (ERROR, ERROR-CODE, MESSAGE, REDIRECT-URL) as a
     page that uses the proxy style sheet. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/ERROR">
		<html>
			<head>
				<meta charset="UTF-8"/>
				<xsl:if test="string(REDIRECT-URL)">
					<meta http-equiv="refresh" content="0;url={REDIRECT-URL}"/>
				</xsl:if>
				<title><xsl:value-of select="ERROR-CODE"/>&#160;<xsl:value-of select="ERROR"/></title>
				<link rel="stylesheet" type="text/css" href="/public/style.css"/>
			</head>
			<body>
				<h1><xsl:value-of select="ERROR-CODE"/>&#160;<xsl:value-of select="ERROR"/></h1>
				<p class="message"><xsl:value-of select="MESSAGE" disable-output-escaping="yes"/></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
