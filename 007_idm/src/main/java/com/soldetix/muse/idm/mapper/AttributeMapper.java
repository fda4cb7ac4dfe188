package com.soldetix.muse.idm.mapper;

import com.soldetix.muse.idm.descriptor.UserAttributesDescriptorService;
import com.soldetix.muse.idm.entity.Attribute;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.security.SecurityUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Static helpers that convert between attribute lists, attribute maps and name-to-value string
 * maps.
 */
public final class AttributeMapper {

  /**
   * Converts a list of {@code Attribute}s to a map of {@code Attribute}s where the key is the attribute's name.
   * <p>
   * If there are two elements in the list with the same attribute name an {@code IllegalStateException} will be thrown.
   *
   * @param attributes list of attributes
   * @return map of attributes
   */
  public static Map<String, Attribute> toMap(final List<Attribute> attributes) {
    if (CollectionUtils.isNotEmpty(attributes)) {
      // Null elements are skipped. The map is keyed by each attribute's own name.
      return attributes.stream()
          .filter(Objects::nonNull)
          .collect(Collectors.toMap(Attribute::getName, e -> e));
    } else {
      // Null or empty input gives an empty map, never null.
      return com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptyMap();
    }
  }

  /**
   * Converts map of {@code Attribute}s to a map of {@code String}s where the key is the attribute's name and the value is the attribute's value.
   *
   * @param attributes the map of {@code Attribute}s to convert to a map of {@code String}s
   * @return the result map
   */
  public static Map<String, String> toMap(final Map<String, Attribute> attributes) {
    if (MapUtils.isNotEmpty(attributes)) {
      // The input map's keys are ignored; result keys come from Attribute::getName.
      // An attribute whose value is null is kept with a null value.
      return attributes.values().stream()
          .filter(Objects::nonNull)
          .collect(HashMap<String, String>::new, (m, a) -> m.put(a.getName(), a.getValue()), Map::putAll);
    } else {
      return com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptyMap();
    }
  }

  /**
   * Converts a map of {@code String}s to a map of {@code Attribute}s where the key is the attribute's name and the value is the attribute's value.
   * <p>
   * If {@code null} is passed as argument this method will return an empty map.
   *
   * @param attributes the map of {@code String}s to convert to a map of {@code Attribute}s
   * @param user       the user to which each Attribute should be associated, when converted
   * @return the result map
   */
  public static Map<String, Attribute> toMap(final Map<String, String> attributes, final User user) {
    if (MapUtils.isNotEmpty(attributes)) {
      final Map<String, Attribute> result = new HashMap<>();

      for (Map.Entry<String, String> entry : attributes.entrySet()) {
        final String attributeName = entry.getKey();
        final String attributeValue = entry.getValue();

        // Every new Attribute is linked to the given user, which may be null.
        result.put(attributeName, new Attribute(attributeName, attributeValue, user));
      }
      return result;
    } else {
      return com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptyMap();
    }
  }

  /**
   * Adds the attribute name value pair in the given user's attributes map.
   *
   * @param user           the user to which the attributes map will be altered
   * @param attributeName  the name of the attribute to be added
   * @param attributeValue the value of the attribute to be added
   * @return the result map
   */
  public static Map<String, Attribute> addAttribute(final User user, final String attributeName, final String attributeValue) {
    // A null user gives an empty map instead of an exception.
    if (Objects.isNull(user)) {
      return com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptyMap();
    }

    // The result is a new map, so the user's own map is left unchanged. The Attribute objects it
    // holds are still shared with the result.
    final Map<String, Attribute> result = new HashMap<>();

    final Map<String, Attribute> userAttributes = user.getAttributes();

    if (MapUtils.isNotEmpty(userAttributes)) {
      result.putAll(userAttributes);
    }
    // An existing attribute with the same name is replaced, not merged.
    result.put(attributeName, new Attribute(attributeName, attributeValue, user));

    return result;
  }

  /**
   * When current user is authenticated as user (not as admin or internally) it filters out from {@code userAttributes} all the attributes
   * that are specified in the user attributes descriptor as "adminOnly".
   * <p>
   * If current user is admin or if the authentication is done internally, it returns all the {@code userAttributes}.
   * <p>
   * If none of the above applies or {@code adminOnlyAttributeNames} is {@code null} then it will return all {@code userAttributes}.
   *
   * @param userAttributesDescriptorService the user attributes descriptor service
   * @param userAttributes                  map of user attributes from which are are going to be filtered only
   *                                        the authenticated user's accessible ones
   * @return a map representing the filtered {@code userAttributes} or the original {@code userAttributes}
   */
  public static Map<String, String> filterAndMapByAdminOnly(final UserAttributesDescriptorService userAttributesDescriptorService,
                                                            final Map<String, Attribute> userAttributes) {
    if (MapUtils.isEmpty(userAttributes)) {
      return com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptyMap();
    }

    // Only a plain user session is filtered. Admin or internal authentication returns every
    // attribute.
    if (SecurityUtils.isCurrentUserAuthenticatedOnlyAsUser()) {
      final Set<String> adminOnlyAttributeNames = userAttributesDescriptorService.getAdminOnlyAttributeNames();

      return filterAndMapByAdminOnly(userAttributes, adminOnlyAttributeNames);
    } else {
      return toMap(userAttributes);
    }
  }

  /**
   * It filters out from {@code userAttributes} all the attributes with names present in the {@code adminOnlyAttributeNames} collection.
   * <p>
   * If {@code adminOnlyAttributeNames} is {@code null} then it will return all {@code userAttributes}.
   *
   * @param userAttributes          map of user attributes from which are are going to be filtered only
   *                                the user's accessible ones
   * @param adminOnlyAttributeNames list with names of attributes to be filtered out
   * @return a map representing the filtered {@code userAttributes} or the original {@code userAttributes}
   */
  static Map<String, String> filterAndMapByAdminOnly(final Map<String, Attribute> userAttributes, final Set<String> adminOnlyAttributeNames) {
    if (MapUtils.isEmpty(userAttributes)) {
      return com.soldetix.muse.idm.utils.CollectionUtils.modifiableEmptyMap();
    }

    if (CollectionUtils.isEmpty(adminOnlyAttributeNames)) {
      return toMap(userAttributes);
    }

    // Entries are removed from the caller's map itself, so the caller's userAttributes also loses
    // the admin-only attributes.
    adminOnlyAttributeNames.forEach(userAttributes::remove);

    return toMap(userAttributes);
  }

  private AttributeMapper() {
    // Throwing here also blocks creating an instance through reflection.
    throw new IllegalStateException();
  }
}
