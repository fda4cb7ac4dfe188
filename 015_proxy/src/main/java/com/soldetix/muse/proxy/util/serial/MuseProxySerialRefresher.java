/*
 * Wakes every twelve hours to check the proxy serial's life span validity and enabled state,
 * reporting problems to standard error and the proxy log. A single shared instance is obtained
 * through createInstance and run on its own thread. An interruption or any other failure during
 * sleep ends the loop, while failures in the checks are logged and the loop continues.
 */
package com.soldetix.muse.proxy.util.serial;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

public class MuseProxySerialRefresher implements Runnable {

    private static MuseProxySerialRefresher instance = null;
    /**
     * 1000 * 60 * 60 * 12 gives 43,200,000 ms, which is computed in int and fits before widening
     * to long.
     */
    private static final long THREAD_SLEEP_TIME = 1000 * 60 * 60 * 12; //12 hours

    /**
     * The first call creates the instance and later calls return that same object.
     */
    public static MuseProxySerialRefresher createInstance() {

        if (instance == null) {
            instance = new MuseProxySerialRefresher();
        }
        return instance;
    }

    private boolean mustStop = false;
    /**
     * Starts false, so a serial already invalid at the first check is reported only if a caller
     * set this true beforehand.
     */
    private volatile boolean lastKnownLifeSpanValidityState = false;

    public void run() {
        Thread.currentThread().setName("MuseProxySerialRefresher");
        while (!mustStop) {
            try {
                try {
                    Thread.sleep(THREAD_SLEEP_TIME);
                } catch (InterruptedException ie) {
                    MuseProxy.log(4, this, Constants.getProperty("PLATFORM_ID") + " Proxy Serial Refresher was interrupted. Stopping ...");
                    mustStop = true;
                } catch (Throwable th) {
                    MuseProxy.log(4, this, MuseProxyServerUtils.getStackTrace(th));
                    mustStop = true;
                }
                // The flag ends the loop at its next test, and continue skips the checks.
                if (mustStop) {
                    continue;
                }
                // checking the serial life span validity
                boolean currentLifeSpanValidityState = MuseProxy.getMuseProxySerial().checkLifeSpanValidity();
                // Reports only a change from valid to invalid: true then false logs once, and
                // false then false stays silent.
                if (currentLifeSpanValidityState != lastKnownLifeSpanValidityState && !currentLifeSpanValidityState) {
                    System.err.println(MuseProxySerial.SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR);
                    MuseProxy.log(1, MuseProxy.class.getName(), MuseProxySerial.SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR);
                }
                lastKnownLifeSpanValidityState = currentLifeSpanValidityState;
                // Unlike the life span check, a disabled serial is reported on every cycle.
                if (!MuseProxy.getMuseProxySerial().checkEnabled()) {
                    System.err.println(MuseProxySerial.SERIAL_NUMBER_DISABLED_ERROR);
                    MuseProxy.log(1, MuseProxy.class.getName(), MuseProxySerial.SERIAL_NUMBER_DISABLED_ERROR);
                }
            } catch (Throwable t) {
                // Catching here keeps the thread looping after a failed check.
                MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(t));
            }
        }
    }

    /**
     * Lets a caller record the state before the first check, so the first check reports an invalid
     * serial only if it changed from that state.
     */
    public void setLastKnownLifeSpanValidityState (boolean state) {

        lastKnownLifeSpanValidityState = state;

    }

}
