/*
 * Tunes the JDBC-backed Spring Session repository switched on by @EnableJdbcHttpSession. After
 * injection it sets the repository's table name, replaces several SQL statements and sets the
 * default inactivity timeout. Each query uses a %TABLE_NAME% placeholder, which the repository
 * fills with the configured table name. Attributes therefore live in a table with the same name
 * plus "_attributes". The timeout in seconds is read from SessionManagementConfiguration.
 */
package com.soldetix.muse.idm.security.session;

import com.soldetix.muse.idm.config.SessionManagementConfiguration;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;
import org.springframework.session.jdbc.JdbcIndexedSessionRepository;
import org.springframework.session.jdbc.config.annotation.web.http.EnableJdbcHttpSession;

@Configuration
@EnableJdbcHttpSession
@SuppressWarnings("squid:S1192")
public class SessionRepositoryConfiguration {

    public static final String DEFAULT_TABLE_NAME = "spring_session";

    /**
     * Loads one session with all of its attributes, one row per attribute. The LEFT JOIN keeps a
     * session that has no attributes as a single row with null attribute columns.
     */
    private static final String GET_SESSION_QUERY = "SELECT S.PRIMARY_ID, S.SESSION_ID, S.CREATION_TIME, S.LAST_ACCESS_TIME, S.MAX_INACTIVE_INTERVAL, "
            + "SA.ATTRIBUTE_NAME, SA.ATTRIBUTE_BYTES "
            + "FROM %TABLE_NAME% S "
            + "LEFT JOIN %TABLE_NAME%_attributes SA ON S.PRIMARY_ID = SA.SESSION_PRIMARY_ID "
            + "WHERE S.SESSION_ID = ?";

    /**
     * Inserting an attribute that already exists for the session overwrites its bytes instead of
     * failing on the duplicate key. This uses MySQL-style ON DUPLICATE KEY UPDATE syntax.
     */
    private static final String CREATE_SESSION_ATTRIBUTE_QUERY = "INSERT INTO %TABLE_NAME%_attributes "
            + "(SESSION_PRIMARY_ID, ATTRIBUTE_NAME, ATTRIBUTE_BYTES) VALUES (?, ?, ?) "
            + "ON DUPLICATE KEY UPDATE ATTRIBUTE_BYTES = VALUES(ATTRIBUTE_BYTES)";


    /**
     * Returns the same columns as the single-session query, but gathers every session of one
     * principal name.
     */
    private static final String LIST_SESSIONS_BY_PRINCIPAL_NAME_QUERY = "SELECT S.PRIMARY_ID, S.SESSION_ID, S.CREATION_TIME, S.LAST_ACCESS_TIME, S.MAX_INACTIVE_INTERVAL, "
            + "SA.ATTRIBUTE_NAME, SA.ATTRIBUTE_BYTES "
            + "FROM %TABLE_NAME% S "
            + "LEFT JOIN %TABLE_NAME%_attributes SA ON S.PRIMARY_ID = SA.SESSION_PRIMARY_ID "
            + "WHERE S.PRINCIPAL_NAME = ?";

    /**
     * Both the update and the delete find an attribute row by session primary id together with
     * attribute name.
     */
    private static final String UPDATE_SESSION_ATTRIBUTE_QUERY = "UPDATE %TABLE_NAME%_attributes "
            + "SET ATTRIBUTE_BYTES = ? WHERE SESSION_PRIMARY_ID = ? AND ATTRIBUTE_NAME = ?";

    private static final String DELETE_SESSION_ATTRIBUTE_QUERY = "DELETE FROM %TABLE_NAME%_attributes "
            + "WHERE SESSION_PRIMARY_ID = ? AND ATTRIBUTE_NAME = ?";

    private final JdbcIndexedSessionRepository jdbcIndexedSessionRepository;
    private final SessionManagementConfiguration sessionManagementConfiguration;


    /**
     * The table name is set before the queries, because the repository fills in %TABLE_NAME% as
     * each query is set.
     */
    @PostConstruct
    private void initializeSessionRepository() {
        jdbcIndexedSessionRepository.setTableName(DEFAULT_TABLE_NAME);
        jdbcIndexedSessionRepository.setGetSessionQuery(GET_SESSION_QUERY);
        jdbcIndexedSessionRepository.setCreateSessionAttributeQuery(CREATE_SESSION_ATTRIBUTE_QUERY);
        jdbcIndexedSessionRepository.setListSessionsByPrincipalNameQuery(LIST_SESSIONS_BY_PRINCIPAL_NAME_QUERY);
        jdbcIndexedSessionRepository.setUpdateSessionAttributeQuery(UPDATE_SESSION_ATTRIBUTE_QUERY);
        jdbcIndexedSessionRepository.setDeleteSessionAttributeQuery(DELETE_SESSION_ATTRIBUTE_QUERY);
        jdbcIndexedSessionRepository.setDefaultMaxInactiveInterval(sessionManagementConfiguration.getMaxInactiveIntervalInSeconds());
    }

    public SessionRepositoryConfiguration(final JdbcIndexedSessionRepository jdbcIndexedSessionRepository,
                                          final SessionManagementConfiguration sessionManagementConfiguration) {
        this.jdbcIndexedSessionRepository = jdbcIndexedSessionRepository;
        this.sessionManagementConfiguration = sessionManagementConfiguration;
    }
}
