package com.norritec.shared.environ;

import com.fortify.annotations.FortifyNotPassword;
import com.fortify.annotations.FortifyValidate;
import com.norritec.shared.common.Cryptography;
import com.norritec.shared.common.LoggedException;
import com.norritec.shared.common.StringUtilities;
import com.norritec.shared.context.ApplicationMode;
import com.norritec.shared.context.ApplicationRunMode;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.properties.PropertiesConfigurationBuilder;

/**
 * This class contains the application property names and gives access to their values.
 */
public final class ApplicationProperties {
	
    public final static String SCHEMA_NEW_VALIDATION_ENABLE_BASE                  = "com.norritec.schema.newValidations.";
    public final static String MASTER_MBEAN                                        = "com.norritec.base.support.management.mbean.MasterBean";


	public static final String EXT_SPLEBASE = System.getenv("SPLEBASE");
	private static String overridePropsDir = null;

	/**
	 * This property defines the location to read input artifacts during generation or compilation of them.
	 */
	public static final String INPUT_DIR_PROP_NAME = "spl.tools.artifact.manual.sourcedir";
	public static final String COBOL_DIR_PROP_NAME = "spl.tools.artifact.cobol.sourcedir";


	/**
	 * This property defines the root location to direct generated artifacts during generation or compilation of them.
	 */
	public static final String OUTPUT_DIR_PROP_NAME = "spl.tools.artifact.generated.sourcedir";
	
	/**
	 * This property defines the location for programs generated during generation.
	 */
	public static final String GEN_PROGRAM_OUTPUT_DIR_PROP_NAME = "spl.tools.artifact.generated.prog_sourcedir";

	/**
	 * This property defines a comma separated list of loaded application names.
	 */
	public static final String LOADED_APPLICATIONS_PROP_NAME = "spl.tools.loaded.applications";

	/**
	 * When defined, this property sets a specific character set for COBOL. Must be recognized by Java.
	 */
	public static final String COBOL_BYTE_ENCODING = "spl.runtime.cobol.encoding";

    public static final String UTF8_DATABASE = "spl.runtime.utf8Database";

	/**
	 * If there is a CobrCall patch installed on a system then you may add this property to make a cobol call use
	 * a string key instead of an int identifier.
	 */
	public static final String USE_COBRCALL = "spl.runtime.cobol.cobrcall";

	/**
	 * Cobol regex generated location
	 */
	public static final String DEV_REGEX_LOCATION = "spl.development.cobol.dbregex";

	/**
	 * Recording directory for a Service SOA execution.
	 */
	public static final String SVC_RECORD_DIR = "spl.runtime.service.recorddir";

	public static final String HIGH_VALUES_PROP_NAME = "spl.runtime.sql.highValue";

	public static final String COBOL_SQL_FETCH_SIZE		= "spl.runtime.cobol.sql.fetchSize";
	public static final String DISABLE_COBOL_QUERY_CACHE = "spl.runtime.cobol.sql.disableQueryCache";
	public static final String DISABLE_COBOL_DEFERRED_INSERTS = "spl.runtime.cobol.sql.disableDeferredInserts";
	public static final String COBOL_QUERY_CACHE_MAX_ENTRIES = "spl.runtime.cobol.sql.cache.maxTotalEntries";
	public static final String CLOSE_COBOL_SP_STATEMENT         = "spl.runtime.cobol.sql.closeSPStatement";
	public static final String COBOL_CURSORED_QUERY_CACHE_MAX_ROWS = "spl.runtime.cobol.sql.cursoredCache.maxRows";

	/**
	 * Controls which kinds of SQL entered by customers into the online application are allowed to run:
	 * DQLOnly, DMLOrDQL or All.
	 */
	public static final String CUSTOM_SQL_SECURITY = "spl.runtime.customSQLSecurity";

	/**
	 * You can turn Groovy off using this property set to false
	 */
	public static final String GROOVY_ALLOWED = "spl.runtime.groovyAllowed";

	/**
	 * Size of the Oracle statement cache.
	 */
	public static final String ORACLE_STATEMENT_CACHE_SIZE = "spl.runtime.oracle.statementCacheSize";

	public static final String LIST_RESULT_FETCH_SIZE = "spl.runtime.sql.fetchSize";

	public static final String LOW_VALUES_PROP_NAME = "spl.runtime.sql.lowValue";
	public static final String USE_REMOTE_COBOL_JVM			= "spl.runtime.cobol.remote.jvm";
	public static final String REMOTE_COBOL_JVM_COMMAND		= "spl.runtime.cobol.remote.jvmcommand";
	public static final String REMOTE_COBOL_JVM_COMMAND_OPTS= "spl.runtime.cobol.remote.jvmoptions";
	public static final String REMOTE_COBOL_STARTING_RMI_PORT	= "spl.runtime.cobol.remote.rmiStartPort";
	public static final String REMOTE_COBOL_MAX_RMI_PORTS_TO_TRY= "spl.runtime.cobol.remote.rmiMaxPortsToTry";
	public static final String REMOTE_COBOL_JVM_COUNT		= "spl.runtime.cobol.remote.jvmcount";
	public static final String REMOTE_JNI_LIBRARY_PREFIX	= "spl.runtime.cobol.remote.lib.prefix";
	public static final String REMOTE_COBOL_JVM_KILL_COMMAND= "spl.runtime.cobol.remote.kill.command";
	public static final String REMOTE_COBOL_JVM_DESTROY_ENABLED = "spl.runtime.cobol.remote.destroy.enabled";
	public static final String REMOTE_COBOL_JVM_KILL_DELAYSECS = "spl.runtime.cobol.remote.kill.delaysecs";

