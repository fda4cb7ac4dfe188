/*
 * Declares lookups of a user's attributes, either as a list or as a map keyed by string.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.entity.Attribute;
import com.soldetix.muse.idm.entity.User;

import java.util.List;
import java.util.Map;

public interface AttributeService {
	List<Attribute> findByUser(User user);

	Map<String, Attribute> getAttributes(User user);
}
