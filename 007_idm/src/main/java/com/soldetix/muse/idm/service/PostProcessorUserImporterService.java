package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.entity.User;

/**
 * Single abstract method, so an implementation can be supplied as a lambda.
 */
@FunctionalInterface
public interface PostProcessorUserImporterService {

	/**
	 * Do post processor to just saved user.
	 *
	 * @param user
	 *            user to post process, not null.
	 */
	void postProcess(User user);

}
