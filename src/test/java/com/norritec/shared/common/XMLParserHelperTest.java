/*
 * Shows that the parsers and factories from XMLParserHelper leave external entities and external
 * schema documents unread. Each is set beside a default JDK factory that does read them, so a pass
 * cannot be put down to the file being unreachable. The input declares an external entity pointing
 * at a temporary file and uses it between the text a and b.
 */
package com.norritec.shared.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class XMLParserHelperTest {

    /**
     * The field is static so that the BeforeAll method can write into the directory both tests
     * share.
     */
    @TempDir
    static Path dir;
    static String xml;

    @BeforeAll
    static void writeSecret() throws Exception {
        Path secret = Files.write(dir.resolve("secret.txt"), "SECRET".getBytes());
        xml = "<!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]><r>a&x;b</r>";
    }

    private static ByteArrayInputStream input() {
        return new ByteArrayInputStream(xml.getBytes());
    }

    @Test
    void parsersDoNotResolveExternalEntities() throws Exception {
        // As a control, the default DocumentBuilderFactory pulls the file's text into the element.
        assertTrue(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input()).getDocumentElement()
                .getTextContent().contains("SECRET"));

        // The no-op resolver supplies empty input for the entity, so the text lacks the file's
        // content.
        String dom = XMLParserHelper.setNoOpEntityResolver(XMLParserHelper.getDocumentBuilderFactory().newDocumentBuilder())
                .parse(input()).getDocumentElement().getTextContent();
        assertFalse(dom.contains("SECRET"));

        StringBuilder sax = new StringBuilder();
        XMLParserHelper.getSAXParser().parse(input(), new DefaultHandler() {
            @Override
            public void characters(char[] ch, int start, int length) {
                sax.append(ch, start, length);
            }
        });
        // The result is exactly ab because the entity contributes no characters.
        assertEquals("ab", sax.toString());

        assertEquals("ab", XMLParserHelper.getSAXReader().read(input()).getRootElement().getText());

        StringBuilder stax = new StringBuilder();
        // Only absence is asserted for StAX, since the reader may report the entity reference as
        // its own event rather than as text.
        XMLStreamReader reader = XMLParserHelper.getXMLInputFactory().createXMLStreamReader(new StringReader(xml));
        while (reader.hasNext()) {
            if (reader.next() == XMLStreamReader.CHARACTERS) {
                stax.append(reader.getText());
            }
        }
        assertFalse(stax.toString().contains("SECRET"));

        StringWriter copy = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new StreamSource(input()), new StreamResult(copy));
        assertTrue(copy.toString().contains("SECRET"));
        // The helper's transformer factory fails with TransformerException instead of copying the
        // file's text.
        assertThrows(TransformerException.class, () -> XMLParserHelper.getTransformerFactory().newTransformer()
                .transform(new StreamSource(input()), new StreamResult(new StringWriter())));
    }

    @Test
    void schemaFactoryRefusesExternalSchemaDocuments() throws Exception {
        Path included = Files.write(dir.resolve("included.xsd"),
                "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"r\"/></xs:schema>".getBytes());
        String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:include schemaLocation=\""
                + included.toUri() + "\"/></xs:schema>";
        // As a control, the default schema factory reads the included file.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new StringReader(xsd)));
        // The helper's schema factory refuses the include with a SAXException.
        assertThrows(SAXException.class, () -> XMLParserHelper.getSchemaFactory(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new StringReader(xsd))));
    }
}
