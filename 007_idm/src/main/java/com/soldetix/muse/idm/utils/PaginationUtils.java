/*
 * Turns a SearchDto into a Spring Data PageRequest with a clamped page size, a zero-based page
 * index and a checked sort. It also builds the list of page links shown around the current page.
 * The entity instance is used only for reflection, to accept just the sort fields its class
 * declares. The link list mixes Integer pages with "..." strings.
 */
package com.soldetix.muse.idm.utils;

import com.soldetix.muse.idm.dto.SearchDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public final class PaginationUtils {
    private final static Logger log = LogManager.getLogger(PaginationUtils.class);
    public static final String DEFAULT_SORT_FIELD = "id";
    public static final int DEFAULT_PER_PAGE = 10;
    public static final int DEFAULT_FIRST_PAGE_NUMBER = 1;
    private static final String DOTS_PAGINATION = "...";

    public static PageRequest getPagination(SearchDto searchModel, Object object) {
        int perPage = searchModel.getPerPage();
        int pageNumber = searchModel.getPageNumber();
        String sortDirection = searchModel.getSortDirection();
        String sortBy = searchModel.getSortBy();

        // Sizes outside 1..100 fall back to 10: 0 or 500 become 10, while 100 stays.
        if (perPage <= 0 || perPage > 100) {
            perPage = DEFAULT_PER_PAGE;
        }

        if (pageNumber < 0) {
            pageNumber = 0;
        }

        // Converts the one-based request page to Spring's zero-based index. Page 0 and page 1 both
        // map to the first page, and page 3 becomes 2.
        if (pageNumber > 0) {
            pageNumber--;
        }

        Sort.Direction direction = Sort.Direction.ASC;
        if (org.apache.commons.lang3.StringUtils.isNotBlank(sortDirection)) {
            sortDirection = sortDirection.trim();
            try {
                // fromString accepts asc or desc in any letter case. Anything else is logged and
                // the direction stays ascending.
                direction = Sort.Direction.fromString(sortDirection);
            } catch (IllegalArgumentException e) {
                log.error("Invalid [{}] sort direction for {} object.", sortDirection, object, e);
            }
        }

        String sortFieldResult = DEFAULT_SORT_FIELD;
        if (org.apache.commons.lang3.StringUtils.isNotBlank(sortBy)) {
            sortBy = sortBy.trim();
            Class objectClass = object.getClass();
            try {
                // getDeclaredField sees only fields declared on that exact class, not inherited
                // ones, so a sort by a superclass field falls back to id.
                objectClass.getDeclaredField(sortBy);
                sortFieldResult = sortBy;
            } catch (Exception e) {
                log.error("Invalid [{}] sort by.", sortBy, e);
            }
        }
        return PageRequest.of(pageNumber, perPage, Sort.by(direction, sortFieldResult));
    }

    /**
     * Builds the page links around the current page: the first and last pages,
     * the pages within two of the current one, and "..." for skipped ranges.
     */
    public static List<Object> pagination(int currentPage, int lastPage) {
        int delta = 2;
        int left = currentPage - delta;
        int right = currentPage + delta + 1;
        List<Integer> range = new ArrayList<>(lastPage);
        List<Object> rangeWithDots = new ArrayList<>();
        int l = 0;
        for (int i = 1; i <= lastPage; i++) {
            // With currentPage 5 and lastPage 10, left is 3 and right is 8, so this keeps pages 1,
            // 3 to 7, and 10.
            if (i == 1 || i == lastPage || i >= left && i < right) {
                range.add(i);
            }
        }
        for (Integer i : range) {
            if (l > 0) {
                // A gap of exactly one page is filled with that page rather than with dots, and
                // larger gaps get "...". The example above becomes 1, 2, 3, 4, 5, 6, 7, "...", 10.
                if (i - l == 2) {
                    rangeWithDots.add(l + 1);
                } else if (i - l != 1) {
                    rangeWithDots.add(DOTS_PAGINATION);
                }
            }
            rangeWithDots.add(i);
            l = i;
        }
        return rangeWithDots;
    }

    private PaginationUtils() {
        throw new IllegalStateException();
    }
}
