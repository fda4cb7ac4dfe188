/*
 * Stand-in for the MongoDB server and the Solr server that the central index app (012) reads.
 * Neither is packaged here, so this launcher runs the served packages in one process:
 * de.bwaldvogel mongo-java-server (in memory) and solr-core 8.11 (JettySolrRunner over HTTP, with
 * the cores "documents" and "titles"), both on 127.0.0.1, then loads the seed records found in
 * the resources folder "seed" (one JSON document per line).
 */
package com.soldetix.muse.stubs.datastores;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.bson.Document;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class DataStoresLauncher {

	public static final String DATABASE = "centralindex";
	private static final String[] SOLR_FILES = { "solr.xml", "configsets/central/conf/solrconfig.xml",
			"configsets/central/conf/schema.xml", "documents/core.properties", "titles/core.properties" };
	private static final String[] MONGO_COLLECTIONS = { "documents", "titles", "products" };
	private static final String[] SOLR_CORES = { "documents", "titles" };

	private MongoServer mongoServer;
	private JettySolrRunner solrRunner;

	/**
	 * Starts both servers on 127.0.0.1 and loads the seed records. Port 0 takes a free port.
	 */
	public DataStoresLauncher start(int mongoPort, int solrPort) throws Exception {
		// Each start makes a fresh in-memory MongoDB backend and a new temporary Solr home, then
		// reseeds both. Nothing written while the launcher runs survives a restart, unlike real
		// MongoDB and Solr servers, which keep their data on disk.
		mongoServer = new MongoServer(new MemoryBackend());
		mongoServer.bind("127.0.0.1", mongoPort);
		Path solrHome = Files.createTempDirectory("solr-home");
		for (String file : SOLR_FILES) {
			Path target = solrHome.resolve(file);
			Files.createDirectories(target.getParent());
			try (InputStream in = resource("solr/" + file)) {
				Files.copy(in, target);
			}
		}
		System.setProperty("solr.log.dir", solrHome.toString());
		solrRunner = new JettySolrRunner(solrHome.toString(), new Properties(),
				JettyConfig.builder().setPort(solrPort).setContext("/solr").build());
		solrRunner.start();
		seed();
		return this;
	}

	public String getMongoUri() {
		return "mongodb://127.0.0.1:" + mongoServer.getLocalAddress().getPort() + "/" + DATABASE;
	}

	public String getSolrUrl() {
		return "http://127.0.0.1:" + solrRunner.getLocalPort() + "/solr";
	}

	public void stop() throws Exception {
		if (solrRunner != null) {
			solrRunner.stop();
		}
		if (mongoServer != null) {
			mongoServer.shutdownNow();
		}
	}

	private void seed() throws Exception {
		try (MongoClient client = MongoClients.create(getMongoUri())) {
			MongoDatabase database = client.getDatabase(DATABASE);
			for (String collection : MONGO_COLLECTIONS) {
				database.getCollection(collection).insertMany(read("seed/mongo-" + collection + ".json"));
			}
		}
		for (String core : SOLR_CORES) {
			try (HttpSolrClient client = new HttpSolrClient.Builder(getSolrUrl() + "/" + core).build()) {
				for (Document record : read("seed/solr-" + core + ".json")) {
					SolrInputDocument document = new SolrInputDocument();
					for (Map.Entry<String, Object> field : record.entrySet()) {
						document.addField(field.getKey(), field.getValue());
					}
					client.add(document);
				}
				client.commit();
			}
		}
	}

	private static List<Document> read(String name) throws IOException {
		List<Document> documents = new ArrayList<Document>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource(name), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.isBlank()) {
					documents.add(Document.parse(line));
				}
			}
		}
		return documents;
	}

	private static InputStream resource(String name) throws IOException {
		InputStream in = DataStoresLauncher.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new IOException("Missing resource " + name);
		}
		return in;
	}

	/**
	 * Arguments: the MongoDB port (default 27017) and the Solr port (default 8983). Runs until the
	 * process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		int mongoPort = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		int solrPort = args.length > 1 ? Integer.parseInt(args[1]) : 8983;
		DataStoresLauncher launcher = new DataStoresLauncher().start(mongoPort, solrPort);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				launcher.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		System.out.println("MongoDB " + launcher.getMongoUri() + " Solr " + launcher.getSolrUrl());
		Thread.currentThread().join();
	}
}
