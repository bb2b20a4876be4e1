package com.selrobex.drasator.security;

/**
 * The kinds of server resource a permission names, as the HTTP API exposes them. ALL stands for
 * every kind.
 */
public enum CoreResourceType {
    DB,
    METADATA,
    NAMED_GRAPH,
    USER,
    ROLE,
    VIRTUAL_GRAPH,
    STORED_QUERY,
    STORED_FUNCTION,
    SCHEMA,
    DOCUMENT,
    CACHE_TARGET,
    ALL
}
