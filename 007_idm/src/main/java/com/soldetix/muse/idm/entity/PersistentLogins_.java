/*
 * Static JPA metamodel for PersistentLogins, filled by the persistence provider for Criteria
 * queries, with String constants that name the same attributes. The names must follow the entity
 * fields exactly, including last_used, userIP and sessionID. Renaming a field therefore means
 * changing both its attribute and its constant here.
 */
package com.soldetix.muse.idm.entity;

import java.time.LocalDateTime;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PersistentLogins.class)
@SuppressWarnings("all")
public abstract class PersistentLogins_ {
	/**
	 * series is the entity's identifier, so Criteria lookups by it use the primary key.
	 */
	public static volatile SingularAttribute<PersistentLogins, String> series;
	public static volatile SingularAttribute<PersistentLogins, LocalDateTime> last_used;
	public static volatile SingularAttribute<PersistentLogins, String> userIP;
	public static volatile SingularAttribute<PersistentLogins, String> userAgent;
	public static volatile SingularAttribute<PersistentLogins, String> sessionID;
	public static volatile SingularAttribute<PersistentLogins, String> username;
	public static volatile SingularAttribute<PersistentLogins, String> token;

	public static final String SERIES = "series";
	public static final String LAST_USED = "last_used";
	public static final String USER_IP = "userIP";
	public static final String USER_AGENT = "userAgent";
	public static final String SESSION_ID = "sessionID";
	public static final String USERNAME = "username";
	public static final String TOKEN = "token";
}
