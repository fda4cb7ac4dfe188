/*
 * Implements the user-import post-processing hook by only logging an info message; the imported
 * user is not touched.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.entity.User;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@Log4j2
public class PostProcessorUserImporterServiceStub implements PostProcessorUserImporterService {

	@Override
	public void postProcess(User user) {
		log.info("Imported user successfully was post processed.");
	}

}
