/*
 * Base class for genre-specific lookup services. It holds the mapping configuration, the Solr and
 * Mongo repositories and a result cap, and subclasses read them through the getters. The
 * constructor stores each value through its setter and never sets searchInTitle. Each subclass
 * implements process, which turns a map of string request parameters into a ResponseMessage.
 */
package com.soldetix.muse.openurl.centralindex.services;

import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.entities.ResponseMessage;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoProductsRepository;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoRepository;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoTitlesRepository;
import com.soldetix.muse.openurl.centralindex.solr.repository.MuseSolrRepository;
import com.soldetix.muse.openurl.centralindex.solr.repository.MuseSolrTitlesRepository;

import java.util.Map;

/**
 * Subclasses call this constructor and then rely on the getters to reach the shared repositories.
 */
public abstract class AbstractService extends BaseTypeService {

	/**
	 * Holds the genre settings that subclasses use to validate parameters, filter and score
	 * records and pick display fields.
	 */
	private MappingConfiguration mappingConfig;
	private MuseSolrRepository solrRepository;
	private MuseSolrTitlesRepository solrTitlesRepository;
	private MuseMongoRepository mongoRepository;
	private MuseMongoTitlesRepository mongoTitleRepository;
	private MuseMongoProductsRepository mongoProductRepository;
	/**
	 * An Integer rather than an int, so it may be null when the constructor is given null.
	 */
	private Integer maxResults;
	/**
	 * The constructor never sets this, so it stays false until setSearchInTitle is called.
	 */
	private boolean searchInTitle;

	public AbstractService(MappingConfiguration mappingConfig, MuseSolrRepository solrRepository, MuseSolrTitlesRepository solrTitlesRepository, MuseMongoRepository mongoRepository,
			MuseMongoTitlesRepository mongoTitleRepository, MuseMongoProductsRepository mongoProductRepository, Integer maxResults) {
		this.setMappingConfig(mappingConfig);
		this.setSolrRepository(solrRepository);
		this.setSolrTitlesRepository(solrTitlesRepository);
		this.setMongoRepository(mongoRepository);
		this.setMongoTitleRepository(mongoTitleRepository);
		this.setMongoProductRepository(mongoProductRepository);
		this.setMaxResults(maxResults);
	}

	/**
	 * Unlike ATOZService.process, parameters here are plain strings with no list values.
	 */
	public abstract ResponseMessage process(Map<String, String> requestParams);

	public MappingConfiguration getMappingConfig() {
		return mappingConfig;
	}

	public void setMappingConfig(MappingConfiguration mappingConfig) {
		this.mappingConfig = mappingConfig;
	}

	public MuseSolrRepository getSolrRepository() {
		return solrRepository;
	}

	public void setSolrRepository(MuseSolrRepository solrRepository) {
		this.solrRepository = solrRepository;
	}

	public MuseSolrTitlesRepository getSolrTitlesRepository() {
		return solrTitlesRepository;
	}

	public void setSolrTitlesRepository(MuseSolrTitlesRepository solrTitlesRepository) {
		this.solrTitlesRepository = solrTitlesRepository;
	}

	public MuseMongoRepository getMongoRepository() {
		return mongoRepository;
	}

	public void setMongoRepository(MuseMongoRepository mongoRepository) {
		this.mongoRepository = mongoRepository;
	}

	public MuseMongoTitlesRepository getMongoTitleRepository() {
		return mongoTitleRepository;
	}

	public void setMongoTitleRepository(MuseMongoTitlesRepository mongoTitleRepository) {
		this.mongoTitleRepository = mongoTitleRepository;
	}

	public Integer getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(Integer maxResults) {
		this.maxResults = maxResults;
	}

	public boolean isSearchInTitle() {
		return searchInTitle;
	}

	public void setSearchInTitle(boolean searchInTitle) {
		this.searchInTitle = searchInTitle;
	}

	public MuseMongoProductsRepository getMongoProductRepository() {
		return mongoProductRepository;
	}

	public void setMongoProductRepository(MuseMongoProductsRepository mongoProductRepository) {
		this.mongoProductRepository = mongoProductRepository;
	}

}
