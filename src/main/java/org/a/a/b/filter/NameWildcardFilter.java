/*
 * Accepts files whose bare name matches a wildcard, using commons-io FilenameUtils.wildcardMatch.
 * The constructor stores the single pattern in a one-element array and settles the case rule once.
 * Both accept overloads then try each stored pattern and accept on the first match.
 */
package org.a.a.b.filter;

import java.io.File;
import java.io.Serializable;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AbstractFileFilter;

public class NameWildcardFilter extends AbstractFileFilter implements Serializable {
    /**
     * Defaults to IOCase.SENSITIVE when the caller passes none.
     */
    private final IOCase caseSensitivity;
    private final String[] wildcards;

    public NameWildcardFilter(String wildcard) {
        this(wildcard, null);
    }

    public NameWildcardFilter(String wildcard, IOCase caseSensitivity) {
        // Null is rejected up front, because matching would otherwise have no pattern to test.
        if (wildcard == null) {
            throw new IllegalArgumentException("The wildcard must not be null");
        }
        this.wildcards = new String[]{wildcard};
        this.caseSensitivity = caseSensitivity == null ? IOCase.SENSITIVE : caseSensitivity;
    }

    /**
     * Matches only File.getName(), never the path, so "/tmp/a.txt" is tested as "a.txt".
     */
    public boolean accept(File dir) {
        String name = dir.getName();
        for (String wildcard : this.wildcards) {
            if (FilenameUtils.wildcardMatch(name, wildcard, this.caseSensitivity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The directory argument is ignored. Under the default sensitive rule, "*.txt" accepts "a.txt"
     * but not "a.TXT".
     */
    public boolean accept(File dir, String name) {
        for (String wildcard : this.wildcards) {
            if (FilenameUtils.wildcardMatch(name, wildcard, this.caseSensitivity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the stored patterns comma-separated inside parentheses after the base description.
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append("(");
        if (this.wildcards != null) {
            for (int i = 0; i < this.wildcards.length; i++) {
                if (i > 0) {
                    buffer.append(",");
                }
                buffer.append(this.wildcards[i]);
            }
        }
        buffer.append(")");
        return buffer.toString();
    }
}
