/*
 * Appends "extra0" through "extra99" to a caller-supplied list, sleeping 100 ms after each add,
 * then prints the list's final size.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import java.util.List;

// Execute the method from below in a separate thread
final class AddExtraItemsRunnable implements Runnable {

    final List ls;

    AddExtraItemsRunnable(List list) {
        ls = list;
    }

    @Override
    public void run() {
        for (int i = 0; i < 100; i++) {
            ls.add("extra" + i);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("size:" + ls.size());
    }
}
