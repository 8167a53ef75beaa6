// Stand-in for ch.abacus.java.Pair of the maker's general library (served by no registry):
// two values held together.
package ch.abacus.java;

public final class Pair<A, B> {
    private final A mA;
    private final B mB;

    public Pair(A a, B b) {
        mA = a;
        mB = b;
    }

    public A getA() {
        return mA;
    }

    public B getB() {
        return mB;
    }
}
