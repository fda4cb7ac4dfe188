<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows the data modules of an application (its JMX operations on sources and groups) as
     nested tables. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/">
		<html><head><meta charset="UTF-8"/><title>Data Modules</title></head><body><xsl:apply-templates select="*"/></body></html>
	</xsl:template>
	<xsl:template match="*">
		<table border="1"><tr><th><xsl:value-of select="name()"/></th>
			<td><xsl:choose><xsl:when test="*"><xsl:apply-templates select="*"/></xsl:when><xsl:otherwise><xsl:value-of select="."/></xsl:otherwise></xsl:choose></td></tr></table>
	</xsl:template>
</xsl:stylesheet>
