/*
 * Builds a size-estimating tree over an object graph. profile() walks breadth-first from the root
 * and gives each node a shallow size from fixed header, reference and primitive sizes. Through
 * add(), it enqueues every non-null reference not yet seen as a child. The visited map is shared
 * across the whole walk, so a shared object is counted once, under the node that first finds it,
 * and cycles end.
 */
package com.soldetix.muse.proxy.util.stats;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;

/**
 * Estimates the memory an object graph holds by walking its fields with reflection. Each object
 * is counted once, under the node that reaches it first; objects in the ignored map are skipped.
 */
public class ObjectProfiler {

    /**
     * Fixed estimates, not values read from the running JVM.
     */
    private static final int OBJECT_HEADER = 16;
    private static final int REFERENCE = 8;

    public static IObjectProfileNode profile(Object root, IdentityHashMap<Object, IObjectProfileNode> ignored) {
        // Copying ignored into visited makes those objects count as already seen without changing
        // the caller's map. Identity keys keep objects that are equal but distinct apart.
        IdentityHashMap<Object, IObjectProfileNode> visited = new IdentityHashMap<Object, IObjectProfileNode>(ignored);
        // root must not be null, since its class name is read here.
        ObjectProfileNode rootNode = new ObjectProfileNode(null, root, root.getClass().getName());
        visited.put(root, rootNode);
        Deque<ObjectProfileNode> queue = new ArrayDeque<ObjectProfileNode>();
        queue.add(rootNode);
        while (!queue.isEmpty()) {
            ObjectProfileNode node = queue.poll();
            Object object = node.object();
            Class<?> type = object.getClass();
            node.shallowSize = OBJECT_HEADER;
            if (type.isArray()) {
                int length = Array.getLength(object);
                Class<?> component = type.getComponentType();
                // Example: an int[10] is 16 + 10*4 = 56 bytes, and an Object[3] is 16 + 3*8 = 40
                // bytes plus its elements as children.
                node.shallowSize += length * (component.isPrimitive() ? primitiveSize(component) : REFERENCE);
                if (!component.isPrimitive()) {
                    for (int i = 0; i < length; i++) {
                        add(node, Array.get(object, i), "[" + i + "]", visited, queue);
                    }
                }
                continue;
            }
            // Superclass fields belong to the same object, so they count toward this node.
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    if (field.getType().isPrimitive()) {
                        node.shallowSize += primitiveSize(field.getType());
                        continue;
                    }
                    // The reference slot is counted even when the field cannot be read.
                    node.shallowSize += REFERENCE;
                    try {
                        field.setAccessible(true);
                        add(node, field.get(object), field.getName(), visited, queue);
                    } catch (RuntimeException | IllegalAccessException e) {
                        // fields of closed modules are not followed
                    }
                }
            }
        }
        return rootNode;
    }

    private static void add(ObjectProfileNode parent, Object child, String name, IdentityHashMap<Object, IObjectProfileNode> visited, Deque<ObjectProfileNode> queue) {
        if (child == null || visited.containsKey(child)) {
            return;
        }
        ObjectProfileNode node = new ObjectProfileNode(parent, child, name);
        visited.put(child, node);
        parent.children.add(node);
        queue.add(node);
    }

    private static int primitiveSize(Class<?> type) {
        if (type == long.class || type == double.class) {
            return 8;
        }
        if (type == int.class || type == float.class) {
            return 4;
        }
        if (type == short.class || type == char.class) {
            return 2;
        }
        return 1;
    }
}
