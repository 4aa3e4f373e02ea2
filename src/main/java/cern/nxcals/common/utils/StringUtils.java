package cern.nxcals.common.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Makes a value match only itself in a LIKE pattern: '\', '%' and '_' each get a '\' before them.
     */
    public static String escapeWildcards(String value) {
        return value.replaceAll("([\\\\%_])", "\\\\$1");
    }
}
