/*
 * Holds the mapping configuration, Solr title repository, Mongo title and product repositories and
 * result cap that title-level services share, and declares process as the request entry point each
 * subclass implements. The constructor sets all five values, and the setters can replace any of
 * them later. Subclasses such as JournalService read each value through its getter on every
 * process call, so a replaced value takes effect from the next request.
 */
package com.soldetix.muse.openurl.centralindex.services;

import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.entities.ResponseMessage;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoProductsRepository;
import com.soldetix.muse.openurl.centralindex.mongo.repositories.MuseMongoTitlesRepository;
import com.soldetix.muse.openurl.centralindex.solr.repository.MuseSolrTitlesRepository;

import java.util.Map;

/**
 * Abstract class for titles
 * <p>
 * Holds the configuration and repositories shared by title-level services.
 */
public abstract class TitlesService extends BaseTypeService {

    /**
     * Supplies the per-genre parameter mapping, display settings and coverage processing used by
     * subclasses.
     */
    private MappingConfiguration mappingConfig;
	private MuseSolrTitlesRepository solrTitlesRepository;
	private MuseMongoTitlesRepository mongoTitleRepository;
	private MuseMongoProductsRepository mongoProductsRepository;
	/**
	 * Boxed, so it may be null; subclasses pass it unchanged into limitResults for every Solr
	 * query.
	 */
	private Integer maxResults;


	/**
	 * Constructor
	 * @param mappingConfig MappingConfiguration bean
	 * @param solrTitlesRepository Solr repository for title records
	 * @param mongoTitleRepository Mongo repository for title records
	 * @param mongoProductsRepository Mongo repository for product records
	 * @param maxResults number or results that our api return
	 */
	public TitlesService(MappingConfiguration mappingConfig,
			MuseSolrTitlesRepository solrTitlesRepository,
			MuseMongoTitlesRepository mongoTitleRepository,
			MuseMongoProductsRepository mongoProductsRepository,
			Integer maxResults) {

        this.mappingConfig = mappingConfig;
		this.solrTitlesRepository = solrTitlesRepository;
		this.mongoTitleRepository = mongoTitleRepository;
		this.mongoProductsRepository = mongoProductsRepository;
		this.maxResults = maxResults;
	}

	/**
	 * Each subclass validates the raw request parameters itself and returns a ResponseMessage
	 * holding either an error message or record metadata.
	 */
	public abstract ResponseMessage process(Map<String, String> requestParams);

    public MappingConfiguration getMappingConfig() {
        return mappingConfig;
    }

    public void setMappingConfig(MappingConfiguration mappingConfig) {
        this.mappingConfig = mappingConfig;
    }

    public MuseSolrTitlesRepository getSolrTitlesRepository() {
        return solrTitlesRepository;
    }

    public void setSolrTitlesRepository(MuseSolrTitlesRepository solrTitlesRepository) {
        this.solrTitlesRepository = solrTitlesRepository;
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

	/**
	 * JournalService passes this repository to the output step that adds metadata for each scored
	 * record.
	 */
	public MuseMongoProductsRepository getMongoProductsRepository() {
		return mongoProductsRepository;
	}

	public void setMongoProductsRepository(MuseMongoProductsRepository mongoProductsRepository) {
		this.mongoProductsRepository = mongoProductsRepository;
	}
}
