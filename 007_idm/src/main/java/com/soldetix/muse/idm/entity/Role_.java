/*
 * Static metamodel for Role, filled in by the JPA provider, offering typed handles and name
 * constants for Criteria queries.
 */
package com.soldetix.muse.idm.entity;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for Role.
 */
@StaticMetamodel(Role.class)
public abstract class Role_ {

	public static volatile SingularAttribute<Role, Integer> id;
	public static volatile SingularAttribute<Role, String> name;
	public static volatile SingularAttribute<Role, String> description;
	/**
	 * Plural attribute for the users collection, used for joins from a role to its users.
	 */
	public static volatile SetAttribute<Role, User> users;

	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String USERS = "users";
}
