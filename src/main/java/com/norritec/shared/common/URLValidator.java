package com.norritec.shared.common;

import com.norritec.shared.environ.ApplicationProperties;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang.ArrayUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * If Uniform Resource Identifier (URI) validation
 * is enabled (com.oracle.ouaf.uriValidation.enable is true), see the whitelist in the
 * file defined with "com.oracle.ouaf.whitelist.file" and "com.oracle.ouaf.customer.whitelist.file" property in the application properties. The "com.oracle.ouaf.customer.whitelist.file" is optional.
 */
@ThreadSafe
public final class URLValidator {

    /**
     * One shared instance carries the cache, and every instance method locks on it.
     */
    private static final Logger logger = LoggerFactory.getLogger(URLValidator.class);
    /**
     * This is the only instance. The static entry points delegate to it, so synchronized(this)
     * serialises all cache reads, loads and flushes.
     */
    private static URLValidator INSTANCE = new URLValidator();
    /**
     * Holds null until the first allowed check after startup or a flush. Once loaded it holds an
     * unmodifiable list that is replaced, never changed.
     */
    private List<WhiteListHostItem> cachedWhiteListItems = null;
    private static String INVALID_WHITE_LIST = "Invalid White List.";
    private static String[] URL_SUPPORTED_SCHEMES = {"http", "https", "ftp", "file"};
    /**
     * These are the schemes a whitelist entry may name. The URL schemes are checked with
     * URI.toURL; the others skip that check in isAllowed.
     */
    private static String [] ALLOWED_PROTOCOLS = (String[])ArrayUtils.addAll(URL_SUPPORTED_SCHEMES, URIHelper.NON_URL_SUPPORTED_SCHEMES);

    /**
     * @param value is the URI
     * @return true if the uri is found in the whitelist
     */
    public static boolean isAllowed(String value) {
        return INSTANCE.privateIsAllowed(value);
    }

    private boolean privateIsAllowed(String value) {
        synchronized (this){
            // The enable flag is checked before the blank check, so while validation is off even a
            // blank or null value is reported as allowed.
            if (! ApplicationProperties.getNullableBooleanProperty(ApplicationProperties.ENABLE_URI_VALIDATION)) {
                logger.debug("URI validation is disabled in the application properties. The URI is considered to be valid " + value);
                return true;
            }

            if (StringUtilities.isBlankOrNull(value)) {
                logger.error("Empty URL value is not allowed");
                return false;
            }

            // The cache loads lazily. A ConfigurationException is not cached, so the next call
            // tries to read the files again.
            List<WhiteListHostItem> cache = this.cachedWhiteListItems;
            if (cache == null) {
                try {
                    List<WhiteListHostItem> whiteList = getWhiteList();
                    cache = Collections.unmodifiableList(whiteList);
                    this.cachedWhiteListItems = cache;

                    logger.debug("CachedWhiteListItems size " + cache.size());
                } catch (ConfigurationException e) {
                    logger.error(INVALID_WHITE_LIST, e);
                    return false;
                }
            }

            return isAllowed(value, cache);
        }
    }

    /**
     * The method is used to validate White List.
     * 
     * @throws ConfigurationException
     *             this will be thrown when White List is not valid
     */
    public static void validateWhiteList() throws ConfigurationException {
        // This reads and parses both files as a check only. The result is thrown away and the
        // cache is left as it is.
        INSTANCE.getWhiteList();
    }

    /**
     * Call this method to determine if the given white listed host item xml string is valid or not
     * 
     * @param xmlString
     *            The given WhiteListHostItem xml string
     * @return true if the given xml string is valid; otherwise false
     * @throws ConfigurationException
     *             if the xml string cannot be parsed or contains an invalid entry
     */
    public static boolean isWhiteListValid(String xmlString) throws ConfigurationException {
        return INSTANCE.privateIsWhiteListValid(xmlString);
    }

