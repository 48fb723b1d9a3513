/*
 * Combines filters so that a file passes as soon as any member accepts it. Both accept overloads
 * walk a private copy of the list in order and return on the first acceptance. An empty list
 * accepts nothing, because the loop never runs. toString renders the members in parentheses after
 * the base description.
 */
package org.a.a.b.filter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;

public class OrFileFilter extends AbstractFileFilter implements Serializable {
    /**
     * Copied at construction, so the caller's list can change afterwards without effect. A null
     * list becomes an empty one.
     */
    private final List<IOFileFilter> filters;

    public OrFileFilter() {
        this.filters = new ArrayList();
    }

    public OrFileFilter(List<IOFileFilter> filters) {
        if (filters == null) {
            this.filters = new ArrayList();
            return;
        }
        this.filters = new ArrayList(filters);
    }

    public boolean accept(File file) {
        // Stops at the first acceptance: if A rejects and B accepts, any later members are not
        // consulted.
        for (IOFileFilter fileFilter : this.filters) {
            if (fileFilter.accept(file)) {
                return true;
            }
        }
        return false;
    }

    public boolean accept(File file, String name) {
        for (IOFileFilter fileFilter : this.filters) {
            if (fileFilter.accept(file, name)) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append("(");
        // Members are comma-separated, and a null element prints as "null".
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
