<?xml version="1.0" encoding="UTF-8"?>
<!-- Key Store Actions Page of the administrator console: the menu, the key store forms and the data of the page's ADMIN
     document as nested tables. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:variable name="root"><xsl:choose><xsl:when test="string(/ADMIN/ROOT_PATH)"><xsl:value-of select="/ADMIN/ROOT_PATH"/></xsl:when><xsl:otherwise>/admin</xsl:otherwise></xsl:choose></xsl:variable>
	<xsl:template match="/ADMIN">
		<html>
			<head><meta charset="UTF-8"/><title>Key Store Actions</title><link rel="stylesheet" type="text/css" href="{$root}/static/admin.css"/></head>
			<body>
				<p class="menu"><a href="{$root}/">Home</a> | <a href="{$root}/logfiles">Log files</a> | <a href="{$root}/keyStore/AvailableKeyStores">Key stores</a> | <a href="{$root}/keyStore/AssignedKeyStores">Assigned key stores</a> | <a href="{$root}/keyStore/actions">Key store actions</a> | <a href="{$root}/UnRewriteURL">Unrewrite URL</a> | <a href="{$root}/limits/usageLimitsRules">Usage limits</a> | <a href="{$root}/cache/files">Cache files</a> | <a href="{$root}/cache/stats">Cache statistics</a> | <a href="{$root}/IPLocation">IP location</a> | <a href="{$root}/JaasPolicy">JAAS policy</a> | <a href="{$root}/advanced/VM">VM</a> | <a href="{$root}/LTI13Auth">LTI</a> | <a href="{$root}/logout">Logout</a></p>
				<h1>Key Store Actions</h1>
				<xsl:for-each select="ERROR|MESSAGE"><p class="{name()}"><xsl:value-of select="."/></p></xsl:for-each>
				<form method="post" action="{$root}/keyStore/actions"><input type="hidden" name="action" value="save"/>key-store-name <input type="text" name="key-store-name"/> key-store-password <input type="text" name="key-store-password"/> key-store-retype-password <input type="text" name="key-store-retype-password"/> alias <input type="text" name="alias"/> certificate-common-name <input type="text" name="certificate-common-name"/> certificate-validity <input type="text" name="certificate-validity"/> <input type="hidden" name="certificate-validity-type" value="year"/><input type="hidden" name="encryption-algorithm" value="RSA"/><input type="hidden" name="key-size" value="2048"/><input type="hidden" name="certificate-signature-algorithm" value="SHA256withRSA"/><input type="submit" value="Generate key"/></form>
				<form method="get" action="{$root}/keyStore/actions"><input type="hidden" name="action" value="download-csr"/>path <input type="text" name="path"/> alias <input type="text" name="alias"/> <input type="submit" value="Download CSR"/></form>
				<form method="post" action="{$root}/keyStore/actions?action=import" enctype="multipart/form-data">key-store-name <input type="text" name="key-store-name"/> key-store-password <input type="text" name="key-store-password"/> alias <input type="text" name="alias"/> certificate <input type="file" name="certificate"/> key <input type="file" name="key"/> <input type="submit" value="Import certificate"/></form>

				<xsl:apply-templates select="*[not(self::ERROR or self::MESSAGE or self::ROOT_PATH or self::MUSE_HOME or self::LIMITS or starts-with(name(), 'AUTHENTICATION_TIMEOUT'))]" mode="data"/>
			</body>
		</html>
	</xsl:template>
	<xsl:template match="*" mode="data">
		<table border="1"><tr><th><xsl:value-of select="name()"/><xsl:for-each select="@*"> [<xsl:value-of select="name()"/>=<xsl:value-of select="."/>]</xsl:for-each></th>
			<td><xsl:choose><xsl:when test="*"><xsl:apply-templates select="*" mode="data"/></xsl:when><xsl:otherwise><pre><xsl:value-of select="."/></pre></xsl:otherwise></xsl:choose></td></tr></table>
	</xsl:template>
</xsl:stylesheet>