    private boolean privateIsWhiteListValid(String xmlString) throws ConfigurationException {
        synchronized (this){
            if (StringUtilities.isBlankOrNull(xmlString)) {
                return false;
            }

            Document whiteListDoc = createDocument(xmlString);
            // A document with no uri elements is reported invalid. A malformed entry throws
            // instead of returning false.
            if (buildAndValidateWhiteList(whiteListDoc).isEmpty()) {
                return false;
            }

            return true;
        }
    }

    public static void flushWhiteList() {
        INSTANCE.privateFlushWhiteList();
    }

    private void privateFlushWhiteList() {
        synchronized (this){
            logger.info("flushWhiteList()");
            // The next isAllowed call rereads the whitelist files, so edits to them take effect
            // here.
            this.cachedWhiteListItems = null;
        }
    }

    private Document createDocument(String xmlString) throws ConfigurationException {
        try {
            DocumentBuilderFactory dbf = XMLParserHelper.getDocumentBuilderFactory();
            DocumentBuilder parser = dbf.newDocumentBuilder();
            XMLParserHelper.setNoOpEntityResolver(parser);
            // The string is encoded as UTF-8 bytes, which the parser then decodes itself from the
            // byte stream.
            return parser.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
        } catch (Exception e) {
            // Every parser or IO failure becomes a ConfigurationException. Only the message is
            // kept, not the cause.
            throw new ConfigurationException(e.getLocalizedMessage());
        }

    }

    private static Document createDocument(File file) throws ConfigurationException {
        try {
            DocumentBuilderFactory dbf = XMLParserHelper.getDocumentBuilderFactory();
            DocumentBuilder parser = dbf.newDocumentBuilder();
            XMLParserHelper.setNoOpEntityResolver(parser);
            return parser.parse(file);
        } catch (Exception e) {
            throw new ConfigurationException(e.getLocalizedMessage());
        }

    }

    private boolean isAllowed(String value, List<WhiteListHostItem> whiteListItems) {
        URI uri;
        String scheme;
        try {
            // A value with no scheme, such as "foo/bar", is not absolute, so toURL throws
            // IllegalArgumentException and the value is refused. That means scheme is never null
            // below.
            uri = new URI(value);

            /**
             * Please be aware that the converting from URI to URL is important to check the given value
             * For example, 3442;aaa is a valid URI but it is not a valid URL
             */
            if (!Arrays.asList(URIHelper.NON_URL_SUPPORTED_SCHEMES).contains(uri.getScheme())) {
                // this is for validation purpose only
                uri.toURL();
                logger.debug("The given value " + value + " is valid URL " + uri.toURL() + " and its uri is " + uri);
            }

            // For jdbc the scheme stays "jdbc" for whitelist matching, but host, port and path are
            // taken from the rewritten http form.
            scheme = uri.getScheme();
            if (scheme.equals("jdbc")) {
                uri = new URI(getURLFromJDBCValue(value));
                // this is for validation purpose only
                uri.toURL();
            }
        } catch (URISyntaxException e) {
            logger.error(e.getLocalizedMessage());
            return false;
        } catch (MalformedURLException e) {
            logger.error(e.getLocalizedMessage());
            return false;
        } catch (IllegalArgumentException e) {
            logger.error(e.getLocalizedMessage());
            return false;
        }

        String host = uri.getHost();
        String path = uri.getPath();
        int port = uri.getPort();

        logger.debug("The given value " + value + " is valid URI. Its scheme is " + scheme + "; host is " 
                + host + "; port is " + port + "; path is " + path);

        // Entries are tried in list order. Customer entries come after the framework entries.
        for (int i = 0; i < whiteListItems.size(); i++) {
            WhiteListHostItem item = whiteListItems.get(i);

            if (item.getScheme().equals(scheme)) {
                if (host == null) {
                    if (StringUtilities.isBlankOrNull(item.getHost()) && 
                        (StringUtilities.notEmptyOrBlank(item.getPath())) &&
                        (StringUtilities.notEmptyOrBlank(path)) && 
                        item.getPath().equals(path)) {

                        return true;
                    }
                } else {
                    // The first entry whose scheme and host match decides the result, unless
                    // its path does not match. A port mismatch there returns false without trying
                    // later entries.
                    if ((!StringUtilities.isBlankOrNull(item.getHost())) && isMatching(host, item.getHost())) {
                        // With no port on either side, an entry with a path matches only an equal
                        // non-blank path, else the next entry is tried. Otherwise the port
                        // comparison below decides, and it ignores the path.
                        if (port == -1 && 
                            item.getPort() == -1 && 
                            StringUtilities.notEmptyOrBlank(item.getPath())) {

                            if (StringUtilities.notEmptyOrBlank(path) && item.getPath().equals(path)) {
                                return true;
                            }
                            continue;
                        }

                        if (port == item.getPort()) {
                            return true;
                        } else if (item.getPort() == -11) {
                            return true;
                        } else {
                            return false;
                        }

                    }
                }
            }
        }

        return false;
    }

