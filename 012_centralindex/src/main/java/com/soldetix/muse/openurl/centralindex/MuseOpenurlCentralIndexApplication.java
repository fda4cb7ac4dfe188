/*
 * Starts the service either as a standalone Spring Boot process through main or inside a servlet
 * container through configure. It turns on Mongo and Solr repository scanning, each rooted at the
 * package of its marker repository interface. It also publishes property values and the version as
 * named String beans. Each collection bean copies one property into the context at startup. A
 * property that is missing and has no default stops the context from starting.
 */
package com.soldetix.muse.openurl.centralindex;

import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoRepository;
import com.soldetix.muse.openurl.centralindex.solr.repository.MuseSolrRepository;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;
import org.springframework.data.solr.repository.config.EnableSolrRepositories;

@SpringBootApplication
@EnableMongoRepositories(basePackageClasses = MuseMongoRepository.class)
@EnableSolrRepositories(basePackageClasses = MuseSolrRepository.class)
@Configuration
public class MuseOpenurlCentralIndexApplication extends SpringBootServletInitializer {

    /**
     * Built-in version, returned only when the package manifest gives no Implementation-Version.
     */
    private static String appVersion = "1.4.0.0";
			
	public static void main(String[] args) {
		// Standalone entry point; the args are passed on so command-line options can override
		// properties such as the collection names read below.
		SpringApplication.run(MuseOpenurlCentralIndexApplication.class, args);
	}
	
	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
		// The container calls this instead of main when the app runs as a deployed archive, so
		// this configuration class must be registered here as well.
		return builder.sources(MuseOpenurlCentralIndexApplication.class);
	}

	
	/**
	 * The explicit bean names are required: every bean here has type String, so consumers must
	 * inject by name, because the type alone cannot pick one.
	 */
	@Bean(value="myMongoCollection")
	public String mongoCollectionName(@Value("${spring.data.mongodb.collection}") final String collectionName) {
        return collectionName;
    }
	@Bean(value="myMongoTitleCollection")
	public String mongoTitleCollectionName(@Value("${spring.data.mongodb.title.collection}") final String collectionName) {
        return collectionName;
    }
	@Bean(value="myMongoProductCollection")
	public String mongoProductCollectionName(@Value("${spring.data.mongodb.product.collection}") final String collectionName) {
        return collectionName;
    }
	
	/**
	 * Solr collection names follow the same pattern as the Mongo ones; they are read once, and
	 * later property changes do not reach these beans.
	 */
	@Bean(value="solrDocumentCollection")
	public String solrCollectionName(@Value("${solr.document.collection}") final String collectionName) {
        return collectionName;
    }
	@Bean(value="solrDocumentTitleCollection")
	public String solrTitleCollectionName(@Value("${solr.document.title.collection}") final String collectionName) {
        return collectionName;
    }
	
	/**
	 * Version from the package manifest, or the built-in version when the manifest has none.
	 */
	@Bean(value="appVersion")
    public String getApplicationVersion() {
        String title = null;
        String version = null;
        // getPackage may return null, for example for a class loaded without package information,
        // so each manifest read sits behind the null check.
        final Package pckg = this.getClass().getPackage();
        if (pckg != null) {
            if (pckg.getImplementationTitle() != null) {
                title = pckg.getImplementationTitle();
            }
            if (pckg.getImplementationVersion() != null) {
                version = pckg.getImplementationVersion();
            }
        }
        // The fallback applies only when the manifest value is null; a manifest version that is
        // present is returned unchanged.
        if (version == null) {
            version = appVersion;
        }
        return version;
    }
}
