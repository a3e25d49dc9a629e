package com.elranix.dbp.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values out of the command lines that docks report back.
 */
public class ExtractUtils {

    private static final Pattern URL = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s'\"]+");

    /**
     * Returns the first URL of the command, e.g. the package URL of an install command, or null
     * when the command holds none.
     */
    public static String extractURL(String command) {
        if (command == null) {
            return null;
        }
        Matcher matcher = URL.matcher(command);
        return matcher.find() ? matcher.group() : null;
    }
}
