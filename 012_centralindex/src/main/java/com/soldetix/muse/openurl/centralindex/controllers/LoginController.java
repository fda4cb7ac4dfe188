/*
 * Serves the login page. A GET on /login under the configured root path renders the "login" view,
 * and the client's custom page settings are the only model attribute it adds.
 */
package com.soldetix.muse.openurl.centralindex.controllers;

import com.soldetix.muse.openurl.centralindex.config.PageDisplayConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(path = "${root.path}")
@Scope
public class LoginController {

	@Autowired
	private PageDisplayConfiguration pageDisplayConfig;

	@GetMapping("/login")
	public String adminPage(Model model) {

		model.addAttribute("clientCustomPages", pageDisplayConfig.getClientCustomPages());
		return "login";
	}
}
