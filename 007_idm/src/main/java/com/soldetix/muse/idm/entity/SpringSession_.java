/*
 * JPA static metamodel for SpringSession, whose volatile fields the persistence provider fills for
 * type-checked Criteria queries. The constants repeat each property name as a string. The time
 * properties are typed Long and maxInactiveInterval Integer, as the entity declares them.
 */
package com.soldetix.muse.idm.entity;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SpringSession.class)
public abstract class SpringSession_ {

	public static volatile SingularAttribute<SpringSession, Long> lastAccessTime;
	public static volatile SingularAttribute<SpringSession, Integer> maxInactiveInterval;
	public static volatile SingularAttribute<SpringSession, Long> creationTime;
	public static volatile SingularAttribute<SpringSession, Long> expiryTime;
	public static volatile SingularAttribute<SpringSession, String> principalName;
	/**
	 * This is a SetAttribute, not a SingularAttribute, because attributes is a collection;
	 * Criteria joins use it to reach SpringSessionAttribute rows.
	 */
	public static volatile SetAttribute<SpringSession, SpringSessionAttribute> attributes;
	/**
	 * id and sessionId are listed as two distinct properties of SpringSession.
	 */
	public static volatile SingularAttribute<SpringSession, String> id;
	public static volatile SingularAttribute<SpringSession, String> sessionId;

	public static final String LAST_ACCESS_TIME = "lastAccessTime";
	public static final String MAX_INACTIVE_INTERVAL = "maxInactiveInterval";
	public static final String CREATION_TIME = "creationTime";
	public static final String EXPIRY_TIME = "expiryTime";
	public static final String PRINCIPAL_NAME = "principalName";
	public static final String ATTRIBUTES = "attributes";
	public static final String ID = "id";
	public static final String SESSION_ID = "sessionId";
}
