package com.norritec.shared.environ;

import com.norritec.shared.common.LoggedException;
import com.norritec.shared.common.XMLParserHelper;
import com.norritec.shared.context.ResourceLoader;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A Helper for processing the Program Packages xml file to determine the Java package name
 * for a given Cobol file.
 */
public class ProgramPackagesHelper {

  private static final Logger logger = LoggerFactory.getLogger(ProgramPackagesHelper.class);

  /**
   * Name of the Program Packages xml file.
   */
  public static final String PROGRAM_PACKAGES_FILE_NAME = "programPackages.xml";

  /**
   * Populated by the reader; stays empty if no Program Packages file was parsed.
   */
  private Map<String, Mapping> mappings = new HashMap<String, Mapping>();

  /**
   * One file's package mapping, remembering whether it was loaded for the last application in the
   * stack.
   */
  private class Mapping {
    private String fullyQualifiedPackage;
    private boolean belongsToLastApplicationInTheStack;

    private Mapping(String fullyQualifiedPackage, boolean belongsToLastApplicationInTheStack) {
      this.fullyQualifiedPackage = fullyQualifiedPackage;
      this.belongsToLastApplicationInTheStack = belongsToLastApplicationInTheStack;
    }

    private final String getFullyQualifiedPackage() {
      return fullyQualifiedPackage;
    }

    private final boolean belongsToLastApplicationInTheStack() {
      return belongsToLastApplicationInTheStack;
    }
  }

  /**
   * Constructor. Reads from the Program Packages xml file in order to determine Java package names
   * for Cobol file names.
   *
   * @throws LoggedException In case of any issue reading the Program Packages file.
   */
  protected ProgramPackagesHelper() {

    // All mapping files are parsed eagerly here, so construction fails with a LoggedException on
    // parse or configuration errors.
    ProgramPackagesXMLReader readerInstance = new ProgramPackagesXMLReader();
    readerInstance.process();
  }

  /**
   * Returns an array of all loaded application names.
   *
   * @return an array of all loaded application names.
   */
  protected String[] getApplicationNames() {

    return ApplicationProperties.getLoadedApplications();
  }

  /**
   * Provides the relative, file system path from the root directory to the Program Packages XML file.
   * The file is within the domain-specific directory for the given application name.
   *
   * @param  applicationName The name of the application associated with the Program Packages xml file.
   *
   * @return The relative, file system path of the Program Packages xml file for the application name.
   */
  protected final String getProgramPackagesXmlFileRelativePath(String applicationName) {

    return ApplicationProperties.getRootToDomainRootPath(applicationName) + PROGRAM_PACKAGES_FILE_NAME;
  }

  /**
   * Provides an InputStream for the Program Packages XML file within the context of the application name.
   * The file is within the domain-specific directory for the given application name.
   *
   * @param  applicationName The name of the application associated with the Program Packages xml file.
   *
   * @return An InputStream for the Program Packages file associated with the given application name -or-
   * {@code null} if the file does not exist.
   */
  protected InputStream getProgramPackagesXmlStream(String applicationName) {

    // The resource loader is tried first; the manual source directories below are only a fallback
    // when it finds nothing.
    InputStream programPackagesXmlInputStream = ResourceLoader.getCurrentLoader().getResourceAsStream(getProgramPackagesXmlFileRelativePath(applicationName));

    if (null == programPackagesXmlInputStream) {

      // Comma-separated list of root directories; the first one holding the file wins.
      final String MANUAL_SOURCE_DIRECTORIES = "spl.tools.artifact.manual.sourcedir";

      logger.info("System Property manualSourceDirectories [" + System.getProperty(MANUAL_SOURCE_DIRECTORIES));

      String manualSourceDirectories = System.getProperty(MANUAL_SOURCE_DIRECTORIES);
      if (null != manualSourceDirectories) {
        StringTokenizer tokenizer = new StringTokenizer(manualSourceDirectories, ",");

        while (tokenizer.hasMoreTokens()) {
          String programPackagesXmlFileRelativePath = getProgramPackagesXmlFileRelativePath(applicationName);

          String programPackagesRootDirectoryForApplication = tokenizer.nextToken();
          // The relative path is resolved under each directory, e.g. root "a" and path
          // "x/programPackages.xml" give "a/x/programPackages.xml".
          File programPackagesXmlFileForApplication = new File(new File(programPackagesRootDirectoryForApplication), programPackagesXmlFileRelativePath);

          try {
            logger.info("Looking to load Program Packages xml file for application [" + applicationName + "] using relative path [" + getProgramPackagesXmlFileRelativePath(applicationName) + "] evaluating to [" + programPackagesXmlFileForApplication + "].");
            // A missing file throws before assignment, so the loop moves on to the next directory.
            programPackagesXmlInputStream = new BufferedInputStream(new FileInputStream(programPackagesXmlFileForApplication));

            if (null != programPackagesXmlInputStream) {
              break;
            }
          } catch (FileNotFoundException fileNotFoundE) {
            //ok
          }
        }
      }
    }

    return programPackagesXmlInputStream;
  }

