package com.lordeno.flute.util;

public class SqlUtils {

    public static String escapeString(String source) {

        String $source = null;
        if (source == null) {
            $source = null;
        } else {
            StringBuffer sb = new StringBuffer();
            $source = source.replaceAll("'", "&#39");
            $source = sb.append("'").append($source).append("'").toString();
        }
        return $source;
    }
}
