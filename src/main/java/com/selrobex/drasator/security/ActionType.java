package com.selrobex.drasator.security;

/**
 * The action a permission allows on a resource. ALL stands for every action.
 */
public enum ActionType {
    READ,
    WRITE,
    CREATE,
    DELETE,
    GRANT,
    REVOKE,
    EXECUTE,
    ALL
}
