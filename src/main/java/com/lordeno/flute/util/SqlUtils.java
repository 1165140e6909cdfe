/*
 * Quotes a string as an SQL literal, replacing each apostrophe with &#39; null stays null. For
 * example, it's becomes 'it&#39s'.
 */
package com.lordeno.flute.util;

public class SqlUtils {

    public static String escapeString(String source) {

        String escaped = null;
        if (source == null) {
            escaped = null;
        } else {
            StringBuffer sb = new StringBuffer();
            escaped = source.replaceAll("'", "&#39");
            escaped = sb.append("'").append(escaped).append("'").toString();
        }
        return escaped;
    }
}
