/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.product.service.product;

import com.installshield.wizard.service.ServiceException;

/** Properties of the product beans, e.g. ("/product.xml", null, "absoluteInstallLocation"). */
public interface ProductService {
    Object getProductBeanProperty(String productUrl, String beanId, String property) throws ServiceException;
}
