package com.norritec.shared.common;

import com.norritec.shared.environ.ApplicationProperties;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides the ability to replace Strings that start with @ and end with @.
 * Configurations can use uriVariables for bootstraping the service.
 * 
 * Replacement strings can be used anywhere as long as they are at the start of a value.
 * Ex:
 *   @user@/users/config => http://host.example:1234/users/config 
 */

@ThreadSafe
public final class URISubstitutionVariableHelper {
	private static final Logger logger = LoggerFactory.getLogger(URISubstitutionVariableHelper.class);
	
	//singleton
	private static URISubstitutionVariableHelper INSTANCE = new URISubstitutionVariableHelper();
	
	private final Map<String, VariableInfo> cachedVariables = new ConcurrentHashMap<>();
	/**
	 * Shared mutable flag written during substitution and variable loading; it is read without a
	 * lock here and relies on the caller holding the URIHelper lock.
	 */
	private boolean allURIChildComponentsAreValid=true;  // By default, set to true
	
	
	/**
	 * This method flushes cachedVariables from the JVM to reload them from the URI Substitution Variables file on the next invocation.
	 */
	public static void  flushCachedVariables() {
		INSTANCE.flush() ;		
	}
	
	/**
	* Flush the cachedVariables from the JVM to reload them from the URI Substitution Variables file on the next invocation.
	*/
	private void flush( ) {
		synchronized(this) {
					logger.info("flushCachedVariables()");

		cachedVariables.clear();
		}
	}
	
	/**
	 * This method will substitute variable(s) in the URI if any. 
	 *
     * @param input 	A configuration variable.<br>
	 * 					The value can be 
	 * 					(a) a resource e.g. configuration/index or 
	 * 					(b) a reference to e.g. system-configurations/index  and should begin with
	 * 					@ and ends with @. <br>
	 * <br>
	 * 					The input can begin with @ symbol followed with a valid substitution variable that should end
	 * 					with @ followed with the substituted value. The substituted variables are defined in a XML file.
	 * 
	 * @return the value after the optional variable has been substituted
	 * @throws URIHelperException
	 */
	public static Map<String,Boolean> substituteVariableIfAny(String input) throws URIHelper.URIHelperException {
		return INSTANCE.privateSubstituteVariableIfAny(input);
	}

	/**
	 * This method will substitute variable(s) in the URI if any. A URIHelperException is thrown when
	 * the substitution variable fails the validation as defined in the XML file 
	 *
     * @param input 	A configuration variable.<br>
	 * 					The value can be 
	 * 					(a) a resource e.g. configuration/index or 
	 * 					(b) a reference to e.g. system-configurations/index  and should begin with
	 * 					@ and ends with @. <br>
	 * <br>
	 * 					The input can begin with @ symbol followed with a valid substitution variable that should end
	 * 					with @ followed with the substituted value. The substituted variables are defined in a XML file.
	 * and the substituted value <br>
	 * 
	 * @return the value after the optional variable has been substituted
	 * @throws URIHelperException
	 */
	private  Map<String,Boolean> privateSubstituteVariableIfAny(String input) throws URIHelper.URIHelperException{
		Map<String,Boolean> substitutedValueInfo= new ConcurrentHashMap<>();
		// Inputs with no '@', or a JDBC URL whose '@' belongs to the URL itself, pass through
		// unchanged with the flag false, which forces white-list validation.
		if(!input.contains("@") || input.startsWith(URIHelper.JDBC_PREFIX)){
			substitutedValueInfo.put(input,false);
			return substitutedValueInfo;}

		if(!input.startsWith("@")){
			throw new  URIHelper.URIHelperException("Substitution variable is only allowed at the begining of the string "+ input);
		}
		
		String substitutedValue=null;
		// Template for matching url like @variable@optional-tail i.e. @SOA@/Reference
		Pattern p=Pattern.compile("(\\@(.*?)\\@)(.*)");
		Matcher m=p.matcher(input);
		if(m.find()){
			// Variables are loaded lazily on first use; after a flush the file is read again, and
			// an unknown variable with a non-empty cache never triggers a reload.
			if(cachedVariables.isEmpty()){
				getSubstitutionVariables();
			}
			String variable=m.group(2);
			VariableInfo variableInfo = cachedVariables.get(variable);
			if(variableInfo!=null){
				String value = variableInfo.getValue();
			    // This flag may be overwritten by replaceVariableInTheValue when the value
			    // references another variable.
			    allURIChildComponentsAreValid = variableInfo.isUriValueValid();
				substitutedValue =replaceVariableInTheValue(value,variable);
				String tail=m.group(3); // may include optional trailing string after @ like component/typePage
				if(tail!=null){
					if(tail.contains("@")){throw new URIHelper.URIHelperException("Invalid input "+input);}
					substitutedValue=substitutedValue.concat(tail);
				}
				logger.debug("Replaced variables. Input string "+ input +" . Output string "+substitutedValue);	
			} else {
				throw new URIHelper.URIHelperException("Substitution variable is not found for "+input);
			}
		} else {
			// Reached only for inputs starting with '@' that have no closing '@', so the condition
			// is always true here.
			if(input.contains("@")){throw new URIHelper.URIHelperException("Substitution variable should be enclosed in \"@\" chars "+ input);}
			 substitutedValueInfo.put(input,false);
			return substitutedValueInfo;	
		}
		substitutedValueInfo.put(substitutedValue,allURIChildComponentsAreValid);
		return substitutedValueInfo;
	}
	
