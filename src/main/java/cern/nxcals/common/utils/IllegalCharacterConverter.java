/*
 * One stateless shared instance does the two conversions, while the static checks tell whether a
 * name is already legal or already encoded. An encoded name decodes back to the original name.
 */
package cern.nxcals.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts field names that Avro rejects to legal names and back. An encoded name is the prefix followed by
 * the name, each character other than a letter or digit written as '_' and its four hex digits.
 */
public final class IllegalCharacterConverter {
    private static final IllegalCharacterConverter INSTANCE = new IllegalCharacterConverter();
    private static final String PREFIX = "__nxc_enc__";
    /**
     * A legal name starts with a letter or '_' and continues with letters, digits or '_'.
     */
    private static final Pattern LEGAL_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern ENCODED_NAME = Pattern.compile(Pattern.quote(PREFIX) + "([A-Za-z0-9]|_[0-9A-F]{4})*");
    private static final Pattern ENCODED_CHARACTER = Pattern.compile("_([0-9A-F]{4})");

    private IllegalCharacterConverter() {
    }

    public static IllegalCharacterConverter get() {
        return INSTANCE;
    }

    public static boolean isLegal(String name) {
        return LEGAL_NAME.matcher(name).matches();
    }

    public static boolean isEncoded(String name) {
        return ENCODED_NAME.matcher(name).matches();
    }

    public String convertToLegal(String name) {
        StringBuilder legal = new StringBuilder(PREFIX);
        for (char character : name.toCharArray()) {
            // The < 128 test keeps only ASCII, since isLetterOrDigit also accepts non-ASCII
            // letters. Example: "a.b" becomes "__nxc_enc__a_002Eb".
            if (character < 128 && Character.isLetterOrDigit(character)) {
                legal.append(character);
            } else {
                // '_' is encoded too, so any '_' in the output starts an escape. Upper-case hex
                // matches ENCODED_CHARACTER, and a Java char never needs more than four digits.
                legal.append(String.format("_%04X", (int) character));
            }
        }
        return legal.toString();
    }

    public String convertFromLegal(String name) {
        // Expects an encoded name: the prefix is cut off by its length, not matched.
        Matcher matcher = ENCODED_CHARACTER.matcher(name.substring(PREFIX.length()));
        StringBuilder plain = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement keeps a decoded '$' or '\' from being read as a group reference;
            // e.g. "_002E" turns back into '.'.
            matcher.appendReplacement(plain,
                    Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
        }
        return matcher.appendTail(plain).toString();
    }
}
