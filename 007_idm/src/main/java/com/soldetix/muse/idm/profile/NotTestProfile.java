/*
 * Marks a type or method so Spring registers it only while the "test" profile is not active, the
 * same condition as ProfileNames.NOT_TEST.
 */
package com.soldetix.muse.idm.profile;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Profile;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Profile("!test")
public @interface NotTestProfile {

}
