/*
 * Factory helpers that wrap commons-io and local filters, plus a validator that turns varargs into
 * a list. andFilter and orFilter pass their arguments through toFilterList, so a null array or a
 * null element fails before any combined filter is built.
 */
package org.a.a.b.filter;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class FileFilterUtils {
    /**
     * Built at class initialization through the factory methods below. Because trueFilter accepts
     * every file, the AND reduces to the wildcard filter alone, and the result is that filter's
     * negation.
     */
    private static final IOFileFilter emptyNameFilter = notFilter(andFilter(trueFilter(), wildcardFilter("")));
    private static final IOFileFilter notEmptyNameFilter = notFilter(andFilter(trueFilter(), wildcardFilter("")));

    public static IOFileFilter trueFilter() {
        return TrueFileFilter.TRUE;
    }

    public static IOFileFilter wildcardFilter(String wildcard) {
        return new NameWildcardFilter(wildcard);
    }

    public static IOFileFilter notFilter(IOFileFilter filter) {
        return new NotFileFilter(filter);
    }

    public static IOFileFilter andFilter(IOFileFilter... filters) {
        return new AndFileFilter(toFilterList(filters));
    }

    public static IOFileFilter orFilter(IOFileFilter... filters) {
        return new OrFileFilter(toFilterList(filters));
    }

    /**
     * Keeps argument order, which is the order the AND and OR filters evaluate in. An empty array
     * yields an empty list, so andFilter() and orFilter() both produce filters that accept
     * nothing.
     */
    public static List<IOFileFilter> toFilterList(IOFileFilter... filters) {
        if (filters == null) {
            throw new IllegalArgumentException("The filters must not be null");
        }
        List<IOFileFilter> list = new ArrayList(filters.length);
        for (int i = 0; i < filters.length; i++) {
            // The failing index is reported, e.g. andFilter(a, null) fails with "The filter[1] is
            // null".
            if (filters[i] == null) {
                throw new IllegalArgumentException("The filter[" + i + "] is null");
            }
            list.add(filters[i]);
        }
        return list;
    }
}
