package com.melbevo.greenbox.HTTPCommands;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.Log;
import com.melbevo.greenbox.util.Properties;
import com.melbevo.greenbox.util.Text;
import com.melbevo.greenbox.util.XSLSupport;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.jdom.Document;
import org.jdom.Element;

/**
 * This class is used to help perform HTTP Queries.  When a query is made
 * the resulting data is passed to an XSL translator.
 */
public class HTTPQuery
{
    /**
     * The Map of values that we extract from the query string.
     */
    private Map pairs = null;

    /**
     * The document root directory.
     */
    private File docRoot = null;

    /**
     * The actual search object that will perform the search on the
     * search index.
     */
    private Searcher searcher = null;

    /**
     * The textual analyzer used on queries.
     */
    private Analyzer analyzer = null;

    /**
     * Constructor for the HTTPQuery class.
     */
    public HTTPQuery(File docRoot)
    {
        // Only the root is stored here; the search index and analyzer are opened later by
        // initialize().
        this.docRoot = docRoot;
    }

    /**
     * This method is used to separate the query string into its parts
     * and to open the search index.
     */
    public int initialize(String query)
    {
        // The query string is split first, so the request parameters exist even when the index
        // then fails to open.
        decomposeQuery(query);
        File indexFile = new File(docRoot,
                                  Properties.get("greenbox.docserver.indexfile"));
        // A missing or unreadable index file is reported as a server error rather than as an empty
        // result.
        if (!indexFile.canRead()) {
            Log.append(Text.get("greenbox.http.no_search_index."));
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        searcher = null;
        try {
            searcher = new IndexSearcher(indexFile.getPath());
        } catch (IOException e) {
            Log.append(Text.get("greenbox.http.no_searcher."));
            Debug.append("Creating the IndexSearcher threw an IOException.\n" +
                         e.getMessage());
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        analyzer = new StandardAnalyzer();
        if (analyzer == null) {
            Log.append(Text.get("greenbox.http.no_analyzer."));
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        return HttpURLConnection.HTTP_OK;
    }

    /**
     * This method is used to create a query object for the specified
     * query text and field.
     */
    private Query createQuery(String text, String field)
    {
        // Null text, null field, or a call made before initialize() has set the analyzer all give
        // null, the same as a parse failure.
        if ((text == null) || (field == null) || (analyzer == null))
            return null;
        Query query = null;
        try {
            query = QueryParser.parse(text, field, analyzer);
        } catch (ParseException e) {
            // A parse failure is only logged, and null is returned so callers can leave that
            // clause out.
            Debug.append("Failed to parse query \"" + text + "\".");
        }
        return query;
    }

    /**
     * This method is used to determine if the text passed in the query
     * input parameter is parsable.
     */
    private boolean isParsable(String field)
    {
        // Parsing is tested against the title field only, and a missing "text" parameter counts as
        // unparsable.
        if (pairs.get("text") == null)
            return false;
        return (createQuery((String)pairs.get("text"), field) != null);
    }

    /**
     * This method is used to create a phrase query.  It assumes that the
     * input is basically literal.  (i.e. Quotes are inserted around the
     * entire string regardless of what format it may be in already.)
     */
    private Query createLiteralQuery(String text, String field)
    {
        // For example, red car becomes "red car", so the words must appear next to each other in
        // that order.
        text = "\"" + text + "\"";
        return createQuery(text, field);
    }

    /**
     * This method is used to create a query where all keywords must match.
     */
    private Query createExclusiveQuery(String text, String field)
    {
        // For example, " red  green blue" becomes "red AND green AND blue". Empty or blank text
        // leaves a single empty term.
        String[] terms = text.trim().split("[ \t]+");
        StringBuffer buf = new StringBuffer(terms[0]);
        for (int i=1; i<terms.length; i++)
            buf.append(" AND " + terms[i]);
        text = new String(buf);
        return createQuery(text, field);
    }

    /**
     * This method is used to create a fuzzy query.
     */
    private Query createFuzzyQuery(String text, String field)
    {
        // For example, "red blue" becomes "red~ blue~ ", which marks every term as fuzzy.
        String[] terms = text.trim().split("[ \t]+");
        StringBuffer buf = new StringBuffer();
        for (int i=0; i<terms.length; i++)
            buf.append(terms[i] + "~ ");
        text = new String(buf);
        return createQuery(text, field);
    }

    /**
     * This method is used to determine if any of the known special terms
     * of the Lucene query syntax are present in the query text.
     */
    private boolean anySearchTerms(String text)
    {
        // Word operators are padded with spaces so that words such as "android" or "notes" are not
        // taken as syntax. Any hyphen, even inside a word, counts as syntax.
        String[] terms = {" and ", "+", "&&",
                          " or ", "||",
                          " not ", "!", "-",
                          ":",
                          " to ", "(", ")",
                          "[", "]", "{", "}",
                          "^", "\"", "~", "*", "?"
        };
        // The text is lowercased so that AND, OR, NOT and TO match in any case.
        String test = text.toLowerCase();
        for (int i=0; i<terms.length; i++) {
            if (test.indexOf(terms[i]) >= 0)
                return true;
        }
        return false;
    }

    /**
     * This method is used to return a list of the search terms, excluding
     * the special Lucene logic keywords or symbols.
     */
    private List getSearchTerms(String text)
    {
        // Only whole tokens equal to an operator are dropped; a token such as "title:foo" is kept
        // as it is.
        String[] terms = {"and", "+", "&&",
                          "or", "||",
                          "not", "!", "-",
                          ":",
                          "to", "(", ")",
                          "[", "]", "{", "}",
                          "^", "\"", "~", "*", "?"
        };
        // No text gives no terms.
        if (text == null)
            return null;
        StringTokenizer tok = new StringTokenizer(text.toLowerCase(), " \t");
        LinkedList list = new LinkedList();
        while (tok.hasMoreTokens()) {
            String t = tok.nextToken();
            boolean found = false;
            for (int i=0; i<terms.length; i++) {
                if (t.equals(terms[i])) {
                    found = true;
                    break;
                }
            }
            // Terms are kept in input order, because the suggestions are later paired with them by
            // position.
            if (!found)
                list.addLast(t);
        }
        return list;
    }

    /**
     * This method is used to provide alternate spellings of the search
     * terms.
     */
    private List getSuggestions(List input)
    {
        if (input == null)
            return null;
        // With no dictionary available there are no suggestions, and the search still runs.
        SpellChecker checker = SpellChecker.getInstance(docRoot);
        if (checker == null)
            return null;
        return checker.check(input);
    }

    /**
     * This method is used to create a query based on the content of
     * a text string in the kind of fashion a user would expect.  It
     * adjusts the relevance (boost factor) of certain elements based
     * on user expectations.
     */
    private Query createQuery(String text)
    {
        BooleanQuery top = new BooleanQuery();
        Query titleQuery = createQuery(text, "title");
        Query bodyQuery = createQuery(text, "contents");
        // Text that already uses query syntax is trusted as written, and only the title match gets
        // a higher boost.
        if (anySearchTerms(text)) {
            if (titleQuery != null)
                titleQuery.setBoost(1000f);
        } else {
            // Search text used no query specifics.
            // (e.g. used only spaces to separate the search terms.)
            if (titleQuery != null)
                titleQuery.setBoost(10f);
            Query termsQuery = createExclusiveQuery(text, "title");
            if (termsQuery != null) {
                termsQuery.setBoost(100f);
                // These extra clauses are optional (required=false, prohibited=false), so they
                // only raise the score of hits that match them.
                top.add(termsQuery, false, false);
            }
            termsQuery = createExclusiveQuery(text, "contents");
            if (termsQuery != null) {
                termsQuery.setBoost(10f);
                top.add(termsQuery, false, false);
            }
            termsQuery = createLiteralQuery(text, "title");
            if (termsQuery != null) {
                termsQuery.setBoost(1000f);
                top.add(termsQuery, false, false);
            }
            termsQuery = createLiteralQuery(text, "contents");
            if (termsQuery != null) {
                termsQuery.setBoost(1000f);
                top.add(termsQuery, false, false);
            }
        }
        // The plain title and contents queries are optional clauses too, so a hit may match
        // either of them. A field whose query failed to parse is left out.
        if (titleQuery != null)
            top.add(titleQuery, false, false);
        if (bodyQuery != null)
            top.add(bodyQuery, false, false);
        return top;
    }

    /**
     * This method is used to create a fuzzy query.
     */
    private Query createFuzzyQuery(String text)
    {
        BooleanQuery top = new BooleanQuery();
        Query titleQuery = createFuzzyQuery(text, "title");
        // Fuzzy title matches get a boost of 1000, and contents matches keep the default boost.
        // Both clauses are optional.
        if (titleQuery != null) {
            titleQuery.setBoost(1000f);
            top.add(titleQuery, false, false);
        }
        Query bodyQuery = createFuzzyQuery(text, "contents");
        if (bodyQuery != null)
            top.add(bodyQuery, false, false);
        return top;
    }

    /**
     * This method is used to return a pointer to the generated
     * Lucene Hits object.
     */
    private Hits getQueryHits()
    {
        // Both flags are reset on every search so the stylesheet always receives a "true" or
        // "false" value in each.
        pairs.put("badQuery", "false");
        pairs.put("fuzzyResults", "false");
        if (!isParsable("title")) {
            pairs.put("badQuery", "true");
            return null;
        }
        Query query = createQuery((String)pairs.get("text"));
        Hits hits = null;
        try {
            if (query != null)
                hits = searcher.search(query);
            // The fuzzy search is used only when the normal query finds nothing, and fuzzyResults
            // marks the results that came from it.
            if ((hits == null) || (hits.length() == 0)) {
                query = createFuzzyQuery((String)pairs.get("text"));
                if (query != null) {
                    hits = searcher.search(query);
                    pairs.put("fuzzyResults", "true");
                }
            }
        } catch (IOException e) {
            // An IOException is only logged, so the caller gets whatever hits were set before it,
            // possibly null.
            Debug.append("searcher.search() threw an IOException.");
        }
        return hits;
    }

    /**
     * This method is used to convert the Lucene hits object into
     * a Document object.
     */
    private Document getQueryXMLResults()
    {
        // Spelling suggestions are worked out before the search, and they are only output when a
        // hit list exists.
        List terms = getSearchTerms((String)pairs.get("text"));
        List suggestions = null;
        if (terms != null)
            suggestions = getSuggestions(terms);
        Hits hits = getQueryHits();
        // Null means the text could not be parsed or the search failed. No XML is produced, and
        // getTransformedResults returns null.
        if (hits == null)
            return null;
        Element root = new Element("results");
        // Suggestions are paired with terms by position, so they are used only when both lists
        // have the same length.
        if ((terms != null) && (suggestions != null) &&
                                (terms.size()==suggestions.size())) {
            Iterator iter1 = terms.iterator();
            Iterator iter2 = suggestions.iterator();
            while (iter1.hasNext() && iter2.hasNext()) {
                String term = (String)iter1.next();
                String suggestion = (String)iter2.next();
                // A null suggestion means the word was not flagged, so no spelling element is
                // written for it.
                if (suggestion != null) {
                    Element newElem = new Element("spelling");
                    Element subElem = new Element("term");
                    subElem.addContent(term);
                    newElem.addContent(subElem);
                    subElem = new Element("suggestion");
                    subElem.addContent(suggestion);
                    newElem.addContent(subElem);
                    root.addContent(newElem);
                }
            }
        }
        try {
            root.setAttribute("num", String.valueOf(hits.length()));
            for (int i=0; i<hits.length(); i++) {
                Element elem = new Element("result");
                Element item = null;
                // Each element holds the stored field of the same name.
                if (hits.doc(i).get("title") != null) {
                    item = new Element("title");
                    item.addContent(hits.doc(i).get("title"));
                    elem.addContent(item);
                }
                if (hits.doc(i).get("path") != null) {
                    item = new Element("path");
                    item.addContent(hits.doc(i).get("path"));
                    elem.addContent(item);
                }
                if (hits.doc(i).get("section") != null) {
                    item = new Element("section");
                    item.addContent(hits.doc(i).get("section"));
                    elem.addContent(item);
                }
                if (hits.doc(i).get("module") != null) {
                    item = new Element("module");
                    item.addContent(hits.doc(i).get("module"));
                    elem.addContent(item);
                }
                if (hits.doc(i).get("chapter") != null) {
                    item = new Element("chapter");
                    item.addContent(hits.doc(i).get("chapter"));
                    elem.addContent(item);
                }
                root.addContent(elem);
            }
        } catch (IOException e) {
            // If reading a document fails, the results already added are kept and returned.
            Debug.append("Lucene Document.get() threw an IOException.\n" +
                         e.getMessage());
        }
        return new Document(root);
    }

    /**
     * This method is used to transform the XML produced by the query
     * according to an XSL script.
     */
    public Document getTransformedResults(File stylesheet)
    {
        Document xml = getQueryXMLResults();
        // The results are read in full by now, so the index files are closed.
        try {
            searcher.close();
        } catch (IOException e) {
            Debug.append("searcher.close() threw an IOException.");
        }
        if (xml == null)
            return null;
        // All request parameters, including badQuery and fuzzyResults, are passed to the
        // stylesheet.
        return XSLSupport.applyXSL(stylesheet, xml, pairs);
    }

    /**
     * This method is used to break an HTTP query string into its component
     * argument name/value pairs.
     */
    private void decomposeQuery(String query)
    {
        StringTokenizer tok = new StringTokenizer(query, "&");
        pairs = new HashMap();
        while (tok.hasMoreTokens()) {
            StringTokenizer pair = new StringTokenizer(tok.nextToken(), "=");
            try {
                String key = pair.nextToken();
                // A key with an empty value or no '=' gets the empty string.
                String value = pair.hasMoreTokens() ? pair.nextToken() : "";
                // Only values are URL-decoded. A later duplicate key replaces the earlier value.
                pairs.put(key, URLDecoder.decode(value, "UTF-8"));
                // uriText keeps the still-encoded form of the search text, which can be put back
                // into a URL unchanged.
                if (key.equals("text"))
                    pairs.put("uriText", value);
            } catch (UnsupportedEncodingException e) {
                Debug.append("decomposeQuery() received an " +
                             "UnsupportedEncodingException.");
            }
        }
    }
}
