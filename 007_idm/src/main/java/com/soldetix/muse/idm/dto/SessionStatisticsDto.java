/*
 * Collects session counts for display. It holds a total split into user and anonymous sessions,
 * plus grouped rows by principal name and by last access time, and it is filled through the Lombok
 * builder or constructors.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.repository.projection.SessionLastAccessTimeGrouping;
import com.soldetix.muse.idm.repository.projection.SessionPrincipalNameGrouping;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SessionStatisticsDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Key under which the statistics are placed in the view model.
     */
    public static final String MODEL_ATTRIBUTE_NAME = "sessionStatistics";

    /**
     * Counts are primitives, so the no-arg constructor leaves them at 0.
     */
    private long totalNumberOfSessions;

    private long numberOfUserSessions;

    private long numberOfAnonymousSessions;

    private List<SessionPrincipalNameGrouping> groupByPrincipalName;

    private List<SessionLastAccessTimeGrouping> groupByLastAccessTime;
}
