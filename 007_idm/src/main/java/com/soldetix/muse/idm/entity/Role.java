/*
 * JPA entity for a role, unique by name. Equality and hashing use only the name, so two instances
 * with the same name match even before an id is assigned, and sets of roles stay stable across
 * persisting.
 */
package com.soldetix.muse.idm.entity;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A role of users; its name is the authority granted (see {@link Roles}).
 */
@Entity
@Table(name = "roles", uniqueConstraints = @UniqueConstraint(name = "UK_ROLE_NAME", columnNames = {"name"}))
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode(of = "name")
public class Role implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	// UK_ROLE_NAME rejects a second role with the same name.
	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "description")
	private String description;

	// Inverse side of the many-to-many: User.roles owns the join rows, so changing only this set
	// persists nothing. It is also left out of equality, so equals and hashCode never load this
	// lazy collection.
	@ManyToMany(mappedBy = "roles", fetch = FetchType.LAZY)
	private Set<User> users;
}
