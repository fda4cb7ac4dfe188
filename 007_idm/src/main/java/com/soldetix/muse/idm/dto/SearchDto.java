/*
 * Holds the paging, sorting and free-text search options bound from a search form. It defaults to
 * 10 rows per page, ascending sort on "id" and page 1.
 */
package com.soldetix.muse.idm.dto;

import java.io.Serializable;

import org.springframework.data.domain.Sort;

public class SearchDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String searchTerm = null;

	private int perPage = 10;

	/**
	 * Stored as the enum's name, "ASC", rather than as a Sort.Direction value.
	 */
	private String sortDirection = Sort.Direction.ASC.toString();

	private String sortBy = "id";

	/**
	 * Pages count from 1 here, not from 0.
	 */
	private int pageNumber = 1;

	/**
	 * Comparison modes for date filters, such as the last-access-time filter in SessionSearchDto.
	 */
	public enum DateRelation {
	  BEFORE, AFTER, EQUALS, BETWEEN
	}

  public String getSearchTerm() {
    return searchTerm;
  }

  public int getPerPage() {
    return perPage;
  }

  public String getSortDirection() {
    return sortDirection;
  }

  public String getSortBy() {
    return sortBy;
  }

  public int getPageNumber() {
    return pageNumber;
  }

  public void setSearchTerm(String searchTerm) {
    this.searchTerm = searchTerm;
  }

  public void setPerPage(int perPage) {
    this.perPage = perPage;
  }

  public void setSortDirection(String sortDirection) {
    this.sortDirection = sortDirection;
  }

  public void setSortBy(String sortBy) {
    this.sortBy = sortBy;
  }

  public void setPageNumber(int pageNumber) {
    this.pageNumber = pageNumber;
  }
}
