/*
 * Drives the admin web layer through MockMvc: it logs in, saves settings on the admin pages and
 * mostly posts refresh-config before checking that public OpenURL, A–Z, login and error pages
 * reflect the change. The save helper sends a CSRF-protected POST built from alternating name and
 * value arguments. The saveGeneral helper starts from a copy of GENERAL, so every general field is
 * sent on each save. Authentication tests then run anonymous requests under JWT and IP modes, and
 * other tests cover external links, URL rewriting, themes, display fields and the error page
 * texts.
 */
package com.soldetix.muse.openurl.centralindex;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Admin login, each admin page's save followed by refresh-config, and the error pages.
 */
class AdminTest extends AppTestBase {

	/**
	 * This journal query is used by the authentication, rewriting and external-link tests. Its hit
	 * links to journals/title-2.
	 */
	private static final String JOURNAL = "/openurl/v0.1?genre=journal&title=Annals of Mathematics";
	/** A title word of three seed titles; with at most two results, two records match */
	private static final String TITLE_WORD = "/openurl/v0.1?genre=journal&title=of";
	/** The shipped general settings */
	private static final String[] GENERAL = { "maxResults", "50", "perPage", "10", "clientCustomPages", "", "defaultLanguage", "en",
			"mongoDateFormats", "yyyy-MM-dd;yyyy-MM;yyyy", "suggestions", "true", "showAtoZLink", "true", "externalLinks", "true" };

	private ResultActions save(MockHttpSession session, String path, String... parameters) throws Exception {
		// Arguments alternate name, value and become request parameters through params. The
		// session carries the login, and csrf() adds the token without which the POST is refused,
		// as adminChangesNeedTheTokenThatTheAdminPagesCarry shows.
		return mvc.perform(params(post("/openurl/admin/" + path).session(session).with(csrf()), parameters));
	}

	private void refresh(MockHttpSession session) throws Exception {
		// Tests that check a saved general, authentication, rewriting or theme setting on a public
		// page post this after saving and before checking. A 200 status is required.
		mvc.perform(post("/openurl/refresh-config").session(session).with(csrf())).andExpect(status().isOk());
	}

	/**
	 * Saves the shipped general settings with the given name, value pairs changed, then refreshes.
	 */
	private void saveGeneral(MockHttpSession session, String... changed) throws Exception {
		// Cloning keeps GENERAL unchanged for later calls.
		String[] settings = GENERAL.clone();
		for (int i = 0; i < changed.length; i += 2) {
			// Names and values alternate, so indexOf finds the name and +1 addresses its value.
			// For example, "perPage" sits at index 2, so its value at index 3 changes from "10" to
			// "1". Each changed name must be one of GENERAL's names, and changed must hold whole
			// pairs.
			settings[Arrays.asList(settings).indexOf(changed[i]) + 1] = changed[i + 1];
		}
		save(session, "updateGeneralConfiguration", settings).andExpect(content().string("success"));
		refresh(session);
	}

