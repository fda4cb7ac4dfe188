/*
 * JPA entity for one row of the spring_session_attributes table: a single named session attribute
 * stored as raw bytes, belonging to a SpringSession. Its primary key combines the owning session's
 * primary id with the attribute name, through the SpringSessionAttributeId class. The session
 * column is mapped twice, as a read-only string and as the lazy association, and Lombok generates
 * the accessors, equality and builder.
 */
package com.soldetix.muse.idm.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@IdClass(SpringSessionAttributeId.class)
@Table(name = "spring_session_attributes",
        indexes = {
                @Index(name = "IDX_SPRING_SESSION_ATTRIBUTES_ATTRIBUTE_NAME",
                        columnList = "attribute_name")
        }
)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SpringSessionAttribute implements Serializable {
    private static final long serialVersionUID = 1L;

    // Read-only copy of the session_primary_id column that the session join also maps. With
    // insertable and updatable false, only the association writes this column, so the same column
    // is not mapped as writable twice.
    @Id
    @Column(name = "session_primary_id", columnDefinition = "CHAR(36)", nullable = false, insertable = false, updatable = false)
    private String sessionPrimaryId;

    @Id
    @Column(name = "attribute_name", length = 200, nullable = false)
    private String attributeName;

    @Column(name = "attribute_bytes", columnDefinition = "BLOB", nullable = false)
    private byte[] attributeBytes;

    // Non-optional lazy link whose join column supplies session_primary_id, joined on the
    // session's primary_id column.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "session_primary_id", referencedColumnName = "primary_id")
    private SpringSession session;
}
