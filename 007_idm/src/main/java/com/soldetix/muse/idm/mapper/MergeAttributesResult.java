/*
 * Holds the outcome of a merge: a changed flag and the merged attributes by name.
 */
package com.soldetix.muse.idm.mapper;

import com.soldetix.muse.idm.entity.Attribute;

import java.util.Map;

import lombok.Data;

@Data
public class MergeAttributesResult {

  private final boolean changesFound;
  private final Map<String, Attribute> attributes;

}
