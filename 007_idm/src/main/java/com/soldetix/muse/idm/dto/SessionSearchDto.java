/*
 * Adds filters for stored sessions to the generic search options: principal name, session type,
 * and a last-access-time condition made of a DateRelation and one or two bounds. The constructor
 * overrides the inherited sort defaults so that results list the most recently accessed sessions
 * first, unless the bound form supplies its own sortBy or sortDirection.
 */
package com.soldetix.muse.idm.dto;

import org.springframework.data.domain.Sort;

public class SessionSearchDto extends SearchDto {

  private static final long serialVersionUID = 1L;

  /**
   * Key under which this object is placed in the view model.
   */
  public static final String MODEL_ATTRIBUTE_NAME = "sessionSearchDto";

  private String principalName;

  private String sessionType;

  private DateRelation lastAccessTimeRelation;

  /**
   * Bounds stay as the raw submitted strings; this class does not parse them.
   */
  private String lastAccessTimeStart;

  private String lastAccessTimeEnd;

  public SessionSearchDto() {
    setSortBy("lastAccessTime");
    // Stored as "DESC", which replaces the inherited "ASC".
    setSortDirection(Sort.Direction.DESC.toString());
  }

  public String getPrincipalName() {
    return principalName;
  }

  public String getSessionType() {
    return sessionType;
  }

  public DateRelation getLastAccessTimeRelation() {
    return lastAccessTimeRelation;
  }

  public String getLastAccessTimeStart() {
    return lastAccessTimeStart;
  }

  public String getLastAccessTimeEnd() {
    return lastAccessTimeEnd;
  }

  public void setPrincipalName(String principalName) {
    this.principalName = principalName;
  }

  public void setSessionType(String sessionType) {
    this.sessionType = sessionType;
  }

  public void setLastAccessTimeRelation(DateRelation lastAccessTimeRelation) {
    this.lastAccessTimeRelation = lastAccessTimeRelation;
  }

  public void setLastAccessTimeStart(String lastAccessTimeStart) {
    this.lastAccessTimeStart = lastAccessTimeStart;
  }

  public void setLastAccessTimeEnd(String lastAccessTimeEnd) {
    this.lastAccessTimeEnd = lastAccessTimeEnd;
  }
}
