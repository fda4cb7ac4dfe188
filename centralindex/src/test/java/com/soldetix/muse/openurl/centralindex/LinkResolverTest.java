/*
 * Sends OpenURL 0.1 GET requests through resolve and checks the rendered page against the seeded
 * records: journals by title and ISSN, articles narrowed by volume, books by ISBN, and the
 * fallback to a related journal. Several tests also read STATS_LOG for the JSON line written for
 * the request. coverageWithNumericVolumeAndIssue changes a stored title through MongoTemplate and
 * puts the string values back in finally, so later tests see the original data. The last test
 * posts the two statistics beacons directly.
 */
package com.soldetix.muse.openurl.centralindex;

import java.nio.file.Files;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.web.servlet.ResultActions;

import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * OpenURL 0.1 resolving for several genres, the statistics it logs and the two beacons.
 */
class LinkResolverTest extends AppTestBase {

	private ResultActions resolve(String... parameters) throws Exception {
		// Arguments alternate name, value. A 200 status is required even when the page reports no
		// records.
		return mvc.perform(params(get("/openurl/v0.1"), parameters)).andExpect(status().isOk());
	}

	@Autowired
	MongoTemplate mongo;

	@Test
	void journalWithPrefixedIssnIsFoundWithItsCoverageProductAndExternalLink() throws Exception {
		// The ISSN's "ISSN " prefix does not stop the match on title-1. The page shows its link,
		// coverage start, collection and a search form filled with the title.
		resolve("genre", "journal", "title", "Journal of Physical Chemistry", "issn", "ISSN 1932-7447")
				.andExpect(content().string(containsString("href=\"http://publisher.example.org/journals/title-1\"")))
				.andExpect(content().string(containsString("2007-01-01 (Vol.111, No.1)")))
				.andExpect(content().string(containsString("Science Journals Collection")))
				.andExpect(content().string(containsString("name=\"q\" value=\"Journal of Physical Chemistry\"")));
		// The query is logged with code 100, and its parameters start with the genre.
		assertThat(Files.readString(STATS_LOG)).contains("\"logEntryCode\":100,\"queryParameters\":{\"genre\":\"journal\"");
	}

	@Test
	void coverageWithNumericVolumeAndIssue() throws Exception {
		Document title = new Document("_id", "title-1");
		// The first coverage's volume and issue become numbers. The page must render the same
		// coverage as with the stored strings.
		mongo.getCollection("titles").updateOne(title, combine(set("coverages.0.firstVolume", 111), set("coverages.0.firstIssue", 1)));
		try {
			resolve("genre", "journal", "title", "Journal of Physical Chemistry", "issn", "1932-7447")
					.andExpect(content().string(containsString("2007-01-01 (Vol.111, No.1)")));
		} finally {
			// The string values "111" and "1" are restored even if the assertion fails.
			mongo.getCollection("titles").updateOne(title, combine(set("coverages.0.firstVolume", "111"), set("coverages.0.firstIssue", "1")));
		}
	}

	@Test
	void articleIsNarrowedByVolume() throws Exception {
		// Volume 12 keeps doc-1 and leaves out doc-2.
		resolve("genre", "article", "atitle", "Quantum Effects in Graphene", "issn", "1932-7447", "volume", "12")
				.andExpect(content().string(containsString("articles/doc-1")))
				.andExpect(content().string(not(containsString("articles/doc-2"))));
	}

	@Test
	void bookIsFoundByIsbn10AsEan() throws Exception {
		// The ISBN-10 is found despite its prefix, hyphens and trailing text, and is shown as the
		// EAN 9783980335058. That EAN is 978 plus 398033505, with check digit 8, since the
		// weighted sum 122 needs 8 to reach 130.
		resolve("genre", "book", "title", "Handbook of Carbon Materials", "isbn", "ISBN 3-9803350-5-4 kart.")
				.andExpect(content().string(containsString("books/doc-3")))
				.andExpect(content().string(containsString("9783980335058")));
	}

	@Test
	void articleMissFallsBackToTheRelatedJournal() throws Exception {
		// The unknown article gives no records, but the journal named by title and ISSN is offered
		// as a related record and logged with code 102.
		resolve("genre", "article", "atitle", "Unknown Paper", "title", "Journal of Physical Chemistry", "issn", "1932-7447")
				.andExpect(content().string(containsString("No records found.")))
				.andExpect(content().string(containsString("Related records")))
				.andExpect(content().string(containsString("journals/title-1")));
		assertThat(Files.readString(STATS_LOG)).contains("\"logEntryCode\":102");
	}

	@Test
	void invalidIssnFindsNothing() throws Exception {
		// The ISSN 1234-1234 fails its check digit: weights 8 to 2 give 86, 86 mod 11 is 9 and
		// 11−9 is 2, not 4. The title matches title-1 yet nothing is returned.
		resolve("genre", "journal", "title", "Journal of Physical Chemistry", "issn", "1234-1234")
				.andExpect(content().string(containsString("No records found.")))
				.andExpect(content().string(not(containsString("journals/title-1"))));
	}

	@Test
	void titleWithPlusAndPercentSignsIsKeptAsSent() throws Exception {
		// The + and % signs go in as a raw parameter value and must appear unchanged in the
		// heading.
		resolve("genre", "journal", "title", "C++ Report, 100% online").andExpect(content().string(containsString("<h2>C++ Report, 100% online</h2>")));
	}

	@Test
	void beaconsWriteStatistics() throws Exception {
		// The record beacon logs its code as the string "200" together with the record's title.
		// The external-link beacon logs code 201 with the link's description.
		mvc.perform(post("/openurl/recordStatistics").param("id", "doc-3").param("logEntryCode", "200")).andExpect(status().isOk());
		mvc.perform(post("/openurl/externalLinksStatistics").param("externalLinksId", "library")).andExpect(status().isOk());
		assertThat(Files.readString(STATS_LOG))
				.contains("\"logEntryCode\":\"200\"", "\"title\":\"Handbook of Carbon Materials\"")
				.contains("\"logEntryCode\":201,\"externlLink\":\"Search the library catalogue\"");
	}
}
