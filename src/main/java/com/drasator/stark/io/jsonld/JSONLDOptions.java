package com.drasator.stark.io.jsonld;

import com.selrobex.common.base.Option;

/**
 * Options for the handling JSONLD input and output
 */
public final class JSONLDOptions {

    /**
     * Boolean valued option of whether or not to compact arrays. Default: true.
     */
    @Deprecated
    public static final Option<Boolean> COMPACT_ARRAYS = Option.create("stark.io.jsonld.compactarrays", true);

    /**
     * Boolean valued option whose flag name is "optimize". Default: false. Deprecated like the
     * array and mode options, so new callers should not rely on it.
     */
    @Deprecated
    public static final Option<Boolean> OPTIMIZE = Option.create("stark.io.jsonld.optimize", false);

    /**
     * Boolean valued option of whether or not to use native types. Default: true.
     */
    public static final Option<Boolean> USE_NATIVE_TYPES = Option.create("stark.io.jsonld.usenativetypes", true);

    /**
     * Boolean valued option of whether or not to use RDF types. Default: false.
     */
    public static final Option<Boolean> USE_RDF_TYPE = Option.create("stark.io.jsonld.userdftype", false);

    /**
     * Option for the type of JSONLD to write. Default: {@link JSONLDMode#EXPAND}.
     */
    @Deprecated
    public static final Option<JSONLDMode> JSONLD_MODE = Option.create("stark.io.jsonld.mode", JSONLDMode.EXPAND);
}
