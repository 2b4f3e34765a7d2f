package com.norritec.shared.common;

import com.norritec.shared.environ.ApplicationProperties;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.validation.SchemaFactory;

import org.dom4j.DocumentFactory;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Helper class for hardening XML parsers against external entity attacks (CWE-611). It applies SAX properties and
 * features to the parsers and factories it creates, unless the "spl.runtime.hardenxmlparsers" property is set.
 */
public final class XMLParserHelper {

    /**
     * This class only sets options on new parsers and factories, and holds no parser state of its
     * own.
     */
    private static final Logger logger = LoggerFactory.getLogger(XMLParserHelper.class);

    /**
     * The flag is read once when the class loads. The hardening settings apply when the flag is
     * false or unset, and are skipped when it is true.
     */
    private static boolean hardenxmlparsers = ApplicationProperties.getNullableBooleanProperty(ApplicationProperties.HARDEN_XML_PARSERS);

    // Private constructor.  We don't want this to be instantiable.
    private XMLParserHelper() {
        // no-op
    }

    /**
     * Get dom4j reader that has secure processing feature.
     * See {@link #hardenSAXReader(SAXReader, boolean)}.
     * @return dom4j reader
     */
    public static SAXReader getSAXReader() {
        SAXReader reader = new SAXReader();
        // Without a validating argument, this and the other overloads turn validation off.
        return hardenSAXReader(reader, false);
    }

    /**
     * Get dom4j reader that has secure processing feature.
     * See {@link #hardenSAXReader(SAXReader, boolean)}.
     * @param validating whether the reader validates
     * @return dom4j reader
     */
    public static SAXReader getSAXReader(boolean validating) {
        SAXReader reader = new SAXReader(validating);
        return hardenSAXReader(reader, validating);
    }

    /**
     * Get dom4j reader that has secure processing feature and sets the given document factory.
     * See {@link #hardenSAXReader(SAXReader, boolean)}.
     * @param factory the document factory
     * @return dom4j reader
     */
    public static SAXReader getSAXReader(DocumentFactory factory) {
        SAXReader reader = new SAXReader(factory);
        return hardenSAXReader(reader, false);
    }

    /**
     * Get dom4j reader that has secure processing feature and sets the given SAX XMLReader.
     * See {@link #hardenSAXReader(SAXReader, boolean)}.
     * @param xmlReader the SAX XMLReader
     * @return dom4j reader
     */
    public static SAXReader getSAXReader(XMLReader xmlReader) {
        SAXReader reader = new SAXReader(xmlReader);
        return hardenSAXReader(reader, false);
    }

