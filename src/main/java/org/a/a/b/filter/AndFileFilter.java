/*
 * Combines several IOFileFilter instances so that a file passes only when every one of them
 * accepts it. Both accept overloads walk a private copy of the list in order and stop at the first
 * rejection. An empty list rejects everything. toString renders the base description followed by
 * the members in parentheses.
 */
package org.a.a.b.filter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;

public class AndFileFilter extends AbstractFileFilter implements Serializable {
    /**
     * Copied at construction, so later changes to the caller's list have no effect. Elements are
     * called directly, so each must be non-null.
     */
    private final List<IOFileFilter> filters;

    public AndFileFilter() {
        this.filters = new ArrayList();
    }

    public AndFileFilter(List<IOFileFilter> filters) {
        if (filters == null) {
            this.filters = new ArrayList();
            return;
        }
        this.filters = new ArrayList(filters);
    }

    public boolean accept(File file) {
        // With no members nothing would be checked, so the empty case returns false rather than a
        // vacuous true.
        if (this.filters.isEmpty()) {
            return false;
        }
        // Short-circuits: for filters A, B, C where B rejects, C is never asked.
        for (IOFileFilter filter : this.filters) {
            if (!filter.accept(file)) {
                return false;
            }
        }
        return true;
    }

    public boolean accept(File file, String name) {
        if (this.filters.isEmpty()) {
            return false;
        }
        for (IOFileFilter filter : this.filters) {
            if (!filter.accept(file, name)) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append("(");
        // Members are comma-separated, and a null element prints as "null", e.g. two members give
        // "(A,B)" after the base text.
        if (this.filters != null) {
            for (int i = 0; i < this.filters.size(); i++) {
                if (i > 0) {
                    buffer.append(",");
                }
                Object filter = this.filters.get(i);
                buffer.append(filter == null ? "null" : filter.toString());
            }
        }
        buffer.append(")");
        return buffer.toString();
    }
}
