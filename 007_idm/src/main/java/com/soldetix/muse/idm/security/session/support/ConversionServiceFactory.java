/*
 * Builds a conversion service that turns values into bytes and back. Maps of SAML Assertion values
 * are written as JSON; everything else uses Java serialization.
 */
package com.soldetix.muse.idm.security.session.support;

import org.springframework.core.convert.support.GenericConversionService;

public final class ConversionServiceFactory {

    public static GenericConversionService createDefaultConversionService() {
        final GenericConversionService converter = new GenericConversionService();
        converter.addConverter(Object.class, byte[].class, new CustomSerializingConverter());
        converter.addConverter(byte[].class, Object.class, new CustomDeserializingConverter());
        return converter;
    }

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private ConversionServiceFactory() {
        throw new IllegalStateException();
    }
}
