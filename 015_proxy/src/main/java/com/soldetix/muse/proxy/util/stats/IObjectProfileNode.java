/*
 * Read-only view of the tree that ObjectProfiler builds. Each node exposes its object, a size that
 * includes its descendants, and a depth-first walk in which the filter can prune whole subtrees
 * before the visitor reaches them.
 */
package com.soldetix.muse.proxy.util.stats;

/**
 * A node of an object graph profile: an object and the estimated size of what it references.
 */
public interface IObjectProfileNode {

    /**
     * Selects the nodes a traversal visits.
     */
    public interface INodeFilter {
        public boolean accept(IObjectProfileNode node);
    }

    /**
     * Called before and after the children of each visited node.
     */
    public interface INodeVisitor {
        public void previsit(IObjectProfileNode node);

        public void postvisit(IObjectProfileNode node);
    }

    public Object object();

    /**
     * Estimated bytes of the object and of everything first reached through it.
     */
    public int size();

    public void traverse(INodeFilter filter, INodeVisitor visitor);
}
