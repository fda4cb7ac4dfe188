/*
 * Bean property holder for a product feature condition, storing the product ID it tests.
 */
package com.soldetix.muse.install.ismp.beans;

/**
 * Condition set on a product feature: the feature is installed only with the product it names,
 * e.g. MUSE_MANAGEMENT_CONSOLE.
 */
public class ShouldInstallProductProductBeanCondition {

    /**
     * Empty until the builder or a setter assigns it.
     */
    private String productID = "";

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }
}
