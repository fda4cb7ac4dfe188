/*
 * Records one import outcome per email address and summarizes them as a count per outcome. Each
 * add method passes a fixed status to putStatus, which writes into an insertion-ordered map keyed
 * by email. A later call for the same email replaces the earlier status, so each address is
 * counted once, with its latest outcome. getStatusReport derives the counts from that map on each
 * call, so it reflects all statuses recorded up to that point.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.utils.CollectionUtils;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Getter
@ToString
public class ImportUsersReportDto implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps emails in the order they were first reported, and replacing a value
     * keeps the key's position.
     */
    private Map<String, ImportStatus> emailReport = new LinkedHashMap<>();

    public void addSkippedStatus(String email) {
        putStatus(email, ImportStatus.SKIPPED);
    }

    public void addDeletedStatus(String email) {
        putStatus(email, ImportStatus.DELETED);
    }

    public void addImportedStatus(String email) {
        putStatus(email, ImportStatus.IMPORTED);
    }

    public void addInvalidStatus(String email) {
        putStatus(email, ImportStatus.INVALID);
    }

    public void addDuplicatedStatus(String email) {
        putStatus(email, ImportStatus.DUPLICATED);
    }

    public void addUpdatedStatus(String email) {
        putStatus(email, ImportStatus.UPDATED);
    }

    /**
     * Blank or null emails and null statuses are dropped without error. For example,
     * addImportedStatus("a@x") followed by addUpdatedStatus("a@x") leaves a single entry, UPDATED.
     */
    void putStatus(String email, ImportStatus status) {
        if (StringUtils.isNotBlank(email) && Objects.nonNull(status)) {
            this.emailReport.put(email, status);
        }
    }

    /**
     * An empty report yields an unmodifiable empty map. Otherwise the statuses are grouped into a
     * new map, e.g. IMPORTED, IMPORTED, SKIPPED gives IMPORTED=2 and SKIPPED=1. Outcomes with no
     * entries are absent rather than zero.
     */
    public Map<ImportStatus, Long> getStatusReport() {
        if (MapUtils.isEmpty(this.emailReport)) {
            return CollectionUtils.unmodifiableEmptyMap();
        }
        return this.emailReport.entrySet().stream()
                .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.counting()));
    }

    private enum ImportStatus {
        SKIPPED, DELETED, IMPORTED, INVALID, DUPLICATED, UPDATED
    }

}
