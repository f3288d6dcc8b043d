<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders the search results of the document server as an XHTML page. -->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns="http://www.w3.org/1999/xhtml">

  <xsl:param name="text"/>
  <xsl:param name="uriText"/>
  <xsl:param name="badQuery"/>
  <xsl:param name="fuzzyResults"/>

  <xsl:template match="/results">
    <html>
      <head><title>Search results for <xsl:value-of select="$text"/></title></head>
      <body>
        <h1>Search results for <xsl:value-of select="$text"/></h1>
        <xsl:if test="$badQuery = 'true'">
          <p>The search text could not be understood.</p>
        </xsl:if>
        <xsl:if test="$fuzzyResults = 'true'">
          <p>No exact matches were found; these pages hold similar words.</p>
        </xsl:if>
        <xsl:for-each select="spelling">
          <p>Did you mean <a href="search.html?text={suggestion}"><xsl:value-of select="suggestion"/></a>
            for <xsl:value-of select="term"/>?</p>
        </xsl:for-each>
        <p><xsl:value-of select="@num"/> pages found.</p>
        <ol>
          <xsl:for-each select="result">
            <li><a href="{path}"><xsl:value-of select="title"/></a></li>
          </xsl:for-each>
        </ol>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
