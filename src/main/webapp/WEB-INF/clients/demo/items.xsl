<?xml version="1.0"?>
<!-- The item list of the example client (wrap alias "items" in demo.cfg), used by the XSLT keyword
     of xsldemo.htm and by ECommUtil.xslParse (Xsl3). Keywords are replaced before the transformation. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" omit-xml-declaration="yes"/>
<xsl:template match="/items">
<p>Items of ^CLIENTNAME^:</p>
<ul><xsl:for-each select="item"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
</xsl:template>
</xsl:stylesheet>
