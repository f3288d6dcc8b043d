<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders any XML document as an XHTML page: each element as a nested list item. -->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns="http://www.w3.org/1999/xhtml">

  <xsl:template match="/">
    <html>
      <head><title><xsl:value-of select="name(*)"/></title></head>
      <body>
        <ul><xsl:apply-templates select="*"/></ul>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="*">
    <li>
      <b><xsl:value-of select="name()"/></b>
      <xsl:for-each select="@*">
        <xsl:text> </xsl:text>
        <i><xsl:value-of select="name()"/>="<xsl:value-of select="."/>"</i>
      </xsl:for-each>
      <xsl:if test="text()[normalize-space()]">
        <xsl:text>: </xsl:text>
        <xsl:value-of select="normalize-space(text())"/>
      </xsl:if>
      <xsl:if test="*">
        <ul><xsl:apply-templates select="*"/></ul>
      </xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
