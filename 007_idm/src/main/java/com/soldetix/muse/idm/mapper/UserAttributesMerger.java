/*
 * Merges incoming name-to-value attributes into a user's current Attribute entities and reports
 * whether anything changed. Existing attributes with a different value are updated in place,
 * missing ones are created for the user, and only names from the new map appear in the result.
 */
package com.soldetix.muse.idm.mapper;

import com.soldetix.muse.idm.entity.Attribute;
import com.soldetix.muse.idm.entity.User;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;

public final class UserAttributesMerger {

  public static MergeAttributesResult merge(final User user, final Map<String, String> newAttributes, final Map<String, Attribute> currentUserAttributes) {
    final Map<String, Attribute> resultedAttributes = new HashMap<>();

    boolean changesFound = false;

    // Null or empty new attributes, or a null current map, skip the loop and return changesFound
    // false with an empty map.
    if (MapUtils.isNotEmpty(newAttributes) && Objects.nonNull(currentUserAttributes)) {
      for (Map.Entry<String, String> entry : newAttributes.entrySet()) {
        final String attributeName = entry.getKey();
        final String attributeValue = entry.getValue();

        Attribute userAttribute = currentUserAttributes.get(attributeName);

        if (Objects.nonNull(userAttribute)) {
          // only current attributes should be updated
          if (!Objects.equals(userAttribute.getValue(), attributeValue)) {
            userAttribute.setValue(attributeValue);
            changesFound = true;
          }
        } else {
          // if the user doesn't have the attribute, add the new one
          userAttribute = new Attribute(attributeName, attributeValue, user);
          changesFound = true;
        }

        // Current attributes absent from newAttributes are not copied, e.g. current {a, b} with
        // new {a} yields only {a}.
        resultedAttributes.put(attributeName, userAttribute);
      }
    }
    return new MergeAttributesResult(changesFound, resultedAttributes);
  }

  private UserAttributesMerger() {
    throw new IllegalStateException();
  }

}
