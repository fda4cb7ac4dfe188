/*
 * Rebuilds the Spring application context at runtime and reports the outcome as a ResponseDto
 * message instead of throwing. The root context is taken from the servlet context, its cached
 * singletons are destroyed, and it is refreshed. The web context passed in is refreshed
 * afterwards, but only when it is a refreshable type. Any exception during these steps is logged
 * and turned into an error message that carries the exception's text. Building either message
 * relies on internationalizationUtils having been injected through the setter.
 */
package com.soldetix.muse.idm.service;

import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;

import java.util.Objects;

import javax.servlet.ServletContext;

import lombok.NoArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AbstractRefreshableWebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Service
@NoArgsConstructor
public class ConfigurationService {
	private static final Logger log = LogManager.getLogger(ConfigurationService.class);

	private InternationalizationUtils internationalizationUtils;

	public ResponseDto<Object> refreshConfiguration(ServletContext servletContext,
			WebApplicationContext webApplicationContext) {
		ResponseDto<Object> responseDto = new ResponseDto<Object>();
		try {
			// The cast assumes the root context is configurable; a context that is not throws
			// ClassCastException, which the catch below turns into an error message.
			ConfigurableApplicationContext applicationContext = (ConfigurableApplicationContext) WebApplicationContextUtils
					.getWebApplicationContext(servletContext);
			// With no root context registered, nothing is refreshed, but the success message is
			// still added.
			if (Objects.nonNull(applicationContext)) {
				// Drop all cached singletons so the refresh rebuilds every bean
				DefaultSingletonBeanRegistry registry = (DefaultSingletonBeanRegistry) applicationContext
						.getBeanFactory();
				registry.destroySingletons();
				applicationContext.refresh();

				// A web context of any other type is left unrefreshed.
				if (webApplicationContext instanceof AbstractRefreshableWebApplicationContext) {
					((AbstractRefreshableWebApplicationContext) webApplicationContext).refresh();
				}
			}
			responseDto.addSuccessMessage(internationalizationUtils
					.getMessage(internationalizationUtils.getMessage("refresh_configuration.success")));
		} catch (Exception exception) {
			log.error("Failed to refresh configuration", exception);
			responseDto.addErrorMessage(internationalizationUtils.getMessage(internationalizationUtils
					.getMessage("refresh_configuration.failed", exception.getMessage())));
		}

		return responseDto;
	}

	/**
	 * Setter injection is needed here because the class has only a no-argument constructor.
	 */
	@Autowired
	public void setInternationalizationUtils(InternationalizationUtils internationalizationUtils) {
		this.internationalizationUtils = internationalizationUtils;
	}
}
