/*
 * Treats a caller-supplied list as strings and adds up their lengths, sleeping 100 ms per element,
 * then prints the sum and the list's size.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import java.util.List;

// Execute the method from below in a separate thread
final class SumLengthsRunnable implements Runnable {

    final List ls;

    SumLengthsRunnable(List list) {
        ls = list;
    }

    @Override
    public void run() {
        int sum = 0;
        // Any throwable raised while iterating ends the loop, and the partial sum reached so far
        // is still printed.
        try {
            for (String elem : (List<String>) ls) {
                sum = sum + elem.length();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            // ignore
        }
        System.out.println("Sum=" + sum);
        System.out.println("size:" + ls.size());
    }
}
