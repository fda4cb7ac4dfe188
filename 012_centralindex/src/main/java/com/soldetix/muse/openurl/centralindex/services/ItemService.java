/*
 * Abstract base that holds the mapping configuration, Solr repository, Mongo repository, Mongo
 * products repository and result limit shared by its subclasses. Each subclass implements process
 * to turn request parameters into a ResponseMessage. All state is supplied through the constructor
 * and read back through the getters.
 */
package com.soldetix.muse.openurl.centralindex.services;

import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.entities.ResponseMessage;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoProductsRepository;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoRepository;
import com.soldetix.muse.openurl.centralindex.solr.repository.MuseSolrRepository;

import java.util.Map;

/**
 * Parent class for all request types (document)
 * 
 */

public abstract class ItemService extends BaseTypeService {
	
	private MappingConfiguration mappingConfig;
	
	private MuseSolrRepository solrRepository;
	
	private MuseMongoRepository mongoRepository;
	
	/**
	 * Unlike the other fields this one is protected, so subclasses can read it directly as well as
	 * through getMongoProductRepository.
	 */
	protected MuseMongoProductsRepository mongoProductRepository;
	
	private Integer maxResults;
	
	/**
	 * Fields are set through the public setters, so a subclass that overrides a setter has its
	 * override run during this constructor, before the subclass's own fields are initialised.
	 */
	public ItemService(MappingConfiguration mappingConfig, MuseSolrRepository solrRepository, 
			MuseMongoRepository mongoRepository, MuseMongoProductsRepository mongoProductRepository, Integer maxResults) {
		this.setMappingConfig(mappingConfig);
		this.setSolrRepository(solrRepository);
		this.setMongoRepository(mongoRepository);
		this.setMongoProductRepository(mongoProductRepository);
		this.setMaxResults(maxResults);
	}
	
	/**
	 * Each subclass turns the request parameter map into a ResponseMessage using the repositories
	 * and configuration held here.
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

	public MuseMongoRepository getMongoRepository() {
		return mongoRepository;
	}

	public void setMongoRepository(MuseMongoRepository mongoRepository) {
		this.mongoRepository = mongoRepository;
	}

	/**
	 * May be null, since the constructor stores whatever Integer it is given without checking it.
	 */
	public Integer getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(Integer maxResults) {
		this.maxResults = maxResults;
	}

	public MuseMongoProductsRepository getMongoProductRepository() {
		return mongoProductRepository;
	}
	
	public void setMongoProductRepository(MuseMongoProductsRepository mongoProductRepository) {
		this.mongoProductRepository = mongoProductRepository;
	}

}