	/**
	 * Flag used to indicate FCF Runtime Connection Load balancing is enabled.
	 */
	public static final String IS_FCF_ENABLED = "spl.runtime.options.isFCFEnabled";
	public static final String FCF_ONS_SERVERS = "spl.runtime.options.onsservers";
	public static final String LOCAL_RMI_REGISTRY_PORT  = "spl.runtime.management.rmi.port";
	/*
	 * Property that controls the maximum number of milliseconds to wait on the initial binding of the remote registry.
	 */
	public static final String REGISTRY_CONNECT_TIMEOUT = "com.oracle.ouaf.rmi.connect.timeout.millis";

	/*
	 * Pause duration before a retry of attempt to bind the registry if it did not initially come up during the
	 * REGISTRY_CONNECT_TIMEOUT interval.
	 */
	public static final String REGISTRY_RETRY_INTERVAL = "com.oracle.ouaf.rmi.retry.interval.millis";

	/**
	 * Option to set development mode.
	 */
	public static final String IS_DEVELOPMENT_MODE 	= "spl.runtime.options.isDevelopmentMode";
	public static final String PERFORM_SIGNED_NUMBER_VALIDATION		= "spl.runtime.performSignedNumberValidation";
	public static final String DISABLE_GENERATE_HTML_ID	= "spl.runtime.compatibility.uiMapDisableGenerateUniqueHtmlIDs";

	/**
	 * Option to allow system date to be overridden using a user preference in the user's profile.
	 */
	public static final String ALLOW_SYS_DATE_OVERRIDE = "spl.runtime.options.allowSystemDateOverride";

	/**
	 * Option to allow the time zone of the session in the DB to be set to the installation time zone.
	 */
	public static final String SET_DB_SESSION_TZ = "ouaf.database.session.setInstallationTimeZone";

	public static final String SPLOUTPUT = "spl.runtime.environ.SPLOUTPUT";

		/**
	 * THREADLOGS_RETENTION_NUMBER specifies the number of batch thread logs to be retained in a given run control
	 * directory.
	 */
	public static final String THREADLOGS_RETENTION_NUMBER = "ouaf.batchThreadLogs.retain";

	/**
	 * TIMED_DAILY_LOGS_DISABLED specifies whether the logger should create daily log directory in the timed run
	 * control process.
	 */
	public static final String TIMED_DAILY_LOGS_DISABLED = "ouaf.batchThreadLogs.timed.dailyLogsDisabled";

	/**
	 * BATCH_ONLINE_LOGDIR specifies the relative path of the batch log directory under the online log directory.
	 */
	public static final String BATCH_ONLINE_LOGDIR = "ouaf.batch.onlineLogDir";

	/**
	 * ONLINE_LOGDIR_RETENION_NUMBER specifies the number of online log directories to be retained.
	 */
	public static final String ONLINE_LOGDIR_RETENION_NUMBER = "ouaf.batch.onlineLogDir.retain";

	/**
	 * Drop down select first value option enabled flag. Enables the drop down to be selected to its first value instead of null or zero.
	 */
			public static final String DROP_DOWN_SELECTED_VALUE = "spl.runtime.compatibility.uiMapDropdownSelectFirstValue";


	/**
	 * Input value  if set will remove the attribute 'value' from the html tag 'input'.
	 */
	public static final String DISABLE_INPUT_VALUE = "spl.runtime.compatibility.uiMapDisableInputValue";

	/**
	 * Disable Title if set will remove the attribute 'title' from any html tag.
	 */
	public static final String DISABLE_TITLE = "spl.runtime.compatibility.uiMapDisableTitle";

	/**
	 * Number of minutes for advanced debugger logging.
	 */
	public static final String NO_OF_MINUTES_FOR_ADVANCE_LOGGING = "spl.advanceDebugger.logging.noOfMinutes";


	/**
	 * Flag to support "precision/scale" pattern on "money" fields in the user interface.
	 */
	public static final String ENABLE_PRECISION_SCALE_ON_MONEY = "ouaf.runtime.compatibility.enablePrecisionScaleOnMoney";

	/**
	 * Flag to disable the special character check on the file name when a file gets uploaded through UI.
	 */
	public static final String DISABLE_SPECIAL_CHAR_CHK_ON_FILENAME = "ouaf.attachment.disableSpecialCharCheckOnFileName";

	/**
	 * The parameter that indicates whether the accessibility features are enabled or not.
	 */
	public  static final String ACCESSIBILITY_FEATURE_ENBL_FLG = "ouaf.accessiblity.features";

	/**
	 * Disable Required Field Indicator if set will remove the '*' for required fields.
	 */
	public static final String DISABLE_REQUIRED_FIELD_INDICATORS = "com.oracle.ouaf.ui.disableRequiredFieldIndicators";

	/**
	 * DBMS_SCHEDULER name of the schema where the DBMS job is defined.
	 */
	public static final String DBMS_SCHEDULER_SCHEMA = "com.oracle.ouaf.dbms.scheduler.schema";

	/**
	 * JMX Connector URL property prefix. URL of the JMX Connector to which the runtime engine should connect.<br>
	 * Multiple URLs can be configured by appending a number to the property, e.g
	 * spl.runtime.management.connector.url1=&lt;connectoURL1>.
	 */
	public static final String JMX_CONNECTOR_PREFIX = "spl.runtime.management.connector.url";


	/**
	 * The prefix for all declaring custom MBeans in the framework system.
	 */
	public static final String JMX_MBEAN_PREFIX = "ouaf.jmx.";


	/**
	 * The prefix for all declaring custom CM MBeans in the framework system.
	 */
	public static final String JMX_CM_MBEAN_PREFIX = "cm.ouaf.jmx.";

	/**
	 * The property name of the password file used by the JMX Connector
	 */
	public static final String JMX_PWD_FILE_PROP = "jmx.remote.x.password.file";

