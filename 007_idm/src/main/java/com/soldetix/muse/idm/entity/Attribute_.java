/*
 * Static metamodel that the JPA provider fills in at startup, giving typed attribute handles for
 * Criteria queries; the string constants hold the same property names.
 */
package com.soldetix.muse.idm.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for Attribute.
 */
@StaticMetamodel(Attribute.class)
public abstract class Attribute_ {

	/**
	 * Null until the persistence unit initializes; volatile publishes the provider's assignment to
	 * other threads.
	 */
	public static volatile SingularAttribute<Attribute, Long> id;
	public static volatile SingularAttribute<Attribute, String> name;
	public static volatile SingularAttribute<Attribute, String> value;
	public static volatile SingularAttribute<Attribute, User> user;

	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String USER = "user";
}
