/*
 * Composite key class named by @IdClass on SpringSessionAttribute; its field names and types must
 * match that entity's two @Id fields.
 */
package com.soldetix.muse.idm.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SpringSessionAttributeId implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sessionPrimaryId;
    private String attributeName;
}
