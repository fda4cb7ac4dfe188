-- Tables that JPA does not create (Spring Session JDBC, OAuth2 clients and tokens), and the seed rows.
CREATE TABLE IF NOT EXISTS spring_session (
	primary_id CHAR(36) NOT NULL,
	session_id CHAR(36) NOT NULL,
	creation_time BIGINT NOT NULL,
	last_access_time BIGINT NOT NULL,
	max_inactive_interval INT NOT NULL,
	expiry_time BIGINT NOT NULL,
	principal_name VARCHAR(100),
	CONSTRAINT spring_session_pk PRIMARY KEY (primary_id),
	CONSTRAINT spring_session_ix1 UNIQUE (session_id),
	INDEX spring_session_ix2 (expiry_time),
	INDEX spring_session_ix3 (principal_name)
) ENGINE=InnoDB ROW_FORMAT=DYNAMIC;

CREATE TABLE IF NOT EXISTS spring_session_attributes (
	session_primary_id CHAR(36) NOT NULL,
	attribute_name VARCHAR(200) NOT NULL,
	attribute_bytes BLOB NOT NULL,
	CONSTRAINT spring_session_attributes_pk PRIMARY KEY (session_primary_id, attribute_name),
	CONSTRAINT spring_session_attributes_fk FOREIGN KEY (session_primary_id) REFERENCES spring_session(primary_id) ON DELETE CASCADE
) ENGINE=InnoDB ROW_FORMAT=DYNAMIC;

CREATE TABLE IF NOT EXISTS oauth_client_details (
	client_id VARCHAR(255) PRIMARY KEY,
	resource_ids VARCHAR(255),
	client_secret VARCHAR(255),
	scope VARCHAR(255),
	authorized_grant_types VARCHAR(255),
	web_server_redirect_uri VARCHAR(255),
	authorities VARCHAR(255),
	access_token_validity INTEGER,
	refresh_token_validity INTEGER,
	additional_information VARCHAR(4096),
	autoapprove VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS oauth_access_token (
	token_id VARCHAR(255),
	token BLOB,
	authentication_id VARCHAR(255) PRIMARY KEY,
	user_name VARCHAR(255),
	client_id VARCHAR(255),
	authentication BLOB,
	refresh_token VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS oauth_refresh_token (
	token_id VARCHAR(255),
	token BLOB,
	authentication BLOB
);

CREATE TABLE IF NOT EXISTS application_settings (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	value VARCHAR(255),
	CONSTRAINT UK_SETTINGS_NAME UNIQUE (name)
);

INSERT IGNORE INTO application_settings (name, value) VALUES ('totpState', 'DISABLED');