	/**
	 * The property name of the access file used by the JMX Connector
	 */
	public static final String JMX_ACCESS_FILE_PROP = "jmx.remote.x.access.file";

	/**
	 * The Attribute value used to define the starting port we should try to start our jmx server on.
	 */
	public static final String JMX_STARTING_RMI_PORT = "oracle.ouaf.jmx.remote.startPort";

	/**
	 * The property indicating how many port to try before giving up to create the jmx server
	 */
	public static final String JMX_MAX_PORT_TO_TRY = "oracle.ouaf.jmx.remote.maxPortsToTry";


	/**
	 * The location of the Remote MBean Server that should be accessed in order to forward the application
	 * information needed for the Batch Console.
	 */
	public static final String BATCH_CLUSTER_URL = "spl.runtime.management.batch.cluster.url";

	/**
	 * Property to give batch threads their own execution script directory.
	 */
	public static final String BATCH_SCRIPT_DIR             = "com.oracle.ouaf.batch.scriptDir";

    public static final String ENABLE_USE_DB_SEQUENCE            = "com.oracle.ouaf.batch.enableDBsequence";
	public static final String DISABLE_AUTO_DNAR                 = "com.oracle.ouaf.batch.autoDoNotAttempRestartDisabled";
	public static final String DISABLE_QUICK_THREAD_END_UPDATES  = "com.oracle.ouaf.batch.quickEndOfThreadUpdatesDisabled";

	/**
	 * The property used to retrieve the initialization directory. This directory is where the environ.ini files live.
	 */
	public static final String ENVIRON_INI_DIR             	= "spl.runtime.environ.init.dir";

	/**
	 * The directory of the application viewer.
	 */
	public static final String APPVIEWER_DIR               	= "spl.runtime.appViewer.dir";

	/**
	 * This is the directory of where the COBOL runtime software library is installed for use in the product.
	 */
	public static final String COBOL_RUNTIME_LIB           = "spl.runtime.socket.file.dir";

	/**
	 * The JNDI Context Factory used to build the ClientProperties in buildEJBClientProperties
	 */
	public static final String EJB_CONTEXT_FACTORY   = "spl.ejbContainer.contextFactory";

	/**
	 * The JNDI Provider URL used to build the ClientProperties in buildEJBClientProperties
	 */
	public static final String EJB_PROVIDER_URL      = "spl.ejbContainer.url";

	/**
	 * The JNDI USER ID used to build the ClientProperties in buildEJBClientProperties
	 */
	public static final String EJB_USER_ID           = "spl.ejbContainer.user";

	/**
	 * The JNDI Password used to build the ClientProperties in buildEJBClientProperties
	 */
	@FortifyNotPassword
	public static final String EJB_PASSWORD          = "spl.ejbContainer.password";

	/**
	 * Override for the JNDI name used to look up the Service Bean.
	 */
	public static final String EJB_JNDI_NAME         = "spl.serviceBean.jndi.name";

	/**
	 * Housekeeping interval for the Message Driven Bean.
	 */
	public static final String MDB_HOUSEKEEPING_INTERVAL = "ouaf.mbd.housekeepingInterval";

	/**
	 * Run Request expiry time for the Message Driven Bean.
	 */
	public static final String MDB_EXPIRY_TIME = "ouaf.mbd.expiryTime";

	/**
	 * The JNDI Context Factory used to build the ClientProperties in buildGeoCodeClientProperties
	 */
	public static final String GEOCODE_DS_CONTEXT_FACTORY   = "spl.geocodeDatasource.contextFactory";

	/**
	 * The JNDI Provider URL used to build the ClientProperties in buildGeoCodeClientProperties
	 */
	public static final String GEOCODE_DS_PROVIDER_URL      = "spl.geocodeDatasource.url";

	/**
	 * The JNDI USER ID used to build the ClientProperties in buildGeoCodeClientProperties
	 */
	public static final String GEOCODE_DS_USER_ID           = "spl.geocodeDatasource.user";

	/**
	 * The JNDI Password used to build the ClientProperties in buildGeoCodeClientProperties
	 */
	@FortifyNotPassword
	public static final String GEOCODE_DS_PASSWORD          = "spl.geocodeDatasource.password";


	/**
	 * The application environment directory (the SPLEBASE).
	 */
	public static final String SPLEBASE                 = "spl.runtime.environ.SPLEBASE";

	public final static String L2_CACHE_MODE = "spl.runtime.batch.L2CacheMode";
	public final static String L2_WEB_CACHE_MODE = "spl.runtime.web.L2CacheMode";

	public static final String DISABLE_BATCH_DEFERRED_KEY_INSERTS = "spl.runtime.batch.disableDeferredKeyInserts";

	/**
	 * Identify the JNDI name of the datasource the application will use (overrides the jdbcURL)
	 */
	public static final String DATASOURCE_NAME = "spl.runtime.jdbc.datasource";

	public final static String DISABLE_CSRF_PROTECTION  = "spl.runtime.disableCSRFProtection";

	/**
	 * Controls halting of the remote JVM used to execute COBOL.
	 */
	public final static String USE_REMOTE_COBOL_JVM_HALT    = "spl.runtime.cobol.remote.jvm.halt";


	/**
	 * This property defines the location where the application engineer will find the WS definition XSD files in their project
	 */
	public static final String RESOURCE_WS_DIR_PROP_NAME = "ouaf.ws.tools.artifact.resource.dir";
	/**
	 * This property defines the location where the application engineer will find the project root
	 */
	public static final String WS_ROOT_DIR_PROP_NAME = "ouaf.ws.tools.artifact.root.dir";

	/**
	 * This property defines the location where the generated WS artifacts get created.
	 */
	public static final String OUTPUT_WS_DIR_PROP_NAME = "ouaf.ws.tools.artifact.generated.sourcedir";

