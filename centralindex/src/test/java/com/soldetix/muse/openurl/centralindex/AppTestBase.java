/*
 * Shared Spring Boot test setup. One set of local MongoDB and Solr stores starts when the class
 * loads and is kept for the whole JVM, and the app's data-store properties point at it. Every test
 * is wrapped by a reset of the configuration files plus a context refresh. Subclasses use mvc,
 * params() and login() to drive requests.
 */
package com.soldetix.muse.openurl.centralindex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.soldetix.muse.stubs.datastores.DataStoresLauncher;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Starts the local MongoDB and Solr with their seed records once, then the app against them.
 * The admin pages write the configuration files in the classpath folder, so each test starts and
 * ends with the shipped files.
 */
@SpringBootTest(properties = { "logging.level.org.apache.solr=WARN", "logging.level.org.springframework.data.mongodb.core.convert=WARN" })
@AutoConfigureMockMvc
abstract class AppTestBase {

	static final Path STATS_LOG = Paths.get("target", "stats.log");
	// This path is relative to the working directory, so tests must run from the module folder.
	private static final Path SHIPPED = Paths.get("..", "012_centralindex", "src", "main", "resources");
	private static final Path CLASSES = Paths.get("target", "classes");
	private static final DataStoresLauncher STORES;

	static {
		// Set during static initialization, before the Spring context of any subclass is built.
		System.setProperty("STATS_LOG_FILE", STATS_LOG.toString());
		((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
		try {
			STORES = new DataStoresLauncher().start(0, 0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The stores outlive each test class and are stopped only at JVM exit; a failing stop is
		// printed so shutdown carries on.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				STORES.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
	}

	@DynamicPropertySource
	static void dataStores(DynamicPropertyRegistry registry) {
		// These are method references, so the addresses are read only when the context asks for
		// them.
		registry.add("spring.data.mongodb.uri", STORES::getMongoUri);
		registry.add("spring.data.solr.host", STORES::getSolrUrl);
	}

	@Autowired
	MockMvc mvc;

	@Autowired
	ContextRefresher refresher;

	@BeforeEach
	@AfterEach
	void shippedConfiguration() throws IOException {
		try (Stream<Path> files = Files.list(SHIPPED)) {
			// Casting the stream's iterator to Iterable allows a for-each loop, so an IOException
			// from copy propagates without a lambda wrapper.
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".properties"))::iterator) {
				Files.copy(file, CLASSES.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Removes the map uploaded by the external link test.
		Files.deleteIfExists(CLASSES.resolve("providers").resolve("books.xml"));
		// Refreshing makes the beans pick up the restored files.
		refresher.refresh();
	}

	/**
	 * Adds the request parameters given as name, value pairs.
	 */
	static MockHttpServletRequestBuilder params(MockHttpServletRequestBuilder request, String... parameters) {
		// Expects an even count; an odd count throws ArrayIndexOutOfBoundsException at the last
		// name.
		for (int i = 0; i < parameters.length; i += 2) {
			request.param(parameters[i], parameters[i + 1]);
		}
		return request;
	}

	MockHttpSession login() throws Exception {
		// Login success is not checked; the returned session carries whatever the login request
		// established.
		return (MockHttpSession) mvc.perform(post("/openurl/appLogin").param("app_username", "admin").param("app_password", "admin"))
				.andReturn().getRequest().getSession();
	}
}
