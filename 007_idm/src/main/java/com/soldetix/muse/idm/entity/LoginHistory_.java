/*
 * JPA static metamodel for LoginHistory. The persistence provider fills the SingularAttribute
 * fields at startup for type-checked Criteria queries, and the String constants give the same
 * attribute names for string-based paths. Each name must match the entity field exactly.
 */
package com.soldetix.muse.idm.entity;

import java.time.LocalDateTime;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The meta entity class for {@link LoginHistory}.
 */
@StaticMetamodel(LoginHistory.class)
@SuppressWarnings("all")
public abstract class LoginHistory_ {

    public static volatile SingularAttribute<LoginHistory, LocalDateTime> lastLogin;
    public static volatile SingularAttribute<LoginHistory, String> ip;
    public static volatile SingularAttribute<LoginHistory, String> userAgent;
    /**
     * Typed Long, boxing the entity's primitive long id.
     */
    public static volatile SingularAttribute<LoginHistory, Long> id;
    public static volatile SingularAttribute<LoginHistory, User> user;
    public static volatile SingularAttribute<LoginHistory, LoginHistoryStatus> status;

    public static final String LAST_LOGIN = "lastLogin";
    public static final String IP = "ip";
    public static final String USER_AGENT = "userAgent";
    public static final String ID = "id";
    public static final String USER = "user";
    public static final String STATUS = "status";


}
