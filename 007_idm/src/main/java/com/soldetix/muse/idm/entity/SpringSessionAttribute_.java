/*
 * JPA static metamodel for SpringSessionAttribute. The persistence provider fills the volatile
 * fields so Criteria queries can refer to entity properties with checked types.
 */
package com.soldetix.muse.idm.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SpringSessionAttribute.class)
public abstract class SpringSessionAttribute_ {

	public static volatile SingularAttribute<SpringSessionAttribute, SpringSession> session;
	public static volatile SingularAttribute<SpringSessionAttribute, String> sessionPrimaryId;
	public static volatile SingularAttribute<SpringSessionAttribute, String> attributeName;
	public static volatile SingularAttribute<SpringSessionAttribute, byte[]> attributeBytes;

	/**
	 * The name constants match the field names and can be used before the metamodel is filled.
	 */
	public static final String SESSION = "session";
	public static final String SESSION_PRIMARY_ID = "sessionPrimaryId";
	public static final String ATTRIBUTE_NAME = "attributeName";
	public static final String ATTRIBUTE_BYTES = "attributeBytes";
}
