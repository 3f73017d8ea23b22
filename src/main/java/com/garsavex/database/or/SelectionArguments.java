/*
 * Builds a SQL WHERE clause together with the list of values to bind to it. Conditions are added
 * one at a time or from a map, and whole SelectionArguments objects can be nested as parenthesised
 * groups. toString(List) walks the direct conditions first and then the nested groups, joining
 * everything with this object's Disjunction keyword. It appends bind values in the same order as
 * the placeholders it writes, so a caller can pass that list straight to a prepared statement.
 */
package com.garsavex.database.or;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectionArguments implements Serializable {

    private static final long serialVersionUID = -8868214613898003498L;
    /**
     * Placeholder written for every bound value, with spaces on both sides, so that "a = 5"
     * renders as "a =  ? ".
     */
    public static final String SQL_IS_FOR_BIND = " ? ";
    /**
     * Sentinel value: buildWhere writes any value whose text is exactly NULL inline rather than
     * binding it, so add("c", "NULL") gives "c = NULL".
     */
    public static final String SQL_NULL = "NULL";
    private List<Condition> mConditions;
    /**
     * Keyword used between direct conditions, between nested groups, and between the two parts; it
     * defaults to AND.
     */
    private Disjunction mDisjunction = Disjunction.AND;
    /**
     * Nested groups, each rendered inside parentheses with its own Disjunction.
     */
    private List<SelectionArguments> mSelectionArguments = new ArrayList<>();

    public SelectionArguments() {
        mConditions = new ArrayList<>();
    }

    public SelectionArguments(Disjunction pOperator) {
        this();
        mDisjunction = pOperator;
    }

    /**
     * The copy is added as one nested group, and only when it has direct conditions of its own;
     * isEmpty does not look at nested groups.
     */
    public SelectionArguments(SelectionArguments pArgument) {
        this();
        if (!pArgument.isEmpty()){
            this.add(pArgument);
        }
           
    }

    public SelectionArguments add(String pColumnName, Object pValue, Operator pOperator) {
        // A null value is forced to IS NULL whatever operator was passed, including IN, which
        // keeps the List cast below from seeing null. IS_NOT_NULL is kept.
        if (pValue == null && pOperator != Operator.IS_NOT_NULL) {
            pOperator = Operator.IS_NULL;
        }
        Condition condition = new Condition(pColumnName, pOperator);
        // Both null operators ignore the value and emit the NULL sentinel, so add("c", 7,
        // IS_NOT_NULL) renders "c IS NOT NULL" with nothing bound.
        if (Operator.IS_NULL.equals(pOperator) || Operator.IS_NOT_NULL.equals(pOperator)) {
            condition.add(SQL_NULL);
        } else if (Operator.IN.equals(pOperator)) {
            // For IN the value must be a List of Strings; ["x","y"] renders as "c IN ( ? ,  ? )"
            // and binds x, then y.
            condition.add((List<String>) pValue);
        } else {
            condition.add(String.valueOf(pValue));
        }
        mConditions.add(condition);

        return this;
    }

    public SelectionArguments add(String pColumnName, Object pValue) {
        return add(pColumnName, pValue, Operator.EQUALS);
    }

    public SelectionArguments add(SelectionArguments sa) {
        mSelectionArguments.add(sa);
        return this;
    }

    /**
     * The sub-select is given its own conditions as "where ..." through String.format, so the
     * format string needs one %s. Those bind values are stored on this condition, which keeps them
     * in placeholder order.
     */
    public SelectionArguments addSubselect(String pColumnName, Operator operator, String pSubSelectFormatString, SelectionArguments pSubSelectCondition) {
        Condition condition = new Condition(pColumnName, operator);
        condition.addSubselect(pSubSelectFormatString, pSubSelectCondition);
        mConditions.add(condition);
        return this;
    }

    /**
     * Conditions and bind values follow the map's key iteration order. All of them use EQUALS, and
     * null values become IS NULL.
     */
    public void addAll(Map<String, Object> pColumnValues) {
        for (String columnName : pColumnValues.keySet()) {
            add(columnName, pColumnValues.get(columnName));
        }
    }

    public boolean isEmpty(){
        return mConditions.isEmpty();
    }

    /**
     * Builds the where clause and appends the values to bind to pBindValues.
     */
    public String toString(List<String> pBindValues) {
        StringBuffer conditionString = new StringBuffer();
        Iterator<SelectionArguments.Condition> conditionIterator = mConditions.iterator();
        while (conditionIterator.hasNext()) {
            Condition condition = conditionIterator.next();
            conditionString.append(condition.columnName);
            conditionString.append(' ');
            conditionString.append(condition.operator.toString());
            conditionString.append(' ');
            conditionString.append(condition.conditionString);
            pBindValues.addAll(condition.bindValue);
            if (conditionIterator.hasNext()) {
                conditionString.append(' ');
                conditionString.append(mDisjunction.getKeyword());
                conditionString.append(' ');
            }
        }

        Iterator<SelectionArguments> selectArgIterator;

        selectArgIterator = mSelectionArguments.iterator();
        // The joining keyword is written only when both parts are non-empty, which avoids a
        // leading or dangling keyword.
        if (mConditions.size() > 0 && selectArgIterator.hasNext()) {
            conditionString.append(' ');
            conditionString.append(mDisjunction.getKeyword());
            conditionString.append(' ');
        }
        while (selectArgIterator.hasNext()) {
            // Each group's values are collected separately and then appended after its
            // placeholders, so the overall order still matches the text.
            List<String> bindValues = new ArrayList<>();
            conditionString.append("(");
            SelectionArguments sas = selectArgIterator.next();
            conditionString.append(sas.toString(bindValues));
            pBindValues.addAll(bindValues);
            conditionString.append(")");
            if (selectArgIterator.hasNext()) {
                conditionString.append(' ');
                conditionString.append(mDisjunction.getKeyword());
                conditionString.append(' ');
            }
        }

        return conditionString.toString();
    }

    //
    // Helper classes

    @SuppressWarnings("unused")
    public class Condition implements Serializable {

        static final long serialVersionUID = 7950021550796536318L;
        public String columnName;
        public Operator operator;
        /**
         * Values for this condition's placeholders, in the same order as they appear in
         * conditionString.
         */
        public List<String> bindValue = new ArrayList<String>();
        public StringBuffer conditionString = new StringBuffer();

        public Condition(String pColumnName, Operator pOperator) {
            this.columnName = pColumnName;
            this.operator = pOperator;
        }

        public void add(String value) {
            List<String> list = new ArrayList<String>();
            list.add(value);
            this.buildWhere(list);
        }

        /**
         * Writes "(" then each value separated by ", " and then ")"; an empty list gives "()".
         */
        public void add(List<String> values) {
            conditionString.append("(");
            this.buildWhere(values);
            conditionString.append(")");
        }

        public void addSubselect(String pSubSelectFormatString, SelectionArguments pSubSelectCondition) {
            String subSelectWhere = "where " + pSubSelectCondition.toString(bindValue);
            conditionString.append("(").append(String.format(pSubSelectFormatString, subSelectWhere)).append(")");
        }

        /**
         * Writes NULL inline for the sentinel and a bound placeholder for anything else, with a
         * comma between neighbours.
         */
        private void buildWhere(List<String> values) {
            for (Iterator<String> iterator = values.iterator(); iterator.hasNext();) {
                String value = iterator.next();
                if (SQL_NULL.equals(value)) {
                    conditionString.append(SQL_NULL);
                } else {
                    conditionString.append(SQL_IS_FOR_BIND);
                    bindValue.add(value);
                }
                if (iterator.hasNext()) {
                    conditionString.append(", ");
                }
            }

        }

    }

    public enum Operator {
        EQUALS("="), EQUALS_OR_GREATER(">="), EQUALS_OR_SMALLER("<="), GREATER(">"), SMALLER("<"), NOT_EQUALS("!="), IS_NULL("IS"), IS_NOT_NULL("IS NOT"), LIKE("LIKE"), IN("IN");

        private String sql;

        Operator(String method) {
            this.sql = method;
        }

        /**
         * Returns the SQL fragment, which toString(List) writes between the column name and the
         * condition text.
         */
        public String toString() {
            return sql;
        }

    }
    

}
