package com.ibm.zalnenex.olap.api;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class OCMessages {
    // translation file variables
    private static ResourceBundle messageText = null;
    private static ResourceBundle mappingText = null;    
    
    // the main translation file variable
    private static ResourceBundle apiMessageText = null;
    
    private static String apiPath = "com/ibm/db2/olap/api/";
    private static String apiPathWithDot = "com.ibm.db2.olap.api.";    

public OCMessages() {
	super();
}
/**
 * Returns the message text for the given message ID.
 */
public static String getMessage(String messageID) {
    String message = getMessageAndCheck(messageID);
    if(message == null) {
        // getMessageAndCheck returns the ID itself when the bundle lacks it, so this text appears
        // only for a null ID, reading "[OCnull]".
        message = "Unable to locate message text for ["+"OC" + messageID + "]";
    }
    return message;
}
/**
 * Returns the message text for the given message ID with the arguments filled in.
 */
public static String getMessage(String messageID, Object[] args) {
    String message = getMessage(messageID);
    if(message == null) return null;

    message = insertTokens(message, args);
    return message;
}
/**
 * Returns a string from the mdapi resource bundle for the given message ID, with the arguments filled in.
 */
public static String getApiMessage(String messageID, Object[] args) {
    String message = getApiMessageandCheck(messageID);
    if(message == null) {
        message = "Unable to locate message text for ["+ messageID + "]";
        return message;
    }

    message = insertTokens(message, args);
    return message;
}
/**
 * Returns a string from the mdapi resource bundle for the given message ID.
 */
public static String getApiMessage(String messageID) {

    String message = getApiMessageandCheck(messageID);
    if(message == null) {
        message = "Unable to locate message text for ["+ messageID + "]";
    }
    return message;
}
/**
 * Returns the display text of a type from the mdapi resource bundle, or null if it has none.
 */
public static String getTypeText(String id) {

    try { return loadResource(apiPathWithDot+"mdapi").getString(id); }
    catch(MissingResourceException MRE) { return null; }
}
/**
 * Returns the message text for the given message ID from the mdapi resource bundle,
 * the ID itself if the bundle has none, or null for a null ID.
 */
private static String getMessageAndCheck(String messageID) {

    if(messageID == null){
        return null;
    }
    else {
            try { return loadResource(apiPathWithDot+"mdapi").getString(messageID); }
            catch(MissingResourceException MRE) { return messageID; }
    }
}
/**
 * Returns a string from the mdapi resource bundle for the given message ID,
 * prefixed with the ID, or null if it cannot be found.
 */
private static String getApiMessageandCheck(String messageID) {

    if(messageID == null){
        return null;
    }
    else {
        if(apiMessageText == null) {
            // The bundle is loaded once and kept in apiMessageText.
            apiMessageText = loadResource(apiPathWithDot+"mdapi");
        }
        if(apiMessageText == null) {
            return null;
        }
    }
    try {
        String translatedString = apiMessageText.getString(messageID);
        
        if(translatedString == null) return null;
        
        if(translatedString.indexOf("''") >= 0) {
            translatedString = OCObject.replaceString(translatedString, "''", "'");
        }
        
        // Doubled single quotes become single, and the ID is prepended: ID 123 gives "[OC123]  "
        // followed by the text.
        return "[OC"+messageID+"]  " + translatedString;
    }
    catch(MissingResourceException MRE) {
        return null;
    }
}
/**
 * Escapes single quotes in the message and fills in the arguments with MessageFormat.
 */
private static String insertTokens(String message, Object[] args) {
    if(args == null || args.length == 0) return message;

    StringBuffer sb = new StringBuffer();
    for(int z = 0;z<message.length();z++) {
        char c = message.charAt(z);
        if(c == '\'') {
            // Every single quote is doubled so MessageFormat keeps it as text. For example,
            // "can''t {0}" in the bundle becomes "can't {0}", then "can''t {0}", and formats to
            // "can't X". With no arguments the text is returned unformatted.
            sb.append("''");
        }
        else {
            sb.append(c);
        }
    }

    message = sb.toString();

    message = MessageFormat.format(message, args);
    return message;
}
public static synchronized ResourceBundle loadResource(String name) 
{
    // Load the bundle with en_US as the default locale, then restore the previous default
    ResourceBundle rb = null;
    
    Locale en = new Locale("en", "US");

    Locale createWith = Locale.getDefault();
    // The default locale is set to en_US while loading, so lookup never falls back to the previous
    // default's bundle. The finally block restores it even when loading throws, and synchronized
    // keeps calls from interleaving this save and restore.
    Locale.setDefault(new Locale("en", "US"));
    try {
        rb = ResourceBundle.getBundle(name, en);
    }
    finally {
        Locale.setDefault(createWith);
    }

    return rb;
    
}
}
