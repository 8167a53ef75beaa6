// Stand-in for ch.abacus.java.ArrayUtil of the maker's general library (served by no registry).
package ch.abacus.java;

public final class ArrayUtil {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private ArrayUtil() {
    }

    /** A new array with the elements of first, then those of second; a null array counts as empty. */
    public static String[] append(String[] first, String[] second) {
        String[] a = first == null ? EMPTY_STRING_ARRAY : first;
        String[] b = second == null ? EMPTY_STRING_ARRAY : second;
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
