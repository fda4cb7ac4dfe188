<?xml version="1.0" encoding="UTF-8"?>
<!-- The error page of the Navigation Manager. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/ERROR">
		<html>
			<head><title>Error</title></head>
			<body>
				<h1>Error</h1>
				<p id="message"><xsl:value-of select="MESSAGE" disable-output-escaping="yes"/></p>
				<p>Code: <span id="code"><xsl:value-of select="ERROR-CODE"/></span></p>
				<xsl:if test="REDIRECT-URL">
					<p><a id="target" href="{REDIRECT-URL}">Continue</a></p>
				</xsl:if>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
