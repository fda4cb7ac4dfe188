/*
 * Loads a user's attributes from the repository in read-only transactions. It returns them either
 * as the raw list or converted into a map by AttributeMapper.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.entity.Attribute;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.mapper.AttributeMapper;
import com.soldetix.muse.idm.repository.AttributeRepository;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor
public class AttributeServiceImpl implements AttributeService {

	private final AttributeRepository attributeRepository;

	@Override
	@Transactional(readOnly = true)
	public List<Attribute> findByUser(User user) {
		// A null user fails at once with NullPointerException, before any query runs.
		Objects.requireNonNull(user, "Null user not allowed");
		return attributeRepository.findByUser(user);
	}

	@Override
	@Transactional(readOnly = true)
	public Map<String, Attribute> getAttributes(User user) {
		// Goes through findByUser so that the null check applies here too; the map keys are chosen
		// by AttributeMapper.toMap.
		List<Attribute> foundAttributesByUser = findByUser(user);
		return AttributeMapper.toMap(foundAttributesByUser);
	}
}