	private String page(String path) throws Exception {
		// No session is passed, so the page is fetched as an anonymous visitor, and it must answer
		// 200.
		return mvc.perform(get(path)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	@Test
	void loginGuardsEveryAdminPage() throws Exception {
		// A pattern is used because the redirect to the login page is an absolute URL. The
		// refresh-config POST has a token but no session, and it is redirected the same way.
		mvc.perform(get("/openurl/admin/generalConfiguration")).andExpect(redirectedUrlPattern("**/openurl/login"));
		mvc.perform(post("/openurl/refresh-config").with(csrf())).andExpect(redirectedUrlPattern("**/openurl/login"));
		// A wrong password redirects back to the login page with an error flag, not to an admin
		// page.
		mvc.perform(post("/openurl/appLogin").param("app_username", "admin").param("app_password", "wrong"))
				.andExpect(redirectedUrl("/openurl/login?error"));
		MockHttpSession session = login();
		// After login, each of these eight admin pages answers 200.
		for (String page : new String[] { "generalConfiguration", "authentication", "externalLinks", "rewriteUrl",
				"linkresolverCssTheme", "linkresolverDisplayFields", "atozCssTheme", "atozDisplayFields" }) {
			mvc.perform(get("/openurl/admin/" + page).session(session)).andExpect(status().isOk());
		}
	}

	@Test
	void generalSettingsSaveAndRefresh() throws Exception {
		MockHttpSession session = login();
		// Every general field changes here: 7 results, 5 per page, one date format, and
		// suggestions, the A–Z link and external links all off.
		save(session, "updateGeneralConfiguration", "maxResults", "7", "perPage", "5", "clientCustomPages", "", "defaultLanguage", "en",
				"mongoDateFormats", "yyyy", "suggestions", "false", "showAtoZLink", "false", "externalLinks", "false")
				.andExpect(content().string("success"));
		refresh(session);
		// The admin form shows the saved maxResults of 7 as its value.
		mvc.perform(get("/openurl/admin/generalConfiguration").session(session)).andExpect(content().string(containsString("value=\"7\"")));
		// With suggestions, showAtoZLink and externalLinks set to false, an article miss that
		// names a known journal must contain none of the three checked texts.
		mvc.perform(get("/openurl/v0.1?genre=article&atitle=Unknown&title=Annals of Mathematics"))
				.andExpect(content().string(allOf(not(containsString("Related records")), not(containsString("goatoz")),
						not(containsString("Search the library catalogue")))));
	}

	@Test
	void recordsPerPage() throws Exception {
		// maxResults 2 and perPage 1 split the two TITLE_WORD matches over two pages of one record
		// each.
		saveGeneral(login(), "maxResults", "2", "perPage", "1");
		String first = page(TITLE_WORD);
		assertThat(StringUtils.countMatches(first, "class=\"record\"")).isEqualTo(1);
		// The first page carries a page=2 form field and keeps the title parameter for the next
		// request.
		assertThat(first).contains("name=\"page\" value=\"2\"", "name=\"title\" value=\"of\"");
		String second = page(TITLE_WORD + "&page=2");
		assertThat(StringUtils.countMatches(second, "class=\"record\"")).isEqualTo(1);
		// Page 2 offers page 1 but no page 3, because only two results are kept.
		assertThat(second).contains("name=\"page\" value=\"1\"").doesNotContain("value=\"3\"");
		// The record ids differ, so page 2 does not repeat the record from page 1.
		assertThat(StringUtils.substringBetween(second, "data-id=\"", "\"")).isNotEqualTo(StringUtils.substringBetween(first, "data-id=\"", "\""));
	}

	@Test
	void nonNumericRecordsPerPageIsNotUsedForPaging() throws Exception {
		// perPage "ten" is not a number. Both results allowed by maxResults 2 appear on one page,
		// with no page field.
		saveGeneral(login(), "maxResults", "2", "perPage", "ten");
		String all = page(TITLE_WORD);
		assertThat(StringUtils.countMatches(all, "class=\"record\"")).isEqualTo(2);
		assertThat(all).doesNotContain("name=\"page\"");
	}

	@Test
	void clientCustomPagesAreLinkedFromThePages() throws Exception {
		// The two page URLs are separated by a semicolon and a space. The hrefs are checked
		// without the space, so the list is split with the space trimmed.
		saveGeneral(login(), "clientCustomPages", "http://127.0.0.1/help.html; http://127.0.0.1/contact.html");
		for (String path : new String[] { JOURNAL, "/openurl/atoz", "/openurl/login" }) {
			// The links appear on the link resolver, A–Z and login pages alike.
			assertThat(page(path)).contains("href=\"http://127.0.0.1/help.html\"", "href=\"http://127.0.0.1/contact.html\"");
		}
	}

	@Test
	void coverageDatesOfTheAtozListReadInTheSavedFormats() throws Exception {
		String annals = "/openurl/atoz?query=Annals";
		// With the shipped formats, coverage dates read as month/day/year, 01/01/1884.
		assertThat(page(annals)).contains("01/01/1884 (Vol.1, No.1) - 12/31/2015 (Vol.182, No.3)");
		saveGeneral(login(), "mongoDateFormats", "yyyy");
		// After the formats are saved as "yyyy" and refreshed, the same dates read as 1884-01-01.
		assertThat(page(annals)).contains("1884-01-01 (Vol.1, No.1) - 2015-12-31 (Vol.182, No.3)");
	}

	@Test
	void adminChangesNeedTheTokenThatTheAdminPagesCarry() throws Exception {
		MockHttpSession session = login();
		String page = mvc.perform(get("/openurl/admin/generalConfiguration").session(session)).andReturn().getResponse().getContentAsString();
		// The admin page embeds its CSRF token in a hidden _csrf field, and the token is cut out
		// of the HTML.
		String token = StringUtils.substringBetween(page, "name=\"_csrf\" value=\"", "\"");
		// Without a token, the save is refused with 403 even though the session is logged in.
		mvc.perform(params(post("/openurl/admin/updateGeneralConfiguration").session(session), GENERAL)).andExpect(status().isForbidden());
		// The same save succeeds once the token is sent as the _csrf form parameter.
		mvc.perform(params(post("/openurl/admin/updateGeneralConfiguration").session(session).param("_csrf", token), GENERAL))
				.andExpect(content().string("success"));
		// refresh-config also accepts the token in the X-CSRF-TOKEN header.
		mvc.perform(post("/openurl/refresh-config").session(session).header("X-CSRF-TOKEN", token)).andExpect(status().isOk());
	}

	@Test
	void providerDisplayIsSavedInTheFile() throws Exception {
		// The parameter name providerDispay is the one this endpoint reads. The save redirects to
		// the externalLinks page, with no refresh.
		save(login(), "updateProviderDisplay", "providerDispay", "library").andExpect(redirectedUrl("externalLinks"));
		Properties saved = new Properties();
		// The save is checked by reading the properties file back from target/classes, where it is
		// written. Both the display setting and the description of the library provider must be
		// there.
		try (Reader in = Files.newBufferedReader(Paths.get("target", "classes", "linkresolver-service-providers.properties"))) {
			saved.load(in);
		}
		assertThat(saved).containsEntry("service.provider-display", "library")
				.containsEntry("service.provider.library.description", "Search the library catalogue");
	}

	@Test
	void jwtAndIpAuthentication() throws Exception {
		MockHttpSession session = login();
		// These admin fields are shared by both authentication saves, and concat appends the
		// fields of each mode.
		String[] admin = { "username", "admin", "password", "admin", "adminIpAllowList", "127.0.0.1", "adminIpDenyList", "" };
		save(session, "saveAuthentication", concat(admin, "type", "JWT", "jwtSecretKey", "s3cret", "jwtTokenParam", "token",
				"ipListAllow", "", "ipListDeny", "")).andExpect(content().string("success"));
		refresh(session);
		// In JWT mode, a request without the token parameter is forwarded to /error with this
		// message.
		mvc.perform(get(JOURNAL)).andExpect(forwardedUrl("/error")).andExpect(request().attribute("errormsg", "No JWT token found in the request."));
		// A token signed with HS256 and the same key as the saved jwtSecretKey gets through to the
		// result page.
		String token = Jwts.builder().setSubject("library").signWith(SignatureAlgorithm.HS256, "s3cret".getBytes()).compact();
		mvc.perform(get(JOURNAL).param("token", token)).andExpect(content().string(containsString("journals/title-2")));
		// A token signed with a different key is rejected with the signature message.
		String forged = Jwts.builder().setSubject("library").signWith(SignatureAlgorithm.HS256, "other".getBytes()).compact();
		mvc.perform(get(JOURNAL).param("token", forged)).andExpect(request().attribute("errormsg", "Invalid JWT signature."));

		save(session, "saveAuthentication", concat(admin, "type", "IP", "jwtSecretKey", "s3cret", "jwtTokenParam", "token",
				"ipListAllow", "10.1.1.1", "ipListDeny", "")).andExpect(content().string("success"));
		refresh(session);
		// In IP mode, the allow list holds one other address, so the default MockMvc client, seen
		// as localhost, is refused.
		mvc.perform(get(JOURNAL)).andExpect(forwardedUrl("/error")).andExpect(request().attribute("errormsg", "IP address is not allowed: localhost"));
		// The post-processor sets both the remote address and the remote host to the allowed
		// address, and the result page is shown.
		mvc.perform(get(JOURNAL).with(r -> { r.setRemoteAddr("10.1.1.1"); r.setRemoteHost("10.1.1.1"); return r; }))
				.andExpect(content().string(containsString("journals/title-2")));
	}

	@Test
	void externalLinkWithUploadedMap() throws Exception {
		MockHttpSession session = login();
		// The map is uploaded as the transformationMapFile part. Its FIELD holds a
		// ${parameter('isbn')} template that is filled from the request's isbn.
		MockMultipartFile map = new MockMultipartFile("transformationMapFile", "books.xml", "text/xml",
				"<FIELDS><FIELD name=\"isbn\">${parameter('isbn')}</FIELD></FIELDS>".getBytes());
		mvc.perform(multipart("/openurl/admin/saveExternalLink").file(map).session(session).with(csrf()).param("name", "books")
				.param("description", "Find the book").param("searchUrl", "http://127.0.0.1/books").param("httpMethod", "GET")
				.param("rewrittingActive", "false")).andExpect(content().string("success"));
		// No refresh is posted, and the book page still shows the new link with a hidden isbn
		// field carrying the requested ISBN.
		mvc.perform(get("/openurl/v0.1?genre=book&title=Handbook of Carbon Materials&isbn=9783980335058"))
				.andExpect(content().string(allOf(containsString("Find the book"), containsString("name=\"isbn\" value=\"9783980335058\""))));
	}

	@Test
	void externalLinkSentByPostCarriesNoToken() throws Exception {
		MockHttpSession session = login();
		save(session, "saveExternalLink", "name", "library", "description", "Search the library catalogue", "searchUrl",
				"http://127.0.0.1/catalog/search", "httpMethod", "POST", "transformationMap", "library-catalog.xml", "rewrittingActive", "false")
				.andExpect(content().string("success"));
		// The link form posts to the catalogue search URL, and even with a logged-in session it
		// carries no _csrf field, so the application's token is not sent to the external site.
		mvc.perform(get(JOURNAL).session(session)).andExpect(content().string(allOf(containsString("method=\"POST\""),
				containsString("action=\"http://127.0.0.1/catalog/search\""), not(containsString("_csrf")))));
	}

	@Test
	void urlRewriting() throws Exception {
		MockHttpSession session = login();
		// The identifier URL template places the record's link, URL-encoded by encodeURLParam,
		// into the qurl parameter behind the proxy prefix.
		save(session, "updateRewriteURL", "urlRewritingActive", "true", "proxyPrefix", "http://127.0.0.1:9797",
				"identifierURL", "http://127.0.0.1:9797/login?qurl=#{encodeURLParam(${FIELD_VALUE})}").andExpect(content().string("success"));
		refresh(session);
		// In the rewritten href, ":" is encoded as %3A and "/" as %2F.
		mvc.perform(get(JOURNAL)).andExpect(content().string(
				containsString("href=\"http://127.0.0.1:9797/login?qurl=http%3A%2F%2Fpublisher.example.org%2Fjournals%2Ftitle-2\"")));
	}

	@Test
	void themesAndDisplayFields() throws Exception {
		MockHttpSession session = login();
		// The same theme fields are saved for both the link resolver and the A–Z list.
		String[] theme = { "applicationName", "lib1", "bodyClass", "lib1-body", "baseCssPrefix", "lib1", "integrationCss", "" };
		save(session, "linkresolverSaveCssTheme", theme).andExpect(redirectedUrl("linkresolverCssTheme"));
		save(session, "atozSaveCssTheme", theme).andExpect(redirectedUrl("atozCssTheme"));
		// Each page's save redirects back to that page.
		save(session, "linkresolverSaveField", "fieldName", "issue", "mongoJsonPath", "$.issue", "i18nLabel", "label.issue")
				.andExpect(redirectedUrl("linkresolverDisplayFields"));
		save(session, "atozSaveField", "fieldName", "language", "mongoJsonPath", "$.language", "i18nLabel", "atoz.language")
				.andExpect(redirectedUrl("atozDisplayFields"));
		// After the refresh, requests with sid=lib1 use the lib1 theme's body class and show the
		// added fields under the labels Issue and Language.
		refresh(session);
		mvc.perform(get("/openurl/v0.1?genre=article&atitle=Quantum Effects in Graphene&volume=14&sid=lib1"))
				.andExpect(content().string(allOf(containsString("class=\"lib1-body\""), containsString("<dt>Issue</dt>"))));
		mvc.perform(get("/openurl/atoz?query=*&sid=lib1"))
				.andExpect(content().string(allOf(containsString("class=\"lib1-body\""), containsString("<dt>Language</dt>"))));
	}

	@Test
	void errorPages() throws Exception {
		// The error page chooses its text from the status code request attribute. For 401, it also
		// shows the errormsg attribute.
		mvc.perform(get("/error").requestAttr("javax.servlet.error.status_code", 404)).andExpect(content().string(containsString("Page not found")));
		mvc.perform(get("/error").requestAttr("javax.servlet.error.status_code", 500)).andExpect(content().string(containsString("Server error")));
		mvc.perform(get("/error").requestAttr("javax.servlet.error.status_code", 401).requestAttr("errormsg", "IP address is not allowed"))
				.andExpect(content().string(allOf(containsString("Access denied"), containsString("IP address is not allowed"))));
	}

	private static String[] concat(String[] first, String... second) {
		// copyOf pads with nulls up to the combined length, and arraycopy fills that tail. Eight
		// admin items plus ten mode items give eighteen.
		String[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}
}
