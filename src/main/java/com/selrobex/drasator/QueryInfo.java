package com.selrobex.drasator;

/**
 * What the server reports about a query (see the QUERY schema of the HTTP docs). Only its status
 * values are published here.
 */
public final class QueryInfo {

    private QueryInfo() {
    }

    /**
     * A query runs until it ends: it finishes, runs past its timeout, or fails to evaluate.
     */
    public enum Status {
        RUNNING,
        FINISHED,
        TIMED_OUT,
        FAILED
    }
}
