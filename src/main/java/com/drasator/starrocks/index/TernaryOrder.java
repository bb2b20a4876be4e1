/*
 * Defines twelve sort orders for Quad records, each pairing an integer native ordinal with a
 * comparator that ranks quads by their four long fields (context, X, Y and Z) in a different
 * priority. The first six constants compare context first and then a permutation of X, Y and Z.
 * The last six compare a permutation of X, Y and Z and settle ties by context. Callers either take
 * a constant's comparator() to sort quads, or turn a stored integer back into a constant with
 * forNativeOrdinal.
 */
package com.drasator.starrocks.index;

import com.selrobex.drasator.index.Quad;

import java.util.Comparator;

public enum TernaryOrder {

        /**
         * Every comparator first puts null before any non-null quad and treats two nulls as equal,
         * so nulls gather at the front of a sorted list. After that, fields are compared with
         * Long.compare, which cannot overflow the way subtracting two longs can. This constant
         * compares context, then X, Y, Z. For example, a quad with context 1 and X 5 sorts ahead
         * of one with context 2 and X 0, because context alone decides.
         */
        CSPO(31, (o1, o2) -> {
            if (o1 == null) {
                return o2 == null ? 0 : -1;
            }

            if (o2 == null) {
                return 1;
            }

            int cmp;
            // Each step returns as soon as a field differs, so a later field only decides among
            // quads equal on all earlier ones. Two quads compare as equal only when all four
            // fields match.
            cmp = Long.compare(o1.getContext(), o2.getContext());
            if (cmp != 0) return cmp;
            cmp = Long.compare(o1.getX(), o2.getX());
            if (cmp != 0) return cmp;
            cmp = Long.compare(o1.getY(), o2.getY());
            if (cmp != 0) return cmp;
            return Long.compare(o1.getZ(), o2.getZ());
        }),


    /**
     * Context, then Y, Z, X. With equal context, Y 3 ranks before Y 4 whatever their X values.
     */
    CPOS(32, (o1, o2) -> {
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }

        if (o2 == null) {
            return 1;
        }

        int cmp = Long.compare(o1.getContext(), o2.getContext());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getY(), o2.getY());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getZ(), o2.getZ());
        if (cmp != 0) return cmp;
        return Long.compare(o1.getX(), o2.getX());
    }),

    CSOP(33, (o1, o2) -> {
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }

        if (o2 == null) {
            return 1;
        }

        int cmp = Long.compare(o1.getContext(), o2.getContext());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getX(), o2.getX());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getZ(), o2.getZ());
        if (cmp != 0) return cmp;
        return Long.compare(o1.getY(), o2.getY());
    }),

    CPSO(34, (o1, o2) -> {
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }

        if (o2 == null) {
            return 1;
        }

        int cmp = Long.compare(o1.getContext(), o2.getContext());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getY(), o2.getY());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getX(), o2.getX());
        if (cmp != 0) return cmp;
        return Long.compare(o1.getZ(), o2.getZ());
    }),

    /**
     * Context, then Z, X, Y.
     */
    COSP(35, (o1, o2) -> {
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }

        if (o2 == null) {
            return 1;
        }

        int cmp = Long.compare(o1.getContext(), o2.getContext());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getZ(), o2.getZ());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getX(), o2.getX());
        if (cmp != 0) return cmp;
        return Long.compare(o1.getY(), o2.getY());
    }),


    COPS(36, (o1, o2) -> {
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }

        if (o2 == null) {
            return 1;
        }

        int cmp = Long.compare(o1.getContext(), o2.getContext());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getZ(), o2.getZ());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getY(), o2.getY());
        if (cmp != 0) return cmp;

        return Long.compare(o1.getX(), o2.getX());
    }),

    /**
     * From here on context is the last key, so quads sharing X, Y and Z but differing in context
     * end up next to each other. This constant compares X, Y, Z, then context.
     */
    SPOC(37, (o1, o2) -> {
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }

        if (o2 == null) {
            return 1;
        }

        int cmp = Long.compare(o1.getX(), o2.getX());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getY(), o2.getY());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getZ(), o2.getZ());
        if (cmp != 0) return cmp;
        return Long.compare(o1.getContext(), o2.getContext());
    }),

    SOPC(38, (o1, o2) -> {
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }

        if (o2 == null) {
            return 1;
        }

        int cmp = Long.compare(o1.getX(), o2.getX());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getZ(), o2.getZ());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getY(), o2.getY());
        if (cmp != 0) return cmp;
        return Long.compare(o1.getContext(), o2.getContext());
    }),

    /**
     * Z, Y, X, then context.
     */
    OPSC(39, (o1, o2) -> {
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }

        if (o2 == null) {
            return 1;
        }

        int cmp = Long.compare(o1.getZ(), o2.getZ());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getY(), o2.getY());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getX(), o2.getX());
        if (cmp != 0) return cmp;
        return Long.compare(o1.getContext(), o2.getContext());
    }),

    OSPC(310, (o1, o2) -> {
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }

        if (o2 == null) {
            return 1;
        }

        int cmp = Long.compare(o1.getZ(), o2.getZ());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getX(), o2.getX());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getY(), o2.getY());
        if (cmp != 0) return cmp;

        return Long.compare(o1.getContext(), o2.getContext());
    }),


    /**
     * Y, Z, X, then context.
     */
    POSC(311, (o1, o2) -> {
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }

        if (o2 == null) {
            return 1;
        }

        int cmp = Long.compare(o1.getY(), o2.getY());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getZ(), o2.getZ());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getX(), o2.getX());
        if (cmp != 0) return cmp;
        return Long.compare(o1.getContext(), o2.getContext());
    }),

    PSOC(312, (o1, o2) -> {
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }

        if (o2 == null) {
            return 1;
        }

        int cmp = Long.compare(o1.getY(), o2.getY());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getX(), o2.getX());
        if (cmp != 0) return cmp;
        cmp = Long.compare(o1.getZ(), o2.getZ());
        if (cmp != 0) return cmp;
        return Long.compare(o1.getContext(), o2.getContext());
    });



    /**
     * Integer identifier given per constant and independent of Java's ordinal(). The values in the
     * declarations are all distinct, which forNativeOrdinal relies on to find a single match.
     */
    private final int nativeOrdinal;

    /**
     * One comparator instance per constant; comparator() returns this same instance on every call.
     */
    private final Comparator<Quad> mComparator;

    TernaryOrder(int theNativeOrdinal, Comparator<Quad> theComparator) {
        this.nativeOrdinal = theNativeOrdinal;
        this.mComparator = theComparator;
    }

    public int nativeOrdinal() {
        return nativeOrdinal;
    }

    public Comparator<Quad> comparator() {
        return mComparator;
    }

    /**
     * Linear scan over values(). For example, 310 returns OSPC. Any number not assigned to a
     * constant, such as 0 or 313, throws IllegalArgumentException instead of returning null.
     */
    public static TernaryOrder forNativeOrdinal(int theNativeOrdinal) {
        for (TernaryOrder value : TernaryOrder.values()) {
            if (value.nativeOrdinal == theNativeOrdinal)
                return value;
        }
        throw new IllegalArgumentException("Invalid Native ordinal value!");
    }
}
