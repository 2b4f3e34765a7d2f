package com.norritec.shared.common;

import com.norritec.shared.environ.ApplicationProperties;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * This class provides Uniform Resource Identifiers (URIs) help and utilities
 * such as validating the proper URI is provided.
 *
 */
@ThreadSafe
public class URIHelper {
	private static final Logger logger = LoggerFactory.getLogger(URIHelper.class);
	
	/**
	 * Schemes that java.net.URI accepts but java.net.URL has no handler for;
	 * attemptConvertingToURI skips the toURL() call for them so they are not pushed onto the
	 * file-path fallback.
	 */
	public static String[] NON_URL_SUPPORTED_SCHEMES = new String[]{"t3","jdbc","t3s","ldap","ldaps"}; 
    /**
     * An input starting with this prefix contains '@' but is never treated as a substitution
     * variable.
     */
    public static String JDBC_PREFIX="jdbc:oracle:thin:@";
	
	//singleton
	private static URIHelper INSTANCE = new URIHelper();

	private final Map<String, URICachedEntry>  uriCachedEntries = new ConcurrentHashMap<>();

    private static int DEFAULT_TTL_SECS = 600; // default cache time to live in seconds

    // Time-to-Live (TTL) in milliseconds  .getNumericPropertyValue() returns Value of property read as a number
    private static int TTL_MILLIS = 		( 1000 ) * ApplicationProperties.getNumericPropertyValue(ApplicationProperties.URI_CACHE_TTL_SECS,
    																  "URI Cache Time To Live",
    																  DEFAULT_TTL_SECS ) ; 
	
    
    /**
    * Flush the cache of validated URI entries in this JVM.
	*/
	public static void  flushUriCachedEntries() {
		INSTANCE.flush() ;		
	}
	
    
	/**
	* Flush the cache of validated URI entries in this JVM.
	*/
	private void flush( ) {
        // The lock is shared with privateGetExpandedAndValidatedValue, so a flush never
        // interleaves with a lookup-validate-store sequence.
        synchronized(this) {
            logger.info("Valid URI entries cache flushed  ");
		    uriCachedEntries.clear();
        }
	}
	
	/**
	 * This method flushes the URIHelper caches (validated URI entries, URLValidator.WhiteList and
	 * URISubstitutionVariableHelper.cachedVariables)
	 * in the JVM.
	 */
	public static void  flushUriHelperCaches() {
		INSTANCE.flushAll() ;		
	}

	/**
	*The flushAll() method flushes the validated URI entries, the WhiteList of allowed URLs cache and
	*URI Substitution Variables cache in this JVM.
	*/
	private void flushAll( ) {
        synchronized(this) {
	       logger.info("Valid URI entries cache flushed  ");
		   uriCachedEntries.clear();
		   // Each downstream flush is guarded separately so a failure in one still lets the other
		   // run and never escapes to the caller.
		   try {
			  URLValidator.flushWhiteList();
			  logger.info("WhiteList of allowed URLs cache flushed");
		   } catch(Throwable e){
			  logger.error("Error flushing WhiteList of allowed URLs cache", e);
		   }
		   try{
			  URISubstitutionVariableHelper.flushCachedVariables();
			  logger.info("URI Substitution Variables cache flushed");
		   }
		   catch(Throwable e){
			  logger.error("Error flushing URI Substitution Variables cache", e);
		   }
       }
	}
	
	/**
	 * 
	 * This method both validates the URI and URI-safety. A URIHelperException is thrown when a value
	 * fails either or any of:  .../. sequences, conversion to URI, White List validation.
	 * 
	 * @param input 	the value to be expanded & Validated.
	 * 					The value can be 
	 * 					(a) a resource e.g. configuration/index or 
	 * 					(b) a reference to e.g. system-configurations/index  and should begin with
	 * 					@ and ends with @. 
	 * 					(c) a file-storage path
	 * 
	 * The input can begin with @ symbol followed with a valid substitution variable that should end with @ followed
	 * with the substituted value. The substituted variables are defined in a XML file. The only exception to the
	 * above rule is jdbc:oracle:thin:@ string;
	 * 
	 *
	 * 2 representations of how files are stored. In Windows, to signify a directory inside the directory where Cloud is 
	 * running use the forward slash instead of the backward (escaped) slash as follows:
	 * 
	 * Absolute path: 		C:\\weblogic\\domains\\base_domain\\autodataconversion/path/Dataset (change the "/" to a "\")
     * Relative path: 		./autodataconversion/path/Dataset 
     * Windows File path: 	@C:\\weblogic\\...@autodataconversion/dis/logging/dis.logging.0.properties (change the "/" to a "\")
     * Linux file path: 	@DIR_USER@etc/dis.logging/dis.logging.0.properties
	 * SOA Url:     		@SOA@/Reference
	 * 
	 * @throws URIHelperException if fails validation
	 * 
	 */
	public static void expandAndValidate(String input) throws URIHelperException {
		INSTANCE.privateExpandAndValidate(input);
	}
	private void privateExpandAndValidate(String input) throws URIHelperException {
		privateGetExpandedAndValidatedValue(input);
	}
	
