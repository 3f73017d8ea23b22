package com.garsavex.network.api;

import android.text.TextUtils;

import com.garsavex.helpers.TwLog;
import com.garsavex.network.TwHttpResponse;

import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Xml response base class.
 */
public abstract class XmlResponse
extends ApiResponse {

    /**
     * Factory used to create the <code>SAXParser</code>.
     */
    private static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newInstance();

    static {
        // The handlers compare localName, which only a namespace-aware parser fills in.
        SAX_PARSER_FACTORY.setNamespaceAware(true);
    }


    /**
     * Creates a new response for the specified request and http response.
     *
     * @param request      The request, used for cancellation checking.
     * @param httpResponse The http response.
     * @param exception    The exeception that might have occurred.
     */
    protected XmlResponse(ApiRequest<? extends ApiResponse> request, TwHttpResponse httpResponse, Exception exception) {
        super(request, httpResponse, exception);
    } //XmlResponse


    /**
     * Parses the specified <code>Attributes</code> of the specified key to an int.
     *
     * @param key          The key to get the int out of the <code>Attributes</code>.
     * @param attributes   The <code>Attributes</code> to get the specified value from.
     * @param defaultValue Default value used when key not found.
     * @return The parsed int, may be the default value in case of malformed attributes.
     */
    protected static int parseInt(String key, Attributes attributes, int defaultValue) {
        // Throws NullPointerException when attributes is null, unlike parseString.
        return parseInt(attributes.getValue(key), defaultValue);
    } //parseInt


    /**
     * Parses the specified string to an int.
     *
     * @param string       The string to get the int out of the string.
     * @param defaultValue The default value.
     * @return The parsed int, may be the default value in case of malformed string.
     */
    protected static int parseInt(String string, int defaultValue) {
        try {
            // Null and empty strings return the default without logging; only malformed text is
            // logged.
            return !TextUtils.isEmpty(string) ? Integer.parseInt(string) : defaultValue;
        } catch (NumberFormatException ex) {
            TwLog.w(XmlResponse.class, "Invalid integer string representation passed: " + string, ex);
            return defaultValue;
        } //catch
    } //parseInt


    /**
     * Parses the specified <code>Attributes</code> of the specified key to a long.
     *
     * @param key        The key to get the long out of the <code>Attributes</code>.
     * @param attributes The <code>Attributes</code> to get the specified value from.
     * @return The parsed long, may be the default value in case of malformed attributes.
     */
    protected static long parseLong(String key, Attributes attributes, long defaultValue) {
        return parseLong(attributes.getValue(key), defaultValue);
    } //parseLong


    /**
     * Parses the specified string to a long.
     *
     * @param string       The string to get the long out of the string.
     * @param defaultValue The default value.
     * @return The parsed long, may be the default value in case of malformed string.
     */
    protected static long parseLong(String string, long defaultValue) {
        try {
            return !TextUtils.isEmpty(string) ? Long.parseLong(string) : defaultValue;
        } catch (NumberFormatException ex) {
            TwLog.w(XmlResponse.class, "Invalid long string representation passed: " + string, ex);
            return defaultValue;
        } //catch
    } //parseLong


    /**
     * Parses the specified string to a float.
     *
     * @param string       The string to get the float out of the string.
     * @param defaultValue The default value.
     * @return The parsed float, may be the default value in case of malformed string.
     */
    protected static float parseFloat(String string, float defaultValue) {
        try {
            return !TextUtils.isEmpty(string) ? Float.parseFloat(string) : defaultValue;
        } catch (NumberFormatException ex) {
            TwLog.w(XmlResponse.class, "Invalid float string representation passed: " + string, ex);
            return defaultValue;
        } //catch
    } //parseFloat


    /**
     * Parses the specified <code>Attributes</code> of the specified key to a double.
     *
     * @param key          The key to get the double out of the <code>Attributes</code>.
     * @param attributes   The <code>Attributes</code> to get the specified value from.
     * @param defaultValue Default value used when key not found.
     * @return The parsed double, may be the default value in case of malformed attributes.
     */
    protected static double parseDouble(String key, Attributes attributes, double defaultValue) {
        return parseDouble(attributes.getValue(key), defaultValue);
    } //parseDouble


    /**
     * Parses the specified string to a double.
     *
     * @param string       The string to get the double out of the string.
     * @param defaultValue The default value.
     * @return The parsed double, may be the default value in case of malformed string.
     */
    static double parseDouble(String string, double defaultValue) {
        try {
            return !TextUtils.isEmpty(string) ? Double.parseDouble(string) : defaultValue;
        } catch (NumberFormatException ex) {
            TwLog.w(XmlResponse.class, "Invalid double string representation passed: " + string, ex);
            return defaultValue;
        } //catch
    } //parseDouble


    /**
     * Parses the specified <code>Attributes</code> of the specified key to a boolean.
     *
     * @param key          The key to get the boolean out of the <code>Attributes</code>.
     * @param attributes   The <code>Attributes</code> to get the specified value from.
     * @param defaultValue Default value used when key not found.
     * @return The parsed boolean, may be the default value in case of malformed attributes.
     */
    protected static boolean parseBoolean(String key, Attributes attributes, boolean defaultValue) {
        return parseBoolean(attributes.getValue(key), defaultValue);
    } //parseBoolean


    /**
     * Parses the specified string value to a boolean with a default fallback.
     *
     * @param string       String value to parse a boolean from.
     * @param defaultValue Default value used when key not found or otherwise not parseable.
     * @return The parsed boolean.
     */
    private static boolean parseBoolean(String string, boolean defaultValue) {
        if (TextUtils.isEmpty(string)) {
            return defaultValue;
        } else if ("1".equals(string)) {
            return true;
        } else if ("0".equals(string)) {
            return false;
        } //if
        // Locale.US keeps lowercasing stable in locales with special case rules, so "TRUE" still
        // matches "true".
        String lowerCaseString = string.toLowerCase(Locale.US);
        if ("true".equals(lowerCaseString)) {
            return true;
        } else if ("false".equals(lowerCaseString)) {
            return false;
        } //if
        // Values other than 1, 0, true or false in any case are logged and fall back to the
        // default.
        TwLog.w(XmlResponse.class, "Invalid boolean representation passed: " + string);
        return defaultValue;
    } //parseBoolean


    /**
     * Gets the value of the specified key from the specified <code>Attributes</code>.
     *
     * @param key        The key to get the value out of the <code>Attributes</code>.
     * @param attributes The <code>Attributes</code> to get the specified value from.
     * @return The value, or an empty string if there is none.
     */
    protected static String parseString(String key, Attributes attributes) {
        // Null attributes and a missing key both give "", never null.
        String value = attributes != null ? attributes.getValue(key) : "";
        return value != null ? value : "";
    } //parseString


    @Override
    public void parse() {
        // A missing HTTP response means the request failed earlier; the exception from then is
        // kept and no parsing happens.
        if (getHttpResponse() == null) {
            // Do not try to parse as no response was returned
            return;
        } //if

        try {
            // A new parser is created per call because SAXParser instances are not thread safe;
            // only the factory is shared.
            SAXParser parser = SAX_PARSER_FACTORY.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Do not resolve external entities of the response
            try {
                // Not every parser supports these features; failure is logged and parsing
                // continues with the parser defaults.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ex) {
                TwLog.w(getClass(), "External entities could not be disabled", ex);
            } //catch
            reader.setErrorHandler(new ParseErrorHandler());
            reader.setContentHandler(newContentHandler());

            // Any exception, including the cancellation SAXException from startElement, is caught
            // and stored instead of thrown.
            reader.parse(new InputSource(getStream()));
        } catch (Exception ex) {
            TwLog.e(getClass(), "XML Request failed:", ex);
            setException(ex);
        } //catch
    } //parse


    /**
     * Creates a content handler for the xml parsing.
     *
     * @return A content handler for the xml parsing.
     */
    public abstract XmlResponse.SAXContentHandler newContentHandler();


    /**
     * Error handler of <code>SAXParser</code>.
     */
    private class ParseErrorHandler
    implements ErrorHandler {

        @Override
        public void warning(SAXParseException exception) {
            TwLog.w(getClass(), "", exception);
        } //warning


        @Override
        public void error(SAXParseException exception) {
            TwLog.e(getClass(), "", exception);
            // Recoverable errors are recorded but parsing goes on; a later error overwrites the
            // stored exception.
            setException(exception);
        } //error


        @Override
        public void fatalError(SAXParseException exception) {
            TwLog.e(getClass(), "", exception);
            // After a fatal error the parser stops and throws, which parse() then catches and
            // stores again.
            setException(exception);
        } //fatalError
    } //ParseErrorHandler


    /**
     * Default implementation of the <code>ContentHandler</code>, adds some common parsing of the <code>Response</code>.
     */
    public abstract class SAXContentHandler
    implements ContentHandler {
        @Override
        public void startDocument() {
            // no-op by default 
        } //startDocument


        @Override
        public void endDocument() {
            // no-op by default
        } //endDocument


        @Override
        public void setDocumentLocator(Locator locator) {
            // no-op by default
        } //setDocumentLocator


        @Override
        public void startPrefixMapping(String prefix, String uri) {
            // no-op by default
        } //startPrefixMapping


        @Override
        public void endPrefixMapping(String prefix) {
            // no-op by default
        } //endPrefixMapping


        @Override
        public final void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
            // Checked on every element so that cancelling the request stops a long parse early.
            if (getRequest().isCancelled()) {
                throw new SAXException("The parsing was aborted");
            } //if

            // Check if we have the root node, if so then parse the attributes.
            if ("response".equals(localName)) {
                // Every element named "response" is read this way, not only the root, so a nested
                // one would overwrite these values.
                setMessage(attributes.getValue("message"));
                setUserMessage(attributes.getValue("user_message"));
                setErrorString(attributes.getValue("err_string"));
                // -1 means no error code was sent; any positive expired value marks the response
                // as expired.
                setResponseCode(parseInt(attributes.getValue("err_code"), -1));
                setStatus(attributes.getValue("status"));
                setExpired(parseInt(attributes.getValue("expired"), 0) > 0);
            } //if

            // Subclasses hook in here; startElement is final so the cancellation check and root
            // parsing always run first.
            doStartElement(uri, localName, qName, attributes);
        } //startElement


        /* For saxreader to delegate the event to the derived content handlers implementation */
        protected void doStartElement(String uri, String localName, String qName, Attributes attributes) {
            // no-op by default
        } //doStartElement


        @Override
        public void endElement(String uri, String localName, String qName) {
            // no-op by default
        } //endElement


        @Override
        public void characters(char[] ch, int start, int length) {
            // no-op by default
        } //characters


        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) {
            // no-op by default
        } //ignorableWhitespace


        @Override
        public void processingInstruction(String target, String data) {
            // no-op by default
        } //processingInstruction


        @Override
        public void skippedEntity(String name) {
            // no-op by default
        } //skippedEntity
    } //SAXContentHandler
} //XmlResponse
