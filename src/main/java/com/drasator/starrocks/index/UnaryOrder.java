/*
 * Lists six orders for single-field counts drawn from a Quad. Each constant holds a native
 * ordinal, a flag telling whether context sorts first, and a selector. The selector turns a quad
 * into a UnaryCount holding one field, a count of 1 and the quad's context. CS, CP and CO use the
 * same selectors as SC, PC and OC. The two groups differ only in the comparator that comparator()
 * obtains from the nested UnaryComparator, which ranks context either before or after the field.
 */
package com.drasator.starrocks.index;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.google.common.primitives.Longs;

import java.util.Comparator;
import java.util.function.Function;

public enum UnaryOrder {

    /**
     * These selectors read X, Y or Z in turn and always set the count to 1, so each quad yields a
     * single occurrence of its value.
     */
    CS (11, true, theQuad -> UnaryCounts.create(theQuad.getX(), 1L, theQuad.getContext())) ,
    CP (12, true, theQuad -> UnaryCounts.create(theQuad.getY(), 1L, theQuad.getContext())),
    CO (13, true, theQuad -> UnaryCounts.create(theQuad.getZ(), 1L, theQuad.getContext())),

    /**
     * Same selectors as the three above. Only isContextFirst is false, so these sort by the field
     * first and by context second.
     */
    SC (14, false, theQuad -> UnaryCounts.create(theQuad.getX(), 1L, theQuad.getContext()))   ,
    PC (15, false, theQuad -> UnaryCounts.create(theQuad.getY(), 1L, theQuad.getContext())),
    OC (16, false, theQuad -> UnaryCounts.create(theQuad.getZ(), 1L, theQuad.getContext()));

    private final int nativeOrdinal;

    private final boolean isContextFirst;

    private final Function<Quad, UnaryCount> selector;

    UnaryOrder(final int theNativeOrdinal, boolean theIsContextFirst, Function<Quad, UnaryCount> selector) {
        this.selector = selector;
        this.isContextFirst = theIsContextFirst;
        this.nativeOrdinal = theNativeOrdinal;
    }

    public int nativeOrdinal() {
        return nativeOrdinal;
    }

    /**
     * Scans values() for a matching number; for example, 15 gives PC. Any other value throws
     * IllegalArgumentException.
     */
    public static UnaryOrder forNativeOrdinal(int theNativeOrdinal) {
        for (UnaryOrder value : UnaryOrder.values()) {
            if (value.nativeOrdinal == theNativeOrdinal)
                return value;
        }
        throw new IllegalArgumentException("Invalid Native ordinal value!");
    }


    public Function<Quad, UnaryCount> selector() {
        return selector;
    }

    /**
     * Return the appropriate comparator for the UnaryCount
     *
     * @return a comparator for the count
     */
    public Comparator<UnaryCount> comparator() {
        // UnaryComparator.get maps the context-first constants to CFIRST and the others to FIRST.
        // Both are enum singletons, so repeated calls return the same instance.
        return UnaryComparator.get(this);
    }

    public boolean isContextFirst() {
        return isContextFirst;
    }

    /**
     * A collection of comparators for use with UnaryCount
     */
    public static enum UnaryComparator implements Comparator<UnaryCount> {

        /**
         * Orders by context, then by the stored field. Count is never consulted, so two counts
         * with the same value and context compare as equal whatever their counts.
         */
        CFIRST() {
            @Override
            public int compare(final UnaryCount o1, final UnaryCount o2) {
                int comp = Longs.compare(o1.getContext(), o2.getContext());
                if (comp == 0) {
                    comp = Longs.compare(o1.getX(), o2.getX());
                }
                return comp;

            }

            @Override
            public String toString() {
                return "CFIRST";
            }
        },

        /**
         * Field first, with context only as a tie-breaker. For example, (x 2, context 9) precedes
         * (x 3, context 1).
         */
        FIRST() {
            @Override
            public int compare(final UnaryCount o1, final UnaryCount o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());
                if (comp == 0) {
                    comp = Longs.compare(o1.getContext(), o2.getContext());
                }
                return comp;
            }

            @Override
            public String toString() {
                return "FIRST";
            }
        };

        /**
         * Unlike CFIRST and FIRST, this comparator also checks count, between the field and
         * context. For example, (x 1, count 5, context 0) sorts after (x 1, count 2, context 7).
         */
        public static final Comparator<UnaryCount> DEFAULT = new Comparator<UnaryCount>() {
            @Override
            public int compare(final UnaryCount o1, final UnaryCount o2) {
                int comp = Longs.compare(o1.getX(), o2.getX());
                if (comp == 0) {
                    comp = Longs.compare(o1.getCount(), o2.getCount());
                    if (comp == 0) {
                        comp = Longs.compare(o1.getContext(), o2.getContext());
                    }
                }

                return comp;
            }

            @Override
            public String toString() {
                return "DEFAULT";
            }
        };


        public static Comparator<UnaryCount> get(final UnaryOrder theOrder) {
            switch (theOrder) {

                case CS:
                case CP:
                case CO:
                    return CFIRST;
                case SC:
                case PC:
                case OC:
                    return FIRST;
                // Throws for any constant not listed above. A null order already fails at the
                // switch with a NullPointerException.
                default:
                    throw new IllegalArgumentException("Not a valid index order: " + theOrder);
            }
        }
    }
}
