/*
 * Tree node that ObjectProfiler fills in through its package-visible children list and
 * shallowSize, and that callers then read through the interface.
 */
package com.soldetix.muse.proxy.util.stats;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A profiled object with its children.
 */
public class ObjectProfileNode implements IObjectProfileNode {

    private final IObjectProfileNode parent;
    private final Object object;
    private final String name;
    final List<ObjectProfileNode> children = new ArrayList<ObjectProfileNode>();
    int shallowSize = 0;

    public ObjectProfileNode(IObjectProfileNode parent, Object object, String name) {
        this.parent = parent;
        this.object = object;
        this.name = name;
    }

    @Override
    public Object object() {
        return object;
    }

    public IObjectProfileNode parent() {
        return parent;
    }

    public String name() {
        return name;
    }

    @Override
    public int size() {
        // Sums shallowSize over the whole subtree using an explicit stack, so deep trees add no
        // call depth; a leaf returns its own shallowSize.
        int size = 0;
        ArrayDeque<ObjectProfileNode> stack = new ArrayDeque<ObjectProfileNode>();
        stack.push(this);
        while (!stack.isEmpty()) {
            ObjectProfileNode node = stack.pop();
            size += node.shallowSize;
            for (ObjectProfileNode child : node.children) {
                stack.push(child);
            }
        }
        return size;
    }

    @Override
    public void traverse(INodeFilter filter, INodeVisitor visitor) {
        // A null filter accepts every node; a rejected node skips its children and gets neither
        // previsit nor postvisit.
        if (filter != null && !filter.accept(this)) {
            return;
        }
        // previsit runs before any child and postvisit after all of them, with children visited in
        // list order.
        visitor.previsit(this);
        for (ObjectProfileNode child : children) {
            child.traverse(filter, visitor);
        }
        visitor.postvisit(this);
    }
}
