package com.soldetix.muse.install.ismp.beans;

/**
 * Condition packaged with the uninstall panel; it holds no state of its own.
 */
public class ProductInstalledCondition {
}
