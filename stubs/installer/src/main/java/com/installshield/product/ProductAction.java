/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.product;

/** A bean that changes the system when the product is installed or uninstalled. */
public class ProductAction extends ProductBean {
    public void build(ProductBuilderSupport support) {
    }

    public void install(ProductActionSupport support) throws ProductException {
    }

    public void uninstall(ProductActionSupport support) throws ProductException {
    }

    /** Called instead of install when an older version of this action is installed. */
    public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException {
    }
}
