package com.soldetix.muse.install.ismp.beans;

import com.installshield.product.ProductAction;

/**
 * Stands in the product tree where an action was removed at build time.
 */
public class DoNothingProductAction extends ProductAction {
}
