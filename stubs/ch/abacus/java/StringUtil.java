// Stand-in for ch.abacus.java.StringUtil of the maker's general library (served by no registry):
// string helpers that accept null.
package ch.abacus.java;

import java.util.Collection;
import java.util.stream.Collectors;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** "" for null, else s. */
    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** False when s or prefix is null. */
    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    /** False when s or suffix is null. */
    public static boolean endsWith(String s, String suffix) {
        return s != null && suffix != null && s.endsWith(suffix);
    }

    /** The elements joined by delimiter; "" for null. */
    public static String concatWithDelimiter(String delimiter, Collection<String> values) {
        return listToString(values, delimiter);
    }

    /** The elements as text joined by delimiter; "" for null. */
    public static String listToString(Collection<?> values, String delimiter) {
        if (values == null) {
            return "";
        }
        return values.stream().map(String::valueOf).collect(Collectors.joining(delimiter));
    }

    /** Every char that is not a letter or digit becomes '_'; null stays null. */
    public static String replaceSpecialChars(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            result.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return result.toString();
    }
}
