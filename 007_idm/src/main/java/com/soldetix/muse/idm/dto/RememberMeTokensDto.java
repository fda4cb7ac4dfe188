/*
 * A serializable view of one remember-me token: its series, client IP, user agent and last-use
 * time.
 */
package com.soldetix.muse.idm.dto;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class RememberMeTokensDto implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String MODEL_ATTRIBUTE_NAME = "tokens";

  private String series;
  private String userIP;
  private String userAgent;
  /**
   * Lombok names the accessors for this field getLast_used and setLast_used.
   */
  private LocalDateTime last_used;
}
