package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.entity.PersistentLogins;
import com.soldetix.muse.idm.entity.User;

import java.util.List;

/**
 * Tokens are stored per username. The implementation uses the user's email as that name, and
 * deleting a token also ends its session.
 */
public interface RememberMeTokensService {

	/**
	 * Retrieve all user's tokens.
	 *
	 * @param principalName user's principal name.
	 * @return {@link List} of user's tokens.
	 */
	List<PersistentLogins> getAllUserTokens(String principalName);

	/**
	 * Count all user tokens persisted in database.
	 *
	 * @param user the user to count user's tokens.
	 * @return the number of tokens.
	 */
	long countRememberMeTokens(User user);

	/**
	 * Delete list of tokens.
	 *
	 * @param selectedSeriesCollection the series collection
	 */
	void deleteTokens(List<String> selectedSeriesCollection);

}