	/**
	 * A variable defined in the URI Substitution Variables file can reference one other variable at the start of its value.
	 * Only one such reference is resolved; the variable can not reference itself.  
	 */
	private String replaceVariableInTheValue(String value,String variable) throws URIHelper.URIHelperException{
		// Only one level is resolved: a referenced variable whose own value begins with another
		// variable is returned unexpanded, because the tail check does not look at the referenced
		// value.
		Pattern p=Pattern.compile("^(\\@(.*?)\\@)(.*)");
		Matcher m=p.matcher(value);
		if( m.find() ){
			String variableInValue=m.group(2);
			// The comparison ignores case, yet the lookup below is case-sensitive, so "@a@" inside
			// variable "A" is rejected as self-reference.
			if(variableInValue.equalsIgnoreCase(variable)){	
				throw new URIHelper.URIHelperException("Same variable can not be referenced more than once "+value);
			}
			VariableInfo newVariableInfo = cachedVariables.get(variableInValue);
			if(newVariableInfo ==null){
				throw new URIHelper.URIHelperException("The substituted value "+value+" references undefined variable "+variableInValue);
			}
			String newValue=newVariableInfo.getValue();
			allURIChildComponentsAreValid=newVariableInfo.isUriValueValid(); // the referenced variable's flag applies to the final value

			if(newValue==null){
				throw new URIHelper.URIHelperException("Invalid variable in value "+ value);
			}	else {
				String tail=m.group(3);
				if(tail!=null ){
					if(tail.contains("@")){
					throw new URIHelper.URIHelperException("Only one variable is allowed "+value );
					}
					return newValue.concat(tail);
				}
			}
			return newValue;
		} else {
			return value;
		}
	}
	
	private void getSubstitutionVariables() throws URIHelper.URIHelperException{
		
		String fileName=ApplicationProperties.getNullableProperty(ApplicationProperties.OUAF_URI_SUBST_VARS_FILE);
		if(StringUtilities.isBlankOrNull(fileName)){
			throw new URIHelper.URIHelperException("The URI Substitution Variables file is not defined in the application properties.");
		}
		File file=new File(fileName);
		if(!file.exists()){
			throw new URIHelper.URIHelperException("The URI Substitution Variables file does not exist "+fileName);
		}
		
		Document doc=createDocument(file);
		NodeList locations = doc.getElementsByTagName("uriVariable");
		int size = locations.getLength();
		for (int i=0; i<size; i++) {
		    Node n = locations.item(i);
		    if (n.getNodeType() == Node.ELEMENT_NODE) {
		    	// Reset for each element so a missing or blank attribute defaults to true and
		    	// never inherits the previous element's value.
		    	allURIChildComponentsAreValid=true; //By default, set to true
		        Element element = (Element) n;
		        // An element lacking a name or value child fails here with a NullPointerException,
		        // which is not wrapped in URIHelperException.
		        String key = element.getElementsByTagName("name").item(0).getTextContent();
		        String value = element.getElementsByTagName("value").item(0).getTextContent();
				Node attribute = n.getAttributes().getNamedItem("allURIChildComponentsAreValid");
				if(attribute!=null&& StringUtilities.notEmptyOrBlank(attribute.getTextContent())){
				   // Any text other than "true", ignoring case, parses as false.
				   allURIChildComponentsAreValid=Boolean.parseBoolean(attribute.getTextContent());
				}
				VariableInfo variableInfo = new VariableInfo(value,allURIChildComponentsAreValid);
		        // A later element with the same name replaces an earlier one.
		        cachedVariables.put(key, variableInfo);
		    }
		}	
	}
	
	private Document createDocument(File file) throws URIHelper.URIHelperException{
		 try {	
	    	DocumentBuilderFactory dbf = XMLParserHelper.getDocumentBuilderFactory();
	    	DocumentBuilder parser = dbf.newDocumentBuilder();
	    	// The resolver is set before parsing so external entities in the variables file are
	    	// not fetched.
	    	XMLParserHelper.setNoOpEntityResolver(parser);
	    	return parser.parse(file);
		 }  catch (Exception e) {
		    	// Any parser or I/O failure, including a null message, is reported as
		    	// URIHelperException.
		    	throw new URIHelper.URIHelperException(e.getLocalizedMessage());
		 }
	}

	/**
	 * Stores the URI variable and whether the child components are valid 
	 */
	@Immutable
	public static final class VariableInfo {
		
		private final String value;
		private final boolean isUriValueValid;
		
		public VariableInfo(String value, boolean isURIValueValid) {
			this.value = value;
			this.isUriValueValid = isURIValueValid;
		}

		public String getValue() {
			return value;
		}

		public boolean isUriValueValid() {
			return isUriValueValid;
		}
	}
}
