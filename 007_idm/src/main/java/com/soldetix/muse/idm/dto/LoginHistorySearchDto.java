/*
 * Holds the filters for searching login history records, on top of the paging and sorting state
 * inherited from SearchDto. User id, email, IP, user agent, status and a last-login date relation
 * with start and end values are set through plain setters and read back through getters. The
 * constructor presets the sort, so a fresh instance orders by last login, newest first.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.entity.LoginHistoryStatus;

import org.springframework.data.domain.Sort;

public class LoginHistorySearchDto extends SearchDto {
  private static final long serialVersionUID = 1L;

  public static final String MODEL_ATTRIBUTE_NAME = "loginHistorySearchDto";

  private String userId;
  private String userEmail;
  private String ip;
  private String userAgent;
  private LoginHistoryStatus status;

  private DateRelation lastLoginDateRelation;
  /**
   * Start and end are kept as raw strings; this class does no parsing or range checks, so an end
   * before the start is stored as given.
   */
  private String lastLoginDateStart;
  private String lastLoginDateEnd;

  public LoginHistorySearchDto() {
    super();

    // These defaults are set after super(), so they replace whatever SearchDto's constructor set;
    // callers can still change them through the inherited setters.
    setSortBy("lastLogin");
    setSortDirection(Sort.Direction.DESC.toString());
  }

  public String getUserId() {
    return userId;
  }

  public String getUserEmail() {
    return userEmail;
  }

  public String getIp() {
    return ip;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public LoginHistoryStatus getStatus() {
    return status;
  }

  public DateRelation getLastLoginDateRelation() {
    return lastLoginDateRelation;
  }

  public String getLastLoginDateStart() {
    return lastLoginDateStart;
  }

  public String getLastLoginDateEnd() {
    return lastLoginDateEnd;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setUserEmail(String userEmail) {
    this.userEmail = userEmail;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public void setStatus(LoginHistoryStatus status) {
    this.status = status;
  }

  public void setLastLoginDateRelation(DateRelation lastLoginDateRelation) {
    this.lastLoginDateRelation = lastLoginDateRelation;
  }

  public void setLastLoginDateStart(String lastLoginDateStart) {
    this.lastLoginDateStart = lastLoginDateStart;
  }

  public void setLastLoginDateEnd(String lastLoginDateEnd) {
    this.lastLoginDateEnd = lastLoginDateEnd;
  }
}
