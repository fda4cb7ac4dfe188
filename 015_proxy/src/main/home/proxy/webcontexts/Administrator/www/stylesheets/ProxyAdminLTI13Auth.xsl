<?xml version="1.0" encoding="UTF-8"?>
<!-- LTI 1.3 Page of the administrator console: the menu, the LTI settings and the data of the page's ADMIN
     document as nested tables. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:variable name="root"><xsl:choose><xsl:when test="string(/ADMIN/ROOT_PATH)"><xsl:value-of select="/ADMIN/ROOT_PATH"/></xsl:when><xsl:otherwise>/admin</xsl:otherwise></xsl:choose></xsl:variable>
	<xsl:template match="/ADMIN">
		<html>
			<head><meta charset="UTF-8"/><title>LTI 1.3</title><link rel="stylesheet" type="text/css" href="{$root}/static/admin.css"/></head>
			<body>
				<p class="menu"><a href="{$root}/">Home</a> | <a href="{$root}/logfiles">Log files</a> | <a href="{$root}/keyStore/AvailableKeyStores">Key stores</a> | <a href="{$root}/keyStore/AssignedKeyStores">Assigned key stores</a> | <a href="{$root}/keyStore/actions">Key store actions</a> | <a href="{$root}/UnRewriteURL">Unrewrite URL</a> | <a href="{$root}/limits/usageLimitsRules">Usage limits</a> | <a href="{$root}/cache/files">Cache files</a> | <a href="{$root}/cache/stats">Cache statistics</a> | <a href="{$root}/IPLocation">IP location</a> | <a href="{$root}/JaasPolicy">JAAS policy</a> | <a href="{$root}/advanced/VM">VM</a> | <a href="{$root}/LTI13Auth">LTI</a> | <a href="{$root}/logout">Logout</a></p>
				<h1>LTI 1.3</h1>
				<xsl:for-each select="ERROR|MESSAGE"><p class="{name()}"><xsl:value-of select="."/></p></xsl:for-each>
				<!-- the properties the page reads: lti.properties of the sso3 web application, as ?raw=true gives them -->
				<xsl:if test="APPLICATION_PROPERTIES[not(ERROR)]"><h2>lti.properties</h2><iframe id="applicationProperties" src="{$root}/LTI13Auth?raw=true" width="100%" height="400"/></xsl:if>

				<xsl:apply-templates select="*[not(self::ERROR or self::MESSAGE or self::APPLICATION_PROPERTIES[not(ERROR)] or self::ROOT_PATH or self::MUSE_HOME or self::LIMITS or starts-with(name(), 'AUTHENTICATION_TIMEOUT'))]" mode="data"/>
			</body>
		</html>
	</xsl:template>
	<xsl:template match="*" mode="data">
		<table border="1"><tr><th><xsl:value-of select="name()"/><xsl:for-each select="@*"> [<xsl:value-of select="name()"/>=<xsl:value-of select="."/>]</xsl:for-each></th>
			<td><xsl:choose><xsl:when test="*"><xsl:apply-templates select="*" mode="data"/></xsl:when><xsl:otherwise><pre><xsl:value-of select="."/></pre></xsl:otherwise></xsl:choose></td></tr></table>
	</xsl:template>
</xsl:stylesheet>
