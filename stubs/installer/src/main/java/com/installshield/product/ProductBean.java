/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.product;

import com.installshield.wizard.WizardBean;

/** A bean of the product tree (features, components, actions). */
public class ProductBean extends WizardBean {
    private ProductTree productTree;

    public ProductTree getProductTree() {
        return productTree;
    }

    void setProductTree(ProductTree productTree) {
        this.productTree = productTree;
    }

    public ProductBean getParentComponent() {
        return productTree == null ? null : productTree.getParent(this);
    }
}
