/*
 * Receives exceptions thrown by async methods that return nothing, and logs them at error level
 * with the method and its arguments; the throwable is passed last so that its stack trace is
 * printed.
 */
package com.soldetix.muse.idm.handler;

import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.stereotype.Service;

@Service
public class CustomAsyncExceptionHandler implements AsyncUncaughtExceptionHandler {

    private static final Logger log = LogManager.getLogger( CustomAsyncExceptionHandler.class );

    @Override
    public void handleUncaughtException( Throwable throwable, Method method, Object... obj ) {
        log.error( "Failed to execute async operation from method: {} with parameters: {}", method, obj, throwable );
    }
}