    /**
     * @param value is JDBC URL
     *
     * @return the URL from the given value if the JDBC URL is supported.
     */
    private String getURLFromJDBCValue(String value) {
        String url = value;
        String [] urlParts;
        String urlPortSidParts[];
        // Supports the following elements, for example, jdbc:oracle:thin:@host:port:sid
        if (url.startsWith(URIHelper.JDBC_PREFIX)) {
            // Support the following elements, for example, jdbc:oracle:thin:@//host:port/service_name
            urlParts = url.split(URIHelper.JDBC_PREFIX);
            if (urlParts.length > 0) {
                // It starts with http to fulfill the URL format that only supports the following schemes http, https, ftp and file
                if (urlParts[1].startsWith("//")) {
                    url = "http:".concat(urlParts[1]);
                } else {
                    // Supports the following elements, jdbc:oracle:thin:@host:port/service_name
                    urlPortSidParts  = urlParts[1].split(":");
                    // Three or more colon parts means the host:port:sid form, so only the host and
                    // port are kept.
                    if (urlPortSidParts.length > 2) {
                        url = "http://".concat(urlPortSidParts[0] + ":" + urlPortSidParts[1]);
                    } else {
                        url = "http://".concat(urlParts[1]);
                    }
                }
            }
        }

        return url;
    }

    private boolean isMatching(String value, String matchToValue) {
        // Dots are literal, and wildcards become regex terms: "?" means one optional character
        // and "*" means any run. "*.google.com" becomes ".*?\.google\.com", and String.matches
        // needs the whole host to match it.
        String regex = matchToValue.replace(".","\\.").replace("?",".?").replace("*",".*?").replace("[","\\[?").replace("]","\\]?");

        if (value.matches(regex)) {
            return true;
        }

        return false;
    }

    private List<WhiteListHostItem> getWhiteList() throws ConfigurationException {
        synchronized (this){
            // Find the file in the properties.
            List<WhiteListHostItem> custList = null;
            List<WhiteListHostItem> ouafList = null;
            // The framework file is required. The customer file is optional.
            String ouafWhiteListPath = ApplicationProperties.getNullableProperty(ApplicationProperties.OUAF_WHITELIST_FILE);
            String custWhiteListPath = ApplicationProperties.getNullableProperty(ApplicationProperties.CUST_WHITELIST_FILE);

            // This also throws a configuration exception if there is no entry in the properties.
            if (StringUtilities.isBlankOrNull(ouafWhiteListPath)) {
                throw new ConfigurationException("The White List is not defined in the application properties.");
            }
            ouafList = getWhiteListFromFile(ouafWhiteListPath);

            if (StringUtilities.notEmptyOrBlank(custWhiteListPath)) {
                custList = getWhiteListFromFile(custWhiteListPath);
                
                // Add the OUAF White List first and then remove OUAF White List matches with Customer White List
                // And then add Customer White List entries to the OUAF White List.
                ouafList.removeAll(custList);
                ouafList.addAll(custList);
            }

            logger.debug("getWhiteList() size " + ouafList.size());

            return ouafList;
        }
    }

