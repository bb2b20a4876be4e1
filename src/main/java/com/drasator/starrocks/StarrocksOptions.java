/*
 * Configuration keys as plain strings plus typed Option entries with defaults. Each OPTION_ string
 * equals the key of the matching Option, while compression has a key but no Option.
 */
package com.drasator.starrocks;

import com.selrobex.common.base.Option;

/**
 * Static configuration options.
 */
public class StarrocksOptions {

    public final static String OPTION_PIPELINE_EXECUTOR_THREADS = "index.write_pipeline.threads";
    public final static String OPTION_ROCKS_PARALLELISM = "index.parallelism";
    public final static String OPTION_BLOOM_BITS_PER_KEY = "index.bloom_filter.bits_per_key";
    public final static String OPTION_NUM_CF_LEVELS = "index.num_cf_levels";
    public final static String OPTION_WRITE_BUFFER_SIZE ="index.write_buffer_size";
    public final static String OPTION_COMPRESSION = "index.option_compression";

    public static final Option<Integer>
            BLOOM_BITS_PER_KEY = Option.create("index.bloom_filter.bits_per_key", 10);

    /**
     * availableProcessors is read once, when this class initializes.
     */
    public static final Option<Integer>
                PIPELINE_EXECUTOR_THREADS = Option.create("index.write_pipeline.threads", Runtime.getRuntime().availableProcessors());
    public static final Option<Integer>
                NUM_CF_LEVELS = Option.create("index.num_cf_levels", 2);
    public static final Option<Integer>
            ROCKS_PARALLELISM = Option.create("index.parallelism", Runtime.getRuntime().availableProcessors());
    /**
     * The L suffix makes the product a long, 134,217,728 bytes, so it boxes to Long for
     * Option<Long>.
     */
    public static final Option<Long>
            WRITE_BUFFER_SIZE = Option.create("index.write_buffer_size", 128 * 1024 * 1024L);
}