  /**
   * SAX handler that parses each application's file in stack order into the shared mappings map.
   */
  private class ProgramPackagesXMLReader extends DefaultHandler {
    private boolean belongsToLastApplicationInTheStack;

    /**
     * Applications are processed in the order returned, so a file mapped by several applications
     * keeps the package of the latest one.
     */
    private void process() {


      SAXParserFactory saxParserFactory = XMLParserHelper.getSAXParserFactory();
      saxParserFactory.setNamespaceAware(true);

      String applicationName = null;
      try {
        SAXParser saxParser = XMLParserHelper.hardenSAXParser(saxParserFactory.newSAXParser());
        XMLReader xmlReader = saxParser.getXMLReader();
        xmlReader.setContentHandler(this);

        String[] applicationNames = getApplicationNames();
        // With stack ["base", "app", "cm"] this index is 1, so both "app" and "cm" mark their
        // mappings as last-in-stack.
        int lastApplicationInTheStackIndex = applicationNames.length - 1;
        // A trailing "cm" application does not count as the last application in the stack.
        if ("cm".equals(applicationNames[applicationNames.length - 1]) && applicationNames.length > 1) {
          lastApplicationInTheStackIndex = applicationNames.length - 2;
        }
        for (int i = 0; i < applicationNames.length; i++) {
          applicationName = applicationNames[i].trim();

          // Once set, the flag stays true for all remaining applications.
          if (i >= lastApplicationInTheStackIndex) {
            belongsToLastApplicationInTheStack = true;
          }

          InputStream programPackagesXmlFileInputStream = getProgramPackagesXmlStream(applicationName);
          if (null == programPackagesXmlFileInputStream) {
            logger.info("Skipping Program Packages xml file for application [" + applicationName + "] which does not exist at path [" + getProgramPackagesXmlFileRelativePath(applicationName) + "].");
          } else {
            logger.info("Processing Program Packages xml file for application [" + applicationName + "] using path [" + getProgramPackagesXmlFileRelativePath(applicationName) + "].");
            InputSource programPackagesXmlFileInputSource = new InputSource(programPackagesXmlFileInputStream);

            xmlReader.parse(programPackagesXmlFileInputSource);
          }
        }
      } catch (ParserConfigurationException pCE) {
        throw LoggedException.wrap(logger, "Unable to read [" + getProgramPackagesXmlFileRelativePath(applicationName) + "].", pCE);
      } catch (SAXException sAXE) {
        throw LoggedException.wrap(logger, "Unable to read [" + getProgramPackagesXmlFileRelativePath(applicationName) + "].", sAXE);
      } catch (IOException iOE) {
        throw LoggedException.wrap(logger, "Unable to read [" + getProgramPackagesXmlFileRelativePath(applicationName) + "].", iOE);
      }
    }

    /**
     * Start Element
     *
     * @see    org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // The map is created with the helper, so every file's map elements add to it.
      if ("map".equals(qName)) {
        String file = getAttributeValue(attributes, "file");
        String fullyQualifiedPackage = getAttributeValue(attributes, "package");

        // Later applications in the stack replace mappings made by earlier ones.
        mappings.put(file, new Mapping(fullyQualifiedPackage, belongsToLastApplicationInTheStack));
      }
    }

    /**
     * Matches by qualified name and returns null when the attribute is absent, which then becomes
     * a null key or package.
     */
    private String getAttributeValue(Attributes attributes, String attributeName) {

      for (int i = 0; i < attributes.getLength(); i++) {
        String currentAttributeName = attributes.getQName(i);

        if (currentAttributeName.equals(attributeName)) {
          String attributeValue = attributes.getValue(i);
          logger.debug("Attribute [" + i + "] Name [" + attributeName + "] Value [" + attributeValue + "]");

          return attributeValue;
        }
      }

      return null;
    }
  }

  /**
   * Returns all Program Packages.
   *
   * @return A map containing all Program Packages, keyed by Cobol file name.
   */
  public Map<String, String> getAllProgramPackages() {
    // Returns a fresh copy, so callers cannot change the stored mappings.
    Map<String, String> result = new HashMap<>();
    for (Map.Entry<String, Mapping> each : mappings.entrySet()) {
      result.put(each.getKey(), each.getValue().getFullyQualifiedPackage());
    }
    return result;
  }

  /**
   * Returns the Java package name for the given Cobol file name.
   *
   * @param  cobolFileName The name of the Cobol file.
   *
   * @return The Java package name corresponding to the given Cobol file -or- {@code null} if the file does not exist.
   */
  public String getPackage(String cobolFileName) {
    Mapping mapping = mappings.get(cobolFileName);
    if(null == mapping){
      return null;
    }
    return mapping.getFullyQualifiedPackage();
  }

  /**
   * Files without a mapping count as belonging to the last application.
   */
  public boolean belongsToLastApplicationInTheStack(String cobolFileName){
    Mapping mapping = mappings.get(cobolFileName);
    if(null == mapping){
      return true;
    }
    return mapping.belongsToLastApplicationInTheStack();

  }

  @Override
  public String toString(){
    return mappings.toString();
  }

}
