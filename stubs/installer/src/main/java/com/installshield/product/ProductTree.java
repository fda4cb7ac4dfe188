/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The product's beans as a tree; a bean added under null is a root. */
public class ProductTree {
    private final Map<ProductBean, ProductBean> parents = new HashMap<>();
    private final Map<ProductBean, List<ProductBean>> children = new HashMap<>();

    public void add(ProductBean parent, ProductBean child) {
        parents.put(child, parent);
        children.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
        child.setProductTree(this);
    }

    public void remove(ProductBean bean) {
        if (bean != null && parents.containsKey(bean)) {
            children.get(parents.remove(bean)).remove(bean);
        }
    }

    public ProductBean getParent(ProductBean bean) {
        return parents.get(bean);
    }

    public ProductBean getNextSibling(ProductBean bean) {
        List<ProductBean> siblings = children.get(parents.get(bean));
        int i = siblings == null ? -1 : siblings.indexOf(bean);
        return i < 0 || i + 1 >= siblings.size() ? null : siblings.get(i + 1);
    }

    public List<ProductBean> getChildren(ProductBean parent) {
        return children.getOrDefault(parent, new ArrayList<>());
    }
}
