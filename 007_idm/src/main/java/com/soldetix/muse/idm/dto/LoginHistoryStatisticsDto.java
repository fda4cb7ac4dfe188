/*
 * Carries total, failed and successful login counts plus per-IP and per-status groupings as one
 * serializable value. Lombok adds the accessors, equals, hashCode and toString, and @Builder is
 * the way to build it, since no public constructor is declared.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.repository.projection.LoginHistoryIpGrouping;
import com.soldetix.muse.idm.repository.projection.LoginHistoryStatusGrouping;

import java.io.Serializable;
import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LoginHistoryStatisticsDto implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String MODEL_ATTRIBUTE_NAME = "loginHistoryStatistics";

  private long numberOfLogins;
  private long totalNumberOfFailedLogins;
  private long totalNumberOfSuccessLogins;
  private List<LoginHistoryIpGrouping> groupByIp;
  private List<LoginHistoryStatusGrouping> groupByStatus;

}
