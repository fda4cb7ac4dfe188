/*
 * Drives the A-Z title list through MockMvc and checks the rendered page text. Most tests go
 * through atoz, which posts name/value pairs to /openurl/atoz and requires status 200 before any
 * content check. The hand-off test instead shares one MockHttpSession between a GET of
 * /openurl/goatoz and the redirected GET of /openurl/atoz. The counts asserted here describe the
 * data the application serves under test: four titles, three of them journals, one in German.
 */
package com.soldetix.muse.openurl.centralindex;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The A-Z title list: searches, start letters, facet filters, the hand-off from the link resolver
 * and the language switch.
 */
class AtozTest extends AppTestBase {

	/**
	 * The parameters alternate between names and values. Every call must answer 200 first, so a
	 * failing request shows up as a status mismatch, not as a missing string.
	 */
	private ResultActions atoz(String... parameters) throws Exception {
		return mvc.perform(params(post("/openurl/atoz"), parameters)).andExpect(status().isOk());
	}

	@Test
	void allTitlesWithFacets() throws Exception {
		// A query of * matches every title. The page shows the total, and the facet values with
		// their counts in brackets.
		atoz("query", "*").andExpect(content().string(allOf(containsString("4 titles"), containsString("Journal (3)"),
				containsString("German (1)"), containsString("title-2"), containsString("title-4"))));
	}

	@Test
	void queryAndExactPhrase() throws Exception {
		// allTheseWords needs both words but ignores their order. thisExactPhrase needs them in
		// sequence, so reversing the words finds nothing and the page says so.
		atoz("query", "Mathematics of", "typeOfSearch", "allTheseWords")
				.andExpect(content().string(allOf(containsString("1 titles"), containsString("title-2"), not(containsString("title-1")))));
		atoz("query", "Physical Chemistry", "typeOfSearch", "thisExactPhrase")
				.andExpect(content().string(allOf(containsString("title-1"), not(containsString("title-2")))));
		atoz("query", "Chemistry Physical", "typeOfSearch", "thisExactPhrase").andExpect(content().string(containsString("No records found.")));
	}

	@Test
	void emptyPageFieldShowsTheFirstPage() throws Exception {
		// An empty page value must behave like a missing one and show the first page. It must not
		// fail to parse.
		atoz("query", "Annals", "page", "").andExpect(content().string(allOf(containsString("1 titles"), containsString("title-2"))));
	}

	@Test
	void startLetterAndDigits() throws Exception {
		atoz("startWith", "A").andExpect(content().string(allOf(containsString("title-2"), not(containsString("title-1")))));
		// 0-9 groups the titles that begin with a digit, and only title-4 does.
		atoz("startWith", "0-9").andExpect(content().string(allOf(containsString("title-4"), containsString("1 titles"))));
	}

	@Test
	void facetFilters() throws Exception {
		// Each selected facet value narrows the * result to the titles that carry it.
		atoz("query", "*", "filterFacetLanguageSelected", "German")
				.andExpect(content().string(allOf(containsString("title-3"), containsString("1 titles"))));
		// Filtering to Journal leaves three of the four titles. title-3, the German one above, is
		// not among them.
		atoz("query", "*", "filterFacetTypeOfDocumentSelected", "Journal")
				.andExpect(content().string(allOf(containsString("3 titles"), not(containsString("title-3")))));
	}

	@Test
	void handOffFromTheLinkResolverKeepsItsRequest() throws Exception {
		// The same session must go with both requests. The redirect carries only sid, aspect and
		// lang, yet the title must still reach the A-Z page.
		MockHttpSession session = new MockHttpSession();
		// goatoz answers with a relative redirect that keeps sid and aspect and adds lang=en.
		mvc.perform(get("/openurl/goatoz").session(session).param("genre", "journal").param("title", "Annals").param("sid", "lib").param("aspect", "blue"))
				.andExpect(redirectedUrl("atoz?sid=lib&aspect=blue&lang=en"));
		// The page's form posts back to the v0.1 resolver, prefills the title from the session,
		// and uses the aspect as the prefix of a CSS class.
		mvc.perform(get("/openurl/atoz").session(session).param("sid", "lib").param("aspect", "blue").param("lang", "en"))
				.andExpect(content().string(allOf(containsString("action=\"v0.1\""), containsString("name=\"title\" value=\"Annals\""),
						containsString("class=\"blue-atoz\""))));
	}

	@Test
	void languageSwitch() throws Exception {
		// The changeLanguage action with lang=fr renders the French heading.
		atoz("query", "*", "lang", "fr", "action", "changeLanguage").andExpect(content().string(containsString("Liste A-Z")));
		// Arabic pages are marked right to left and carry a translated heading.
		atoz("query", "*", "lang", "ar").andExpect(content().string(allOf(containsString("dir=\"rtl\""), containsString("<h1>قائمة أ-ي</h1>"))));
		// The resolver page honours lang as well, down to the labels of its record details.
		mvc.perform(get("/openurl/v0.1").param("genre", "journal").param("title", "Annals of Mathematics").param("lang", "ar"))
				.andExpect(content().string(allOf(containsString("dir=\"rtl\""), containsString("<h1>البحث عن النص الكامل</h1>"),
						containsString("<dt>ردمد</dt>"))));
	}
}