	/**
	 * 
	 * This method both validates the URI and URI-safety. A URIHelperException is thrown when a value
	 * fails either or any of:  .../. sequences, conversion to URI, White List validation.
	 * 
	 * @param input 	the value to be expanded & Validated.
	 * 					The value can be 
	 * 					(a) a resource e.g. configuration/index or 
	 * 					(b) a reference to e.g. system-configurations/index  and should begin with
	 * 					@ and ends with @. 
	 * 					(c) a file-storage path
	 * 
	 * The input can begin with @ symbol followed with a valid substitution variable that should end with @ followed
	 * with the substituted value. The substituted variables are defined in a XML file. The only exception to the
	 * above rule is jdbc:oracle:thin:@ string;
	 * 
	 *
	 * 2 representations of how files are stored. In Windows, to signify a directory inside the directory where Cloud is 
	 * running use the forward slash instead of the backward (escaped) slash as follows:
	 * 
	 * Absolute path: 		C:\\weblogic\\domains\\base_domain\\autodataconversion/path/Dataset (change the "/" to a "\")
     * Relative path: 		./autodataconversion/path/Dataset 
     * Windows File path: 	@C:\\weblogic\\...@autodataconversion/dis/logging/dis.logging.0.properties (change the "/" to a "\")
     * Linux file path: 	@DIR_USER@etc/dis.logging/dis.logging.0.properties
	 * SOA Url:     		@SOA@/Reference
	 * 
	 * @throws URIHelperException if fails validation
	 * @return expanded and validated value
	 */
	public static String getExpandedAndValidatedValue(String input) throws URIHelperException {
		return INSTANCE.privateGetExpandedAndValidatedValue(input);
	}
	private String privateGetExpandedAndValidatedValue(String input) throws URIHelperException {
        // The whole lookup, validation and store runs under one lock; this also serialises the
        // non-thread-safe flag field inside URISubstitutionVariableHelper.
        synchronized(this) {
            if(StringUtilities.isBlankOrNull(input)){
                throw new URIHelperException("Can not validate empty string "+input);
            }
            // The cache is keyed by the raw input, not the expanded value, so a hit skips
            // substitution and every check.
            URICachedEntry uriCachedEntry =  getCachedEntry(input);
            if (uriCachedEntry != null ) { // entry was found and no need to re-validate
            return(uriCachedEntry.getValue());
            }

            String value = null; 
            boolean allURIChildComponentsAreValid = true;  // when true, the White List validation is skipped
            // The returned map holds exactly one entry: the expanded value mapped to whether
            // white-list validation can be skipped.
            Map<String,Boolean> substitutedValueInfo = URISubstitutionVariableHelper.substituteVariableIfAny(input);
            if(substitutedValueInfo !=null){
               for(Map.Entry<String,Boolean> entry: substitutedValueInfo.entrySet()){
                   value = entry.getKey();
                   allURIChildComponentsAreValid = entry.getValue();
               }
            }

		// File-storage values bypass URI conversion, the redundant-segment check and the white
		// list, and are never cached.
		if(StringUtilities.notEmptyOrBlank(value) && value.startsWith("file-storage")){
			try {
				FileAdapterSharedValidator.validate( value );
			} catch (MalformedURLException e) {
				throw new URIHelperException(e.getMessage());
			}
			return value;
		}	
		URI uri = attemptConvertingToURI(value);
		if(uri == null) {
			throw new URIHelperException("The value "+ value +"failed conversion to URI");
		}
		checkForRedundantCharacters(uri);
		// When the variable is flagged as having all child components valid, the white list is not
		// consulted; inputs with no variable map to false and are always white-listed.
		if ( allURIChildComponentsAreValid ) {
			setCachedEntry(input, value);	
            return value ;
		}
		if(!URLValidator.isAllowed( uri.toString() ) ) {
			throw new  URIHelperException("The White List validation failed for " + value);  
		}
		setCachedEntry(input, value);	
        return value;
        } 
	}
	/**
     * Returns the cached entry for the input, or null when caching is disabled, nothing is cached
     * or the entry has outlived its TTL (expired entries are removed).
     * @param input 
     */
	private URICachedEntry   getCachedEntry(String input) {
        URICachedEntry   entry = null;  
		// A TTL of zero or less means nothing is ever read from or written to the cache.
		if  ( TTL_MILLIS > 0 ) {
        	entry =   uriCachedEntries.get(input);
   			// An entry expires strictly after timestamp + TTL; with a 600000 ms TTL, an entry
   			// stored at t=0 is still served at t=600000 and removed at t=600001.
   			if (entry != null &&  (System.currentTimeMillis() > (entry.getTimeStamp() + TTL_MILLIS)) ) {
	        	 uriCachedEntries.remove(input);
	        	 entry = null;
        	}
        }
		return( entry ) ;
	}
	