	/**
	 * This property defines the location of the generated build file
	 */
	public static final String WS_BUILD_FILE = "ouaf.ws.tools.artifact.generated.buildfile";

	public static final String SUPERUSERS = "ouaf.ws.superusers";
	public static final String WS_GLOBAL_TRACING = "ouaf.ws.tracing";

	public final static String DISABLE_SQL_COMMENT_APPENDING = "ouaf.sql.disable_comments";
	public final static String OUAF_SHORTCUT_IGNORE_ALTKEYS  = "ouaf.shortcut.ignore.altKeys";
	public static final String SERVICE_MAX_REPLAYS = "ouaf.service.maxReplays";
	private static final Logger								logger								=
LoggerFactory.getLogger(ApplicationProperties.class);

	private static final String	PROPERTY_FILE_NAME					= "spl.properties";

	private static final Object	GLOBAL_PROPERTIES_SYNC				= new Object();

	private static Map<ApplicationRunMode, ApplicationProperties> globalPropertiesMap = new HashMap<>();

	/**
	 * When true, the loaded properties are also used to configure log4j.
	 */
	public static volatile boolean enhanceLog4JProperties = true;

		/**
	 * API Change package list separated by comma.
	 */
	public static final String API_CHANGE_PACKAGE_NAME = "ouaf.apichange.packagenames";

	/**
	 * Max cache size for object session LRU cache
	 */
	public final static String MAX_SESSION_OBJECT_LRU_CACHE_SIZE = "ouaf.runtime.session.objectcache.size";

	/**
	 * Hardening of XML parsers
	 */
	public static final String HARDEN_XML_PARSERS   = "spl.runtime.hardenxmlparsers";

	/*
	 * Transformer Factory for XSLT transformations
	 */
	public static final String XALAN_PROCESSOR   = "ouaf.messaging.transformerfactory";

	/*
	 * The clob type configured with Hibernate
	 * for the platform
	 */
	public static final String HIBERNATE_CLOB_TYPE = "com.ouaf.clob.hibernatetype";

	/**
	 * The directory where the application/export programs will look for Schema XMLs.
	 */
	public final static String XSD_DIRECTORY     = "com.oracle.ouaf.xsd.dir";
	/**
	 * The directory where the application/export programs will look for XSLs
	 */
	public final static String XSL_DIRECTORY     = "com.oracle.ouaf.xsl.dir";

	/**
	 * System property to enable the URI Validation
	 */
	public final static String ENABLE_URI_VALIDATION = "com.oracle.ouaf.uriValidation.enable";

	/**
	 * Time to live of cached URI entries.
	 */
	public final static String URI_CACHE_TTL_SECS = "com.oracle.ouaf.uriCacheTTL.secs";
	/**
	 * System property - used by web server, to set the file location of
	 * default whitelisting configurations file
	 */
	public final static String OUAF_WHITELIST_FILE = "com.oracle.ouaf.whitelist.file";

	/**
	 * System property - to set the absolute file location of
	 * custom whitelisting configurations file
	 */
	public final static String CUST_WHITELIST_FILE = "com.oracle.ouaf.customer.whitelist.file";

	/**
	 * System property - to set the relative file location of
	 * Substitution vars defined for the various URI's to be whitelisted by web-engine.
	 */
	public final static String OUAF_URI_SUBST_VARS_FILE = "com.oracle.ouaf.uriSubstitutionVariables.file";

	/**
	 * Use SPLHelp in Tooltip and Pop-up Help as the default help
	 */
	public static final String USE_SPL_HELP   = "ouaf.web.useSPLHelp";

	/**
	 * File Size for splitting the file before storing
	 */
	public static final String TEMP_FILE_SPLITE_SIZE = "com.oracle.ouaf.file.tempstorage.splitfilesize";

	/**
	 * Temporary directory for storing files.
	 */
	public final static String TEMP_FILE_STORAGE_DIR = "com.oracle.ouaf.file.tempStorage.dir";

	/*****************************************************************************************************
	 * The properties listed in this section used for the connection instantiation of JMS components and
	 * underlying JNDI components.  e.g. Weblogic
	 *****************************************************************************************************
	 */
	public static final String JNDI_PREFIX = "com.oracle.ouaf.flush.jndi.";

	/**
	 * Flag indicating whether JMS cache listener is disabled or not
	 */
	public static final String FLUSH_JMS_DISABLED = "com.oracle.ouaf.flush.jms.disabled";

	/**
	 * JMS connection factory for JMS components
	 */
	public static final String FLUSH_JMS_CONN_FACTORY = "com.oracle.ouaf.flush.jms.connection";

	/**
	 * JMS request topic name.
	 */
	public static final String FLUSH_JMS_REQUEST_TOPIC = "com.oracle.ouaf.flush.jms.requestTopic";

	/**
	 * JMS response topic name.
	 */
	public static final String FLUSH_JMS_RESPONSE_TOPIC = "com.oracle.ouaf.flush.jms.responseTopic";

	/****************************************************************************************************/

	/**
	 * This property is a flag to enable the diagnostic attributes of a request and put them into the
	 * thread of execution.
	 */
	public static final String OUAF_WEBLOGIC_ENABLE_DIAGNOSTICS = "ouaf.weblogic.enableDiagnostics";


	/**
	 * The property controls whether DB Tagging is disabled or not.
	 */
	public static final String DISABLE_DBTAGGING = "com.oracle.ouaf.system.database.disableTagging";

	/**
	 * The "system" username to be used when performing proxy authentication into the app.
	 */
	public static final String PROXY_USERNAME = "com.oracle.ouaf.proxy.user";
	/**
	 * The password of the proxy user
	 */
	public static final String PROXY_PASSWORD = "com.oracle.ouaf.proxy.password";
	/**
	 * The full package name of the web dispatcher framework plugin
	 */
	public final static String SERVICE_DISPATCHER_IMPL = "com.oracle.ouaf.serviceDispatcher";
	/**
	 * Comma separated list of URIs of extra installation services.
	 */
	public final static String EXTRA_INSTALLATION_SERVICES = "spl.runtime.service.extraInstallationServices";

