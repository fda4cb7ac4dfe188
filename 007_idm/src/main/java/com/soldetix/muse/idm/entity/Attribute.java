/*
 * JPA entity for one name-value pair owned by a user through the user_id foreign key. The
 * convenience constructor sets the owner at creation, so the row is persisted with its
 * relationship already in place.
 */
package com.soldetix.muse.idm.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A custom attribute of a user (name and value), keyed by name in {@link User#getAttributes()}.
 */
@Entity
@Table(name = "attributes")
@NoArgsConstructor
@Getter
@Setter
public class Attribute implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name", nullable = false)
	private String name;

	/**
	 * A value longer than 4000 characters does not fit this column.
	 */
	@Column(name = "value", length = 4000)
	private String value;

	/**
	 * Lazy, so the owning user is loaded only when accessed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id")
	private User user;

	/**
	 * The no-argument constructor remains for JPA; this one is for code that creates attributes.
	 */
	public Attribute(String name, String value, User user) {
		this.name = name;
		this.value = value;
		this.user = user;
	}
}
