// Stand-in for ch.abacus.java.ObjectUtil of the maker's general library (served by no registry).
package ch.abacus.java;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    /** True for null or an array without elements. */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
