/*
 * JPA static metamodel for Token, filled by the persistence provider, giving checked Criteria
 * references and name constants for its six properties, including the UUID id and the user
 * association.
 */
package com.soldetix.muse.idm.entity;

import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Token.class)
public abstract class Token_ {

	public static volatile SingularAttribute<Token, LocalDateTime> createdAt;
	public static volatile SingularAttribute<Token, LocalDateTime> completedAt;
	public static volatile SingularAttribute<Token, LocalDateTime> expiryAt;
	public static volatile SingularAttribute<Token, UUID> id;
	public static volatile SingularAttribute<Token, User> user;
	public static volatile SingularAttribute<Token, String> token;

	/**
	 * These strings name entity fields, not columns; for example USER is "user" while its column
	 * is user_id.
	 */
	public static final String CREATED_AT = "createdAt";
	public static final String COMPLETED_AT = "completedAt";
	public static final String EXPIRY_AT = "expiryAt";
	public static final String ID = "id";
	public static final String USER = "user";
	public static final String TOKEN = "token";
}