    /**
     * Get SAX Parser factory that has secure processing feature.
     * @return {@link SAXParserFactory}
     */
    public static SAXParserFactory getSAXParserFactory() {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();

        // Each feature is set on its own, so a feature the parser does not support is logged and
        // skipped, and the rest still apply.
        if (!hardenxmlparsers) {
            parserFactory.setValidating(false);
            setFeature(parserFactory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
            setFeature(parserFactory, XMLParserHelper.EXTERNAL_GENERAL_ENTITIES_FEATURE, false);
            setFeature(parserFactory, XMLParserHelper.EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
            setFeature(parserFactory, XMLParserHelper.LOAD_EXTERNAL_DTD_FEATURE, false);
        }

        return parserFactory;
    }

    /**
     * Get DOM document builder factory with harden settings.
     *
     * @return {@link DocumentBuilderFactory}
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory() {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

        if (!hardenxmlparsers) {
            // Entity reference nodes are kept unexpanded, and XInclude is off, so included
            // documents are not fetched.
            builderFactory.setExpandEntityReferences(false);
            builderFactory.setXIncludeAware(false);
            builderFactory.setValidating(false);
            builderFactory.setNamespaceAware(true);

            setFeature(builderFactory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
            setFeature(builderFactory, XMLParserHelper.EXTERNAL_GENERAL_ENTITIES_FEATURE, false);
            setFeature(builderFactory, XMLParserHelper.EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
            setFeature(builderFactory, LOAD_EXTERNAL_DTD_FEATURE, false);

            // The limits go in as attributes. Implementations that do not know these names throw
            // IllegalArgumentException, which is only logged.
            setAttribute(builderFactory, JDK_ENTITY_EXPANSION_LIMIT, ENTITY_EXPANSION_LIMIT);
            setAttribute(builderFactory, JDK_ELEMENT_ATTRIBUTE_LIMIT, ELEMENT_ATTRIBUTE_LIMIT);
            setAttribute(builderFactory, JDK_MAX_OCCUR_LIMIT, MAX_OCCUR_LIMIT);
        }

        return builderFactory;
    }

    /**
     * Set {@link EntityResolver} into {@link DocumentBuilder}.
     * {@link NoOpEntityResolver} will be set
     * @see NoOpEntityResolver
     *
     * @param documentBuilder {@link DocumentBuilder}
     * @return documentBuilder {@link DocumentBuilder}
     */
    public static DocumentBuilder setNoOpEntityResolver(final DocumentBuilder documentBuilder) {
        if (!hardenxmlparsers) {
            // The resolver is set on each builder, because the factory cannot carry it. Callers
            // must pass every builder through here.
            documentBuilder.setEntityResolver(new NoOpEntityResolver());
        }

        return documentBuilder;
    }

    /**
     * Harden SAX reader.
     * <p>
     * Sets a {@link NoOpEntityResolver}, excludes external DTD declarations, enables the
     * {@code XMLConstants.FEATURE_SECURE_PROCESSING} feature, disables external general and parameter
     * entities and the loading of external DTDs, and sets the limits for entity expansions,
     * element attributes and maxOccurs.
     * </p>
     * @param reader {@link SAXReader}
     * @param validating whether the reader validates
     * @return reader the reader with harden settings
     */
    public static SAXReader hardenSAXReader(final SAXReader reader, final boolean validating) {
        if (!hardenxmlparsers) {
            reader.setEntityResolver(new NoOpEntityResolver());

            reader.setIncludeExternalDTDDeclarations(false);
            // Validation stays as the caller asked, while external DTD loading is still switched
            // off below.
            reader.setValidation(validating);

            setFeature(reader, XMLConstants.FEATURE_SECURE_PROCESSING, true);

            setFeature(reader, XMLParserHelper.EXTERNAL_GENERAL_ENTITIES_FEATURE, false);
            setFeature(reader, XMLParserHelper.EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
            setFeature(reader, XMLParserHelper.LOAD_EXTERNAL_DTD_FEATURE, false);
            setProperty(reader, XMLParserHelper.JDK_ENTITY_EXPANSION_LIMIT, XMLParserHelper.ENTITY_EXPANSION_LIMIT);
            setProperty(reader, XMLParserHelper.JDK_ELEMENT_ATTRIBUTE_LIMIT, XMLParserHelper.ELEMENT_ATTRIBUTE_LIMIT);
            setProperty(reader, XMLParserHelper.JDK_MAX_OCCUR_LIMIT, XMLParserHelper.MAX_OCCUR_LIMIT);
        }

        return reader;
    }

    /**
     * SAX Parser with secure processing feature.
     * See {@link #getSAXParserFactory()}.
     *
     * @throws LoggedException if ParserConfigurationException or SAXException occurs.
     * @return {@link SAXParser}
     */
    public static SAXParser getSAXParser() {
        // get the parser factory first
        SAXParserFactory parserFactory = XMLParserHelper.getSAXParserFactory();

        SAXParser parser;

        try {
            // SAXParserFactory has no property setter, so the limits can only be applied to the
            // parser once it is created.
            parser = parserFactory.newSAXParser();
        } catch (ParserConfigurationException e) {
            // Configuration failures are unchecked here, so callers need no throws clause.
            throw LoggedException.wrap(logger, "Unexpected ParserConfigurationException", e);
        } catch (SAXException e) {
            throw LoggedException.wrap(logger, "Unexpected SAXException", e);
        }


        if (!hardenxmlparsers) {
            setProperty(parser, JDK_ENTITY_EXPANSION_LIMIT, ENTITY_EXPANSION_LIMIT);
            setProperty(parser, JDK_ELEMENT_ATTRIBUTE_LIMIT, ELEMENT_ATTRIBUTE_LIMIT);
            setProperty(parser, JDK_MAX_OCCUR_LIMIT, MAX_OCCUR_LIMIT);
        }

        return parser;
    }

    /**
     * Add properties for limiting the number of internal entity expansions, the maximum number of element attributes
     * and the maxOccurs limit to given SAX Parser.
     *
     * @param parser {@link SAXParser}
     * @return the given parser
     */
    public static SAXParser hardenSAXParser(final SAXParser parser) {
        if (!hardenxmlparsers) {
            setProperty(parser, JDK_ENTITY_EXPANSION_LIMIT, ENTITY_EXPANSION_LIMIT);
            setProperty(parser, JDK_ELEMENT_ATTRIBUTE_LIMIT, ELEMENT_ATTRIBUTE_LIMIT);
            setProperty(parser, JDK_MAX_OCCUR_LIMIT, MAX_OCCUR_LIMIT);
        }

        return parser;
    }


    /**
     * Disables DTDs and External Entities for the XMLInputFactory while client property hardenXmlParser is set to false.
     *
     * @return XMLInputFactory
     */
    public static XMLInputFactory getXMLInputFactory() {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();

        if (!hardenxmlparsers) {
            // StAX has no secure-processing feature, so external entities and DTDs are switched
            // off directly.
            setProperty(xmlInputFactory, XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            setProperty(xmlInputFactory, XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
            setProperty(xmlInputFactory, XMLInputFactory.SUPPORT_DTD, false);
        }

        return xmlInputFactory;
    }

    /**
     * Returns a new instance of TransformerFactory.
     *
     * @return instance of TransformerFactory factory
     */
    public static TransformerFactory getTransformerFactory() {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();

        if (!hardenxmlparsers) {
            // Secure processing on, and no external DTDs or stylesheets are fetched.
            setFeature(transformerFactory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
            setAttribute(transformerFactory, XMLConstants.ACCESS_EXTERNAL_DTD, "");
            setAttribute(transformerFactory, XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        }

        return transformerFactory;
    }

    /**
     * Returns instance of SchemaFactory factory with harden settings.
     *
     * @return instance of SchemaFactory factory
     */
    public static SchemaFactory getSchemaFactory(String schemaLanguage) {
        SchemaFactory schemaFactory = SchemaFactory.newInstance(schemaLanguage);

        if (!hardenxmlparsers) {
            setFeature(schemaFactory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
            setProperty(schemaFactory, JDK_ENTITY_EXPANSION_LIMIT, ENTITY_EXPANSION_LIMIT);
            setProperty(schemaFactory, JDK_ELEMENT_ATTRIBUTE_LIMIT, ELEMENT_ATTRIBUTE_LIMIT);
            setProperty(schemaFactory, JDK_MAX_OCCUR_LIMIT, MAX_OCCUR_LIMIT);
        }

        return schemaFactory;
    }

    /**
     * Each setter helper swallows unsupported-option errors, including NoSuchMethodError from
     * older parser APIs, and logs them. Parsing then goes on without that option.
     */
    private static void setProperty(SAXReader reader, String name, String value) {
        try {
            reader.setProperty(name, value);
        } catch (IllegalArgumentException | NoSuchMethodError | SAXException e) {
            log(e, name);
        }
    }

    private static void setFeature(SAXReader reader, String name, boolean value) {
        try {
            reader.setFeature(name, value);
        } catch (IllegalArgumentException | NoSuchMethodError | SAXException e) {
            log(e, name);
        }
    }

    private static void setProperty(SAXParser parser, String name, String value) {
        try {
            parser.setProperty(name, value);
        } catch (IllegalArgumentException | NoSuchMethodError | SAXException e) {
            log(e, name);
        }
    }

    private static void setFeature(DocumentBuilderFactory builderFactory, String name, boolean value) {
        try {
            builderFactory.setFeature(name, value);
        } catch (IllegalArgumentException | NoSuchMethodError | ParserConfigurationException e) {
            log(e, name);
        }
    }

    private static void setAttribute(DocumentBuilderFactory builderFactory, String name, String value) {
        try {
            builderFactory.setAttribute(name, value);
        } catch (IllegalArgumentException | NoSuchMethodError e) {
            log(e, name);
        }
    }

    private static void setFeature(SAXParserFactory parserFactory, String name, boolean value) {
        try {
            parserFactory.setFeature(name, value);
        } catch (IllegalArgumentException | NoSuchMethodError | ParserConfigurationException | SAXNotRecognizedException
                | SAXNotSupportedException e) {
            log(e, name);
        }
    }

    private static void setFeature(SchemaFactory schemaFactory, String name, boolean value) {
        try {
            schemaFactory.setFeature(name, value);
        } catch (IllegalArgumentException | NoSuchMethodError | SAXNotRecognizedException
                | SAXNotSupportedException e) {
            log(e, name);
        }
    }

    private static void setProperty(SchemaFactory schemaFactory, String name, String value) {
        try {
            schemaFactory.setProperty(name, value);
        } catch (IllegalArgumentException | NoSuchMethodError | SAXNotRecognizedException
                | SAXNotSupportedException e) {
            log(e, name);
        }
    }

    private static void setFeature(TransformerFactory transformerFactory, String name, boolean value) {
        try {
            transformerFactory.setFeature(name, value);
        } catch (IllegalArgumentException | NoSuchMethodError | TransformerConfigurationException e) {
            log(e, name);
        }
    }

    private static void setAttribute(TransformerFactory transformerFactory, String name, String value) {
        try {
            transformerFactory.setAttribute(name, value);
        } catch (IllegalArgumentException | NoSuchMethodError e) {
            log(e, name);
        }
    }

    private static void setProperty(XMLInputFactory xmlInputFactory, String name, boolean value) {
        try {
            xmlInputFactory.setProperty(name, value);
        } catch (IllegalArgumentException | NoSuchMethodError e) {
            log(e, name);
        }
    }

    private static final ConcurrentHashMap<String, Boolean> WARNINGS = new ConcurrentHashMap<String, Boolean>();
    /**
     * Logs that the parser does not support the requested feature or property:
     *  <ul>
     *       <li>at debug level if the system is running in debug mode;</li>
     *       <li>otherwise as a warning, once per feature/property name.</li>
     *  </ul>
     *
     * @param throwable the exception to log.
     * @param name The name of the feature or property requested.
     */
    public static void log(Throwable throwable, String name) {
        // In debug mode every failure is logged and none is recorded, so a later non-debug run
        // still warns once for each name.
        if (logger.isDebugEnabled()) {
            logger.debug(throwable.getClass().getName() + ": Parser does not support the attribute: " + throwable.getMessage());
        }
        else if (!WARNINGS.containsKey(name)) {
            // We can still have a race condition in here but the worst module would throw a second message with warning severity.
            WARNINGS.putIfAbsent(name, true);
            logger.warn(throwable.getClass().getName() + ": Parser does not support the attribute: " + throwable.getMessage());
        }
    }
    
    /**
     * Returns whether hardening is switched off by the flag.
     */
    static boolean isHardenXmlParsers() {
        return hardenxmlparsers;
    }
    
    /**
     * Overrides the flag read from the application properties.
     */
    static void setHardenXmlParsers(boolean hardenxmlparsers) {
        // This changes the setting for every later call in the JVM. Parsers and factories that
        // already exist are not affected.
        XMLParserHelper.hardenxmlparsers = hardenxmlparsers;
    }

    /*
     * The location of the Property Feature - http://xml.org/sax/features/
     */
    public static final String XML_ORG_PROPERTY_PREFIX = "http://xml.org/sax/features/";
    /*
     * The location of the SAX feature to prevent Parser resolving DTDs - http://apache.org/xml/features/nonvalidating/
     */
    public static final String APACHE_ORG_PROPERTY_PREFIX = "http://apache.org/xml/features/nonvalidating/";
    /*
     * The property ordained by jdk to limit the number of entity expansions - http://www.oracle.com/xml/jaxp/properties/
     */
    public static final String ORACLE_JAXP_PROPERTY_PREFIX = "http://www.oracle.com/xml/jaxp/properties/";
    /*
     * Stop parser resolving external general entities
     */
    public static final String EXTERNAL_GENERAL_ENTITIES_FEATURE = XML_ORG_PROPERTY_PREFIX
            + "external-general-entities";
    /*
     * Stop parser resolving external parameter entities
     */
    public static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE = XML_ORG_PROPERTY_PREFIX
            + "external-parameter-entities";
    /*
     * Stop parser resolving external DTDs
     */
    public static final String LOAD_EXTERNAL_DTD_FEATURE = APACHE_ORG_PROPERTY_PREFIX
            + "load-external-dtd";
    /*
     * The Billion Laughs Attack. The feature to limit the number of entity expansions
     */
    public static final String JDK_ENTITY_EXPANSION_LIMIT = ORACLE_JAXP_PROPERTY_PREFIX
            + "entityExpansionLimit";
    /*
     * The feature to set the maximum number of element attributes .
     */
    public static final String JDK_ELEMENT_ATTRIBUTE_LIMIT = ORACLE_JAXP_PROPERTY_PREFIX
            + "elementAttributeLimit";
    /*
     * The feature to set the maximum number of occur limit (for XML Schema Validation)
     */
    public static final String JDK_MAX_OCCUR_LIMIT = ORACLE_JAXP_PROPERTY_PREFIX + "maxOccurLimit";
    /**
     * We set the entity expansion limit to 10,000 by default.
     */
    public static final String ENTITY_EXPANSION_LIMIT = "10000";
    /**
     * We set the maximum number of element attributes to 1,000 by default.
     */
    public static final String ELEMENT_ATTRIBUTE_LIMIT = "1000";
    /**
     * We set the maximum number of occur value to 1,000 by default.
     */
    public static final String MAX_OCCUR_LIMIT = "1000";
}
