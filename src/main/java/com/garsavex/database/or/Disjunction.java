/*
 * Maps each constant to the SQL keyword text that getKeyword returns, which here is the same as
 * the constant's name.
 */
package com.garsavex.database.or;

/**
 * The keyword that joins the conditions of one SelectionArguments group.
 */
public enum Disjunction {
    AND("AND"), OR("OR");

    private final String keyword;

    Disjunction(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