	/**
     * Caches the validated value for the input with the current timestamp when caching is enabled.
     * @param input and the validated value 
     */
	private void setCachedEntry (String input, String value ) {
	    if  ( TTL_MILLIS > 0 ) {
            uriCachedEntries.put(input,  new URICachedEntry( System.currentTimeMillis(), value ) );
        }
	}
	
	/**
	 * A URIHelperException is thrown when a value contains redundant "." or ".." sequences.
	 * URI.normalize() is used to check for above.	 
	 * @param uri - uri to be checked
	 * @throws URIHelperException
	 */
	private void checkForRedundantCharacters(URI uri) throws URIHelperException {
		// normalize() removes "." segments and resolves "x/.." pairs, so "a/./b" or "a/x/../b"
		// differs from its normalized form and is rejected.
		if(uri.compareTo(uri.normalize()) != 0 ){
			throw new URIHelperException("There should be no redundant chars \".\" and \"..\" in the path " +  uri.toString()) ;
		}
	}
	
	private URI attemptConvertingToURI(String value) throws URIHelperException {
		URI uri = null;
		try {	
			uri = new URI( value );
			// For other schemes toURL() runs only to detect values URL cannot represent; a
			// relative URI with no scheme throws IllegalArgumentException there and goes to the
			// file-path conversion.
			if(!Arrays.asList(NON_URL_SUPPORTED_SCHEMES).contains(uri.getScheme())){
				//Though JDBC_SCHEME URI is valid, below toURL computation fails with "unknown protocol: jdbc"
				logger.debug("The given value " + value + " is valid URL " + uri.toURL() + " and its uri is " + uri);
			}
		}
		catch (URISyntaxException | MalformedURLException |IllegalArgumentException e) { // URl check failed, so try to convert the given path to uri. 
			try {
				uri=attemptConvertingFilePathToURI(value);
			} catch( InvalidPathException ex) {
				// The message thrown comes from the original URI failure, not from the path
				// failure.
				throw new URIHelperException(e.getLocalizedMessage());
			}
		}	
		
		return uri;
	}
	
	private URI attemptConvertingFilePathToURI(String value) {
			// Relative paths are resolved against the working directory by toUri(), so the
			// resulting URI is absolute.
			return Paths.get(value).toUri(); //can throw InvalidPathException when the given value is not valid path.
	}
	
	public static class URIHelperException extends Exception{
		URIHelperException(String message, Throwable e){
			super(message, e);
		}
		URIHelperException(String message){
			super(message);
		}		
	}
	
	public class URICachedEntry {
		private long timeStamp;
		private String value = null;
		
		public URICachedEntry (long timeStamp, String value ) {
			this.timeStamp = timeStamp ;
			this.value=value;
		}
		public long getTimeStamp() {
			return( timeStamp );
		}
		public String getValue() {
			return( value );
		}	
	}
}
