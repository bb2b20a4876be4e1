/*
 * Enumerates twelve orderings of pair elements. Each constant maps a Quad to a BinaryCount with
 * count 1 by picking two of its x, y and z values plus its context, and carries a native ordinal,
 * a reversed flag and a context-first flag. forNativeOrdinal maps a native ordinal back to its
 * constant, and comparator picks one of the four BinaryComparator orders for a constant;
 * DirectBinaryReader uses that comparator to compare elements.
 */
package com.drasator.starrocks.index;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.Quad;
import com.google.common.primitives.Longs;

import java.util.Comparator;
import java.util.function.Function;

/**
 * Different ways to order binary (pair) elements in the indexes
 */
public enum BinaryOrder {

	CSP(21, false, true, theQuad -> BinaryCounts.create(theQuad.getX(), theQuad.getY(), 1, theQuad.getContext())),
    CPS(22, true, true,  theQuad -> BinaryCounts.create(theQuad.getY(), theQuad.getX(), 1, theQuad.getContext())),
    CPO(23, false, true, theQuad -> BinaryCounts.create(theQuad.getY(), theQuad.getZ(), 1, theQuad.getContext())),
    COP(24, true, true,  theQuad -> BinaryCounts.create(theQuad.getZ(), theQuad.getY(), 1, theQuad.getContext())),
    COS(25, true, true,  theQuad -> BinaryCounts.create(theQuad.getZ(), theQuad.getX(), 1, theQuad.getContext())),
    CSO(26, false, true, theQuad -> BinaryCounts.create(theQuad.getX(), theQuad.getZ(), 1, theQuad.getContext())),
    SPC(27, false, false, theQuad -> BinaryCounts.create(theQuad.getX(), theQuad.getY(), 1, theQuad.getContext())),
    PSC(28, true, false,  theQuad -> BinaryCounts.create(theQuad.getY(), theQuad.getX(), 1, theQuad.getContext())),
    POC(29, false, false, theQuad -> BinaryCounts.create(theQuad.getY(), theQuad.getZ(), 1, theQuad.getContext())),
    OPC(210, true, false,  theQuad -> BinaryCounts.create(theQuad.getZ(), theQuad.getY(), 1, theQuad.getContext())),
    OSC(211, true, false, theQuad -> BinaryCounts.create(theQuad.getZ(), theQuad.getX(), 1, theQuad.getContext())),
    SOC(212, false, false, theQuad -> BinaryCounts.create(theQuad.getX(), theQuad.getZ(), 1, theQuad.getContext()));

    /**
     * Builds a pair from a Quad; for example CPO turns a quad with y=7, z=9, context=3 into the
     * pair x=7, y=9, context=3, count 1.
     */
    private final Function<Quad, BinaryCount> selector;
    private final boolean reversed;
    private final boolean mContextFirst;
    private final int nativeOrdinal;

    BinaryOrder(final int theNativeOrdinal, final boolean reversed, final boolean theContextFirst, final Function<Quad, BinaryCount> theSelector) {
        selector = theSelector;
        this.reversed = reversed;
        mContextFirst = theContextFirst;
        nativeOrdinal = theNativeOrdinal;
    }

    public int nativeOrdinal() {
        return nativeOrdinal;
    }


    /**
     * Linear search over all constants; an ordinal matching none of them, such as 20, throws
     * IllegalArgumentException.
     */
    public static BinaryOrder forNativeOrdinal(int theNativeOrdinal) {
        for (BinaryOrder order : BinaryOrder.values()) {
            if (order.nativeOrdinal == theNativeOrdinal) {
                return order;
            }
        }

        throw new IllegalArgumentException("Invalid Native ordinal value!");
    }

    public Function<Quad, BinaryCount> selector() {
        return selector;
    }

    public enum BinaryComparator implements Comparator<BinaryCount> {
        /**
         * Orders by context, then x, then y: (x=5, y=1, context=2) sorts after (x=3, y=9,
         * context=2) because the contexts tie and 5 > 3.
         */
        CPAIR {
            @Override
            public int compare(BinaryCount o1, BinaryCount o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getX(), o2.getX());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getY(), o2.getY());
                    }
                }

                return comp;
            }

            @Override
            public String toString() {
                return "CPAIR";
            }
        },

        /**
         * Same as CPAIR but with y checked before x, so for the same two pairs (x=5, y=1) now
         * comes first because 1 < 9.
         */
        CPAIR_REVERT {
            @Override
            public int compare(BinaryCount o1, BinaryCount o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());

                if (comp == 0) {
                    comp = Longs.compare(o1.getY(), o2.getY());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getX(), o2.getX());
                    }
                }

                return comp;
            }

            @Override
            public String toString() {
                return "CPAIR_REVERT";
            }
        },
        /**
         * Context is compared last, so pairs are grouped by x and then y across all contexts.
         */
        PAIR {
            @Override
            public int compare(BinaryCount o1, BinaryCount o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());

                if (comp == 0) {
                    comp = Longs.compare(o1.getY(), o2.getY());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getContext(), o2.getContext());
                    }
                }

                return comp;
            }

            @Override
            public String toString() {
                return "PAIR";
            }
        },
        /**
         * Compares y before x, with context last as in PAIR.
         */
        PAIR_REVERT {
            @Override
            public int compare(BinaryCount o1, BinaryCount o2) {
                int comp = Longs.compare(o1.getY(), o2.getY());

                if (comp == 0) {
                    comp = Longs.compare(o1.getX(), o2.getX());

                    if (comp == 0) {
                        comp = Longs.compare(o1.getContext(), o2.getContext());
                    }
                }

                return comp;
            }

            @Override
            public String toString() {
                return "PAIR_REVERT";
            }
        };

        public static final Comparator<BinaryCount> DEFAULT = CPAIR;

        /**
         * The comparator follows isContextFirst and isReversed, the other way round for the pairs
         * of S and O: for example CPS is context-first and reversed, so it gets CPAIR_REVERT.
         */
        public static Comparator<BinaryCount> get(BinaryOrder theOrder) {
            // All twelve constants have a case, so the default branch is not reached by any of
            // them; a null order throws NullPointerException at the switch itself.
            switch (theOrder) {
                case CSP:
                case CPO:
                case COS:
                    return CPAIR;
                case SPC:
                case POC:
                case OSC:
                    return PAIR;
                case CPS:
                case COP:
                case CSO:
                    return CPAIR_REVERT;
                case PSC:
                case OPC:
                case SOC:
                    return PAIR_REVERT;
                default:
                    throw new IllegalArgumentException("Not a valid index order: " + theOrder);
            }
        }
    }

    /**
     * Runs the switch on each call; DirectBinaryReader calls this once per comparison.
     */
    public Comparator<BinaryCount> comparator() {
        return BinaryComparator.get(this);
    }

    /**
     * Swaps x and y while keeping count and context; the result does not depend on which constant
     * it is called on.
     */
    public BinaryCount reverse(BinaryCount bc) {
        return BinaryCounts.create(bc.getY(), bc.getX(), bc.getCount(), bc.getContext());
    }

    /**
     * Recorded per constant but not read by comparator(), which relies on its own switch.
     */
    public boolean isReversed() {
        return reversed;
    }

    public boolean isContextFirst() {
        return mContextFirst;
    }
}