	/**
	 * Thread worker class name
	 */
	public final static String THREAD_WORKER_EXECUTE_UNIT_WRAPPER_CLASS = "com.oracle.ouaf.batch.threadWorkerExecuteUnitWrapper";

	/**
	 * Name of the CryptographyKeyStorageWrapper. This should be available in the classpath.
	 */
	public final static String CRYPTOGRAPHY_KEY_STORAGE_WRAPPER_CLASS = "com.oracle.ouaf.cryptography.cryptoGraphyKeyStorageWrapper";

	/**
	 * The application security logger classname specified in the property.
	 */
	public final static String APP_SECURITY_LOGGER_CLASS = "com.oracle.ouaf.securityLogger.app";

	/**
	 * The web security logger classname specified in the property.
	 */
	public final static String WEB_SECURITY_LOGGER_CLASS = "com.oracle.ouaf.securityLogger.web";

	public static final String PASSWORD_PROP                = "password";
	public static final String PASSWORD_MASK                = "X";

	public static final String ADVANCED_DEBUGGING_DISABLED  = "com.oracle.ouaf.logger.advancedDebugging.disabled";

	public static final String BATCH_INTERRUPTIONS_ALLOWED   = "com.oracle.ouaf.batch.interruptions.allowed";
	public static final String BATCH_INTERRUPTIONS_MAX_RETRIES = "com.oracle.ouaf.batch.interruptions.maxRetries";

	private final Properties properties = new Properties();

	/**
	 * Instances are only created by this class, one per application run mode.
	 */
	private ApplicationProperties() {
		// no-op
	}

	private static ApplicationProperties getGlobalProperties() {
		// The result depends on the caller's current run mode, so the same call can return
		// different instances, or null for a mode not yet initialized.
		ApplicationRunMode mode = ApplicationMode.getRunMode();
		return globalPropertiesMap.get(mode);
	}

	/**
	 * The check and the call to initialize happen under one lock, so two threads asking at once
	 * build the properties for a run mode only once.
	 */
	private static void makeSureInitialized() {
		synchronized (GLOBAL_PROPERTIES_SYNC) {
			if (getGlobalProperties() == null) {
				initialize();
			}
		}
	}

	/**
	 * This is the core initialize routine and the method that is to be called to initialize this class.
	 */
	public static void initialize() {
		// The new instance is fully loaded outside the lock and only then published, so readers
		// never see a half-filled set of properties.
		ApplicationProperties newApplicationProperties = new ApplicationProperties();
		newApplicationProperties.privateInitialize(ApplicationProperties.PROPERTY_FILE_NAME);
		synchronized (GLOBAL_PROPERTIES_SYNC) {
			// The entry is keyed by the run mode current at this moment; each run mode keeps its
			// own properties, and calling this again replaces that mode's entry.
			globalPropertiesMap.put(ApplicationMode.getRunMode(), newApplicationProperties);
		}
	}

	/**
	 * Loads the given properties file without registering it globally; used for testing.
	 */
	static Properties initializeForTesting(String propertyFileName) {
		ApplicationProperties newApplicationProperties = new ApplicationProperties();
		newApplicationProperties.privateInitialize(propertyFileName);
		// This uses the same loading as initialize, including the log4j reconfiguration when
		// enhanceLog4JProperties is true, but it never touches the map of run modes.
		return newApplicationProperties.properties;
	}

	private void privateInitialize(String propertyFileName) {
		// Values from the properties file go in first, so any key also set as a Java system
		// property is replaced by the system property value.
		properties.putAll(getOverridablePropertiesFromFile(propertyFileName));

		// Let java system properties win
		properties.putAll(System.getProperties());
		if (enhanceLog4JProperties) {
			LoggerContext context = (LoggerContext) LogManager.getContext();
			// Every loaded application property is handed to log4j as its root properties, and the
			// logging context is restarted with that configuration on each initialization.
			Configuration config = new PropertiesConfigurationBuilder().setRootProperties(properties).build();
			context.start(config);
		}
	}

	/**
	 * Returns the Java system property of the given name.
	 */
	@FortifyValidate("return")
	public static String getSystemProperty(String propertyName) {
		return System.getProperty(propertyName);
	}

	/**
	 * Retrieves a numeric property value, returning the given default when the property is not set or is not a
	 * valid number.
	 */
	public static int getNumericPropertyValue(String property, String description, int defaultValue) {
		int result;
		String specifiedValue = getNullableProperty(property);
		if (specifiedValue == null) {
			logger.info(description + " is not specified via property " + property + ", defaulting to " + defaultValue);
			result = defaultValue;
		} else {
			try {
				// A value that is not an integer, for example "10 " with a trailing space or
				// "1e3", is logged as an error and the default is used. Parsing never throws out
				// of this method.
				result = Integer.parseInt(specifiedValue);
				logger.info(description + " (" + property + ") set to " + result);
			} catch (NumberFormatException e) {
				logger.error(description + " cannot be read from property " + property + " with value '" + specifiedValue
								+ "', defaulting to " + defaultValue);
				result = defaultValue;
			}
		}
		return result;
	}

	/**
	 * Loads the properties file from the external override directory if it is there, otherwise from the classpath.
	 */
	public static Properties getOverridablePropertiesFromFile(String propertyFileName) {
		File propFile = getOverridePropertyFile(propertyFileName);
		// A null result means the file vanished between the check and the read, and then the
		// classpath copy is used instead.
		if (propFile != null) {
			Properties properties = loadExternalProperties(propFile);
			if (properties != null) {
				String message = "INFO: Loaded " + propertyFileName + " from external file " + propFile.getAbsolutePath() + ": ";
				securePrint(message, properties);
				return properties;
			}
		}

		// Load properties from classpath
		return getPropertiesFromFile(propertyFileName);
	}

