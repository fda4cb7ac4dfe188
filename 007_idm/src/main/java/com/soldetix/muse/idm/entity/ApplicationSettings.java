/*
 * JPA entity that stores one key-value setting per row. The unique constraint on name allows at
 * most one row per setting, so a lookup by name finds a single entry.
 */
package com.soldetix.muse.idm.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A named application setting stored in the database (e.g. {@code totpState}).
 */
@Entity
@Table(name = "application_settings", uniqueConstraints = @UniqueConstraint(name = "UK_SETTINGS_NAME", columnNames = {"name"}))
@NoArgsConstructor
@Getter
@Setter
public class ApplicationSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	// Required and unique; inserting a second row with the same name violates UK_SETTINGS_NAME.
	@Column(name = "name", nullable = false)
	private String name;

	// Nullable, so a setting can exist without a value.
	@Column(name = "value")
	private String value;
}