    private List<WhiteListHostItem> getWhiteListFromFile(String fileName) throws ConfigurationException {
        File file = new File(fileName);

        // A missing file is a configuration error, not an empty list.
        if (!file.exists()) {
            throw new ConfigurationException("The White List does not exist " + fileName);
        }

        Document doc = createDocument(file);
        return buildAndValidateWhiteList(doc);
    }

    private static List<WhiteListHostItem> buildAndValidateWhiteList(Document doc) throws ConfigurationException {
        List<WhiteListHostItem> hostItems = new ArrayList<WhiteListHostItem>();
        // getElementsByTagName finds uri elements at any depth, in document order.
        NodeList hosts = doc.getElementsByTagName("uri");
        WhiteListHostItem item;
        Element element;

        for (int i = 0, size = hosts.getLength(); i < size; i++) {
            Node n = hosts.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                element = (Element) n;
                // One bad entry throws and rejects the whole document.
                item = new WhiteListHostItem(element);
                hostItems.add(item);
            }
        }

        logger.debug("buildAndValidateWhiteList size " + hostItems.size());

        return hostItems;
    }

    public static class ConfigurationException extends Exception {
        ConfigurationException(String message, Throwable e) {
            super(message, e);
        }

        ConfigurationException(String message) {
            super(message);
        }
    }

    private static class WhiteListHostItem {
        private String scheme;
        /**
         * -1 means no port was given, which matches URI.getPort when the URI has no port.
         */
        private int port = -1;
        private String host;
        private String path;

        public String getScheme() {
            return scheme;
        }

        public int getPort() {
            return port;
        }

        public String getPath() {
            return path;
        }

        public String getHost() {
            return host;
        }

        /**
         * Entries are equal when they take the same URIs first in isAllowed: the same scheme and
         * host, or with no host the same scheme and path. So a customer entry replaces such a
         * framework entry whatever its port.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof WhiteListHostItem)) {
                return false;
            }
            WhiteListHostItem item = (WhiteListHostItem) other;
            return scheme.equals(item.scheme) && Objects.equals(host, item.host)
                    && (host != null || Objects.equals(path, item.path));
        }

        @Override
        public int hashCode() {
            return Objects.hash(scheme, host);
        }

        public WhiteListHostItem(Element element) throws ConfigurationException {
            // Host names may contain the wildcards ? and *, e.g. *.google.com
            // matches training.google.com or www.google.com
            String regex = "^\\[?[\\p{Alnum}\\-\\.\\?\\*\\:]*\\]?";

            // Only the first child of each kind counts. Any repeated scheme, host, port or path
            // tag is ignored.
            Node nodeScheme = element.getElementsByTagName("scheme").item(0);
            Node nodeHost = element.getElementsByTagName("host").item(0);
            Node nodePort = element.getElementsByTagName("port").item(0);
            Node nodePath = element.getElementsByTagName("path").item(0);

            if (nodeScheme == null || StringUtilities.isEmptyOrNull(nodeScheme.getTextContent())) {
                throw new ConfigurationException("URI Scheme is required.");
            } else {
                // The scheme must match exactly, so case matters: "HTTP" is refused.
                if (!Arrays.asList(ALLOWED_PROTOCOLS).contains(nodeScheme.getTextContent())) {
                    throw new ConfigurationException("Invalid Scheme " + nodeScheme.getTextContent());
                } else {
                    this.scheme = nodeScheme.getTextContent();
                }
            }

            if (nodeHost != null) {
                this.host = nodeHost.getTextContent();
                if (!this.host.matches(regex)) {
                    throw new ConfigurationException("Invalid host name " + this.host);
                }
            }

            if (nodePort != null) {
                try {
                    if (nodePort.getTextContent().equals("*")) {
                        // This sentinel stands for a wildcard port, which isAllowed accepts for
                        // any port.
                        this.port = -11;
                    } else {
                        this.port = Integer.parseInt(nodePort.getTextContent());
                    }
                } catch (NumberFormatException e) {
                    throw new ConfigurationException("Invalid port " + nodePort.getTextContent(), e);
                }
            }

            if (nodePath != null) {
                this.path = nodePath.getTextContent();
            }
        }
    }
}
