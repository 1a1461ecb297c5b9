/*
 * Immutable paging request, built with of(page, size), that callers pass to paged queries.
 */
package io.toro.common.data;

import lombok.Value;

/**
 * One page of a result. Page numbers start at 0, and the offset is page × size.
 */
@Value(staticConstructor = "of")
public class Pageable {

    int pageNumber;
    int pageSize;

    public int getOffset() {
        // Page 2 with size 10 starts at row 20.
        return pageNumber * pageSize;
    }

}