	/**
	 * Loads the properties file from the classpath; returns empty properties if it cannot be found.
	 */
	public static Properties getPropertiesFromFile(String propertyFileName) {
		// The lookup goes through the thread's context class loader, so the file found depends on
		// the calling thread, for example in an application server.
		InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertyFileName);
		if (stream != null) {
			try {
				Properties props = new Properties();
				props.load(stream);

				// The resource is looked up a second time only to log its location. The stream is
				// already known to be non-null, so the resource is expected to resolve too.
				URL resource = Thread.currentThread().getContextClassLoader().getResource(propertyFileName);
				String message = "INFO: Loaded " + resource.toString() + " from classpath: ";
				securePrint(message, props);

				return props;
			} catch (IOException e) {
				// The cause is not attached here, unlike the IOException raised in
				// loadExternalProperties.
				throw new RuntimeException("Unexpected IOException while loading properties from classpath file "
						+ propertyFileName);
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					System.err.println("ERROR: Unexpected IOException while closing stream on classpath file "
							+ propertyFileName);
				}
			}
		} else {
			// A missing file is not an error for the caller; it gets empty properties, and every
			// lookup then falls back to system properties or defaults.
			System.err.println("ERROR: Could not load classpath property file '" + propertyFileName + "'");
			return new Properties();
		}
	}



	private static void securePrint(String message, Properties props) {
		// Print the loaded properties, masking any password values
		Properties secureProperties = new Properties();
		for (String key : props.stringPropertyNames()) {
			// Any key whose lower-cased name contains "password" has its value replaced by "X"
			// before printing, for example "spl.ejbContainer.password". Values of other keys are
			// printed as they stand.
			if (key.toLowerCase().contains(ApplicationProperties.PASSWORD_PROP)) {
				secureProperties.setProperty(key, PASSWORD_MASK);
			} else {
				secureProperties.setProperty(key, props.getProperty(key));
			}
		}
		// This goes straight to System.out rather than the logger, because it can run while log4j
		// is still being configured.
		System.out.println(message + secureProperties);
	}

	/**
	 * Returns a copy of all the application properties.
	 */
	@FortifyValidate("return")
	public static Properties getProperties() {
		makeSureInitialized();
		Properties copy = new Properties();
		synchronized (GLOBAL_PROPERTIES_SYNC) {
			// This copies under the lock, so callers get a snapshot that later putProperty or
			// removeProperty calls do not change.
			copy.putAll(getGlobalProperties().properties);
		}
		return copy;
	}

	/**
	 * Returns the value of the property, or null if it is not set.
	 */
	@FortifyValidate("return")
	public static String getNullableProperty(String propertyName) {
		makeSureInitialized();
		String property;
		synchronized (GLOBAL_PROPERTIES_SYNC) {
			property = getGlobalProperties().properties.getProperty(propertyName);
		}
		return property;
	}

	/**
	 * Return a list of strings separated by a comma
	 */
	@FortifyValidate("return")
	public static String[] getNullablePropertyList(String propertyName) {
		makeSureInitialized();
		String propertyValue = getNullableProperty(propertyName);
		String[] retVal = null;
		if (propertyValue != null) {
			// Commas and the spaces around them split the value, so "a , b,c" gives {"a","b","c"}.
			// The result is null when the property is not set, and an empty value gives one empty
			// string.
			retVal = propertyValue.split("\\s*,\\s*");
		}
		return retVal;
	}

	/**
	 * Get property keys start with given string
	 */
	public static List<String> getPropertyKeys(String prefix) {
		List<String> retVal = new ArrayList<>();
		makeSureInitialized();
		synchronized (GLOBAL_PROPERTIES_SYNC) {
			Enumeration propEnum = getGlobalProperties().properties.keys();
			while (propEnum.hasMoreElements()) {
				// The cast assumes every key is a String; a non-String key put into the properties
				// would throw ClassCastException here.
				String propertyKey = (String) propEnum.nextElement();
				if (propertyKey.startsWith(prefix)) {
					retVal.add(propertyKey);
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns the value of the property. This throws an RTE if the property is not found.
	 */
	public static String getProperty(String propertyName) {
		String value = getNullableProperty(propertyName);
		if (value == null) {
			throw new RuntimeException("Property " + propertyName + " not set");
		}
		return value;
	}

	/**
	 * Get a nullable boolean property that would be defaulted to false; the value is checked for "TRUE" ignoring case
	 * and surrounding spaces.
	 */
	@FortifyValidate("return")
	public static boolean getNullableBooleanProperty(String propertyName) {
		return getNullablePropertyValue(propertyName, false);
	}

	/**
	 * Get a nullable boolean property that would be defaulted to true; the value is checked for "TRUE" ignoring case
	 * and surrounding spaces.
	 */
	@FortifyValidate("return")
	public static boolean getNullableBooleanPropertyDefaultedToTrue(String propertyName) {
		return getNullablePropertyValue(propertyName, true);
	}

	private static boolean getNullablePropertyValue(String propertyName, boolean defaultValue) {
		String propertyValue = getNullableProperty(propertyName);
		if (propertyValue != null) {
			// Only the text "true", in any case and with surrounding spaces, counts as true. Any
			// other set value, even "yes" or "1", gives false and not the default.
			return "TRUE".equals(propertyValue.toUpperCase(Locale.ENGLISH).trim());
		}
		return defaultValue;
	}

	/**
	 * Returns the list of applications loaded by getting the value of the property
	 * {@value #LOADED_APPLICATIONS_PROP_NAME}. It is assumed the property value will not be null or empty. If it is, this will
	 * throw an exception. Also, it assumes the value in the property will be separated by commas.
	 */
	public static String[] getLoadedApplications() {
		makeSureInitialized();
		final String propertyName = LOADED_APPLICATIONS_PROP_NAME;
		// A missing property throws from getProperty before the token count is checked.
		final String propertyValue = ApplicationProperties.getProperty(propertyName);
		// StringTokenizer skips empty tokens but does not trim, so "a,,b" gives {"a","b"} and "a,
		// b" gives {"a"," b"}. A value made only of commas has no tokens and is rejected below.
		StringTokenizer tokenizer = new StringTokenizer(propertyValue, ",");
		if (tokenizer.countTokens() < 1) {
			throw LoggedException.raised(logger, "No applications defined to be loaded.");
		}
		List<String> apps = new ArrayList<>();
		while (tokenizer.hasMoreTokens()) {
			apps.add(tokenizer.nextToken());
		}
		return apps.toArray(new String[apps.size()]);
	}

	public static void removeProperty(String propertyName) {
		makeSureInitialized();
		synchronized (GLOBAL_PROPERTIES_SYNC) {
			// This changes only the current run mode's properties until the next initialize
			// replaces them.
			getGlobalProperties().properties.remove(propertyName);
		}
	}

	public static void putProperty(String propertyName, String propertyValue) {
		makeSureInitialized();
		synchronized (GLOBAL_PROPERTIES_SYNC) {
			// The change lasts only until initialize is called again for this run mode, which
			// reloads everything from the file and system properties.
			getGlobalProperties().properties.put(propertyName, propertyValue);
		}
	}

	/**
	 * Returns the domain path of the application, with a trailing slash.
	 */
	public static String getRootToDomainRootPath(String applicationName) {
		return getRootToApplication(applicationName) + "domain/";
	}

	/**
	 * Returns the Cobol path of the application, with a trailing slash.
	 */
	public static String getRootToCobolRootPath(String applicationName) {
		return getRootToApplication(applicationName) + "cobol/";
	}

	/**
	 * Returns the application's subsystems file path.
	 */
	public static String getSubsystemsPath(String applicationName) {
		return getRootToApplication(applicationName) + "subsystems.xml";
	}

	/**
	 * Returns the application's root path.
	 */
	private static String getRootToApplication(String applicationName) {
		// For "base" this gives "com/norritec/base/", so the domain path is "com/norritec/base/domain/".
		return "com/norritec/" + applicationName + "/";
	}

	/**
	 * Returns the root location where the XML services files will be found.
	 */
	public static String getXmlServicesPath(String applicationName) {
		// The application name is not used; every application gets the same relative path.
		return "services";
	}

	/**
	 * This static method builds the ejb client properties from the ApplicationProperties. These will be used in the JNDI
	 * lookup to connect to the EJB container.
	 */
	public static Properties buildEJBClientProperties() {

		final String contextFactoryClassName = getNullableProperty(EJB_CONTEXT_FACTORY);

		// With no context factory configured, null is returned, not empty properties, and callers
		// have to handle that.
		if (StringUtilities.isEmptyOrNull(contextFactoryClassName)) {
			return null;
		}
		Properties result = new Properties();

		result.put(Context.INITIAL_CONTEXT_FACTORY, contextFactoryClassName);
		// Provider URL and user are left out when they are not set, as Properties allows no null
		// values.
		String providerURL = getNullableProperty(EJB_PROVIDER_URL);
		if (providerURL != null) {
			result.put(Context.PROVIDER_URL, providerURL);
		}
		String user = getNullableProperty(EJB_USER_ID);
		if (user != null) {
			result.put(Context.SECURITY_PRINCIPAL, user);
		}
		String ejbPassword = getNullableProperty(EJB_PASSWORD);
		if (ejbPassword != null) {
			// The password may be stored encrypted; it is decrypted just before use, and it is
			// left out entirely when it is not set.
			ejbPassword = Cryptography.decryptIfNeeded(ejbPassword);
			result.put(Context.SECURITY_CREDENTIALS, ejbPassword);
		}
		return result;
	}

	public static Properties buildGeoCodeClientProperties() {
		final String contextFactoryClassName = getNullableProperty(GEOCODE_DS_CONTEXT_FACTORY);

		if (StringUtilities.isEmptyOrNull(contextFactoryClassName)) {
			return null;
		}
		Properties result = new Properties();

		result.put(Context.INITIAL_CONTEXT_FACTORY, contextFactoryClassName);
		String providerURL = getNullableProperty(GEOCODE_DS_PROVIDER_URL);
		// Here, unlike the EJB variant, each optional entry is added only when it is non-empty, so
		// missing values never reach the Properties.
		if (!StringUtilities.isEmptyOrNull(providerURL)) {
			result.put(Context.PROVIDER_URL, providerURL);
		}

		String user = getNullableProperty(GEOCODE_DS_USER_ID);
		if (user != null) {
			// The user name may also be stored encrypted, and it is decrypted before the emptiness
			// test, so a value that decrypts to empty is left out.
			user = Cryptography.decryptIfNeeded(user);
		}
		if (!StringUtilities.isEmptyOrNull(user)) {
			result.put(Context.SECURITY_PRINCIPAL, user);
		}
		String geocodeDSPassword = getNullableProperty(GEOCODE_DS_PASSWORD);
		if (geocodeDSPassword != null) {
			geocodeDSPassword = Cryptography.decryptIfNeeded(geocodeDSPassword);
		}
		if (!StringUtilities.isEmptyOrNull(geocodeDSPassword)) {
			result.put(Context.SECURITY_CREDENTIALS, geocodeDSPassword);
		}
		return result;
	}

	/**
	 * Load the override properties file <i>filename</i> and return it as a java.util.Properties, or null if there is
	 * no such file.
	 */
	public static Properties loadExternalProperties(String filename) {
		File propFile = getOverridePropertyFile(filename);
		if (propFile == null) {
			return null;
		}
		return loadExternalProperties(propFile);
	}

	public static Properties loadExternalProperties(File propFile) {
		System.out.println("loading properties file " + propFile.getAbsolutePath());
		Properties props = new Properties();

		InputStream in = null;
		try {
			in = new FileInputStream(propFile);
			props.load(in);
		} catch (FileNotFoundException e) {
			System.err.println("ERROR: Unexpected FileNotFoundException while loading properties file "
					+ propFile.getAbsolutePath());
			return null;
		} catch (IOException e) {
			throw new RuntimeException("Unexpected IOException while loading properties file " + propFile.getAbsolutePath(), e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ioe) {
				System.err.println("ERROR: Unexpected IOException closing properties file " + propFile.getAbsolutePath());
			}
		}
		return props;
	}

	/**
	 * Returns the external override property file, if it exists, from the override properties directory in the
	 * External SPLEBASE.
	 */
	public static File getOverridePropertyFile(String filename) {
		// EXT_SPLEBASE is read from the environment once, when the class loads, so setting
		// SPLEBASE later has no effect.
		if (EXT_SPLEBASE == null) {
			logger.debug("No override property file '" + filename + "' because no EXT_SPLEBASE defined");
			return null;
		}

		ApplicationRunMode mode = ApplicationMode.getRunMode();
		// Only the WebApp, EJB and WL-TPW run modes may read external overrides; any other mode
		// always falls back to the classpath copy.
		if (mode != ApplicationRunMode.WEB_APP && mode != ApplicationRunMode.EJB && mode != ApplicationRunMode.WL_TPW) {
			logger.debug("No override property file '" + filename + "' because application mode " + mode
					+ " is not WebApp, EJB or WL-TPW");
			return null;
		}

		// If overridePropsDir has never been set, the directory checked is EXT_SPLEBASE itself.
		File propsDir = overridePropsDir == null ? new File(EXT_SPLEBASE) : new File(EXT_SPLEBASE, overridePropsDir);
		if (!propsDir.exists()) {
			logger.debug("No override property file '" + filename + "' because directory " + propsDir.getAbsolutePath()
					+ " does not exist");
			return null;
		}

		File propFile = new File(propsDir, filename);
		if (!propFile.isFile()) {
			logger.debug("No override property file '" + filename + "' because file does not exist in directory "
					+ propsDir.getAbsolutePath());
			return null;
		}
		return propFile;
	}

	/*
	 * Sets the directory, relative to the External SPLEBASE, where override properties can be found. It cannot be
	 * changed once set.
	 */
	public synchronized static void setOverridePropsDir(String dir) {
		// Setting the same directory again is allowed; only a different value is rejected. Passing
		// null while one is set also throws, since null does not equal the stored value.
		if (overridePropsDir != null && !overridePropsDir.equals(dir)) {
			throw LoggedException.raised(logger, "Illegal attempt to reset override properties directory");
		}
		overridePropsDir = dir;
	}

	public static void addGlobalPropertiesTo(Properties in) {
		makeSureInitialized();
		synchronized (GLOBAL_PROPERTIES_SYNC) {
			getGlobalProperties().privateAddPropertiesTo(in);
		}
	}

	private void privateAddPropertiesTo(Properties in) {
		// Entries already in the target with the same key are overwritten by the application
		// values.
		in.putAll(properties);
	}

	/**
	 * Method to return all the JMX Connector URLs specified in the spl.properties.
	 *
	 * @return String[] JMX Connector URLs
	 */
	public static String[] getJMXConnectorURLs() {
		// The matching is by prefix only, so the URLs come back in the hash order of the property
		// keys and not in the order of any number suffix.
		List<String> urlProps = getPropertyKeys(JMX_CONNECTOR_PREFIX);
		String[] retVal = new String[urlProps.size()];
		for (int i = 0; i < retVal.length; i++) {
			// Key name = spl.runtime.management.connector.url.1=<xyz>
			String jmxUrlProperty = urlProps.get(i);
			retVal[i] = ApplicationProperties.getProperty(jmxUrlProperty);
		}
		return retVal;
	}

	/**
	 * Method to return all the MBeans and class names declared as properties in spl.properties.
	 *
	 * @return Map<String, String> - These maps declared MBeans to java class names. Key is the Name of the MBean and value is
	 *         the Class which should be instantiated for the MBean
	 */
	public static Map<String, String> getDeclaredMBeans() {
		// The keys of mBeanMap are the Name of the MBean and value is the Class which should be instantiated for the MBean.
		Map<String, String> mBeanMap = new HashMap<>();
		// Keys that start with "cm.ouaf.jmx." do not match, because this is a startsWith test on
		// "ouaf.jmx.".
		List<String> urlProps = getPropertyKeys(JMX_MBEAN_PREFIX);
		for (int i = 0; i < urlProps.size(); i++) {
			String jmxDeclaredMBean = urlProps.get(i);
			// Splitting on the prefix treats its dots as regex wildcards and keeps only the second
			// piece. For "ouaf.jmx.Foo" the key is "Foo", but if the prefix text appears again in
			// the name, the part after that is lost.
			mBeanMap.put(jmxDeclaredMBean.split(JMX_MBEAN_PREFIX)[1], ApplicationProperties.getProperty(jmxDeclaredMBean));
		}

		return mBeanMap;

	}

	/**
	 * Returns the value unchanged, marking it as validated for the Fortify scan.
	 */
	@FortifyValidate("return")
	public static String fortifyValidate(String strValue) {
		// The value is returned as it is; only the annotation differs.
		return strValue;
	}

}
