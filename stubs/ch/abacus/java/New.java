// Stand-in for ch.abacus.java.New of the maker's general library (served by no registry):
// short factories for collections.
package ch.abacus.java;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class New {
    private New() {
    }

    public static <T> ArrayList<T> arrayList() {
        return new ArrayList<>();
    }

    public static <T> List<T> list() {
        return new ArrayList<>();
    }

    public static <K, V> HashMap<K, V> hashMap() {
        return new HashMap<>();
    }

    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        return Arrays.asList(values);
    }
}
