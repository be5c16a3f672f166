/*
 * Two-value holder with value-based equality and hash, so pairs can serve as map keys or set
 * members; either element may be null.
 */
package ru.pelraro.mrgservice.utils;

public class MRGSPair<A, B> {
    public final A first;
    public final B second;

    public MRGSPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null, and type arguments are erased, so only the two elements are
        // compared.
        if (!(o instanceof MRGSPair)) {
            return false;
        }
        MRGSPair<?, ?> other = (MRGSPair<?, ?>) o;
        return java.util.Objects.equals(first, other.first) && java.util.Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
