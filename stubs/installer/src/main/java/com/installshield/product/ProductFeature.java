/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.product;

import java.util.Enumeration;
import java.util.Vector;

/** A feature of the product, with the conditions under which it is installed. */
public class ProductFeature extends ProductBean {
    private final ConditionSet conditionSet = new ConditionSet();

    public ConditionSet getConditionSet() {
        return conditionSet;
    }

    /** The conditions of a bean. */
    public static class ConditionSet {
        private final Vector<Object> conditions = new Vector<>();

        public void add(Object condition) {
            conditions.add(condition);
        }

        public Enumeration<Object> conditions() {
            return conditions.elements();
        }
    }
}
