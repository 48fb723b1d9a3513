/*
 * Accepts a name only when the whole name matches a java.util.regex pattern compiled once at
 * construction.
 */
package org.a.a.b.filter;

import java.io.File;
import java.io.Serializable;
import java.util.regex.Pattern;
import org.apache.commons.io.filefilter.AbstractFileFilter;

public class RegexFileFilter extends AbstractFileFilter implements Serializable {
    private final Pattern pattern;

    public RegexFileFilter(String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("Pattern is missing");
        }
        // Compiling here makes a malformed expression throw PatternSyntaxException at construction
        // rather than on first use.
        this.pattern = Pattern.compile(pattern);
    }

    public boolean accept(File dir, String name) {
        // matches() requires the full name to fit: "a.*" accepts "abc", while "b" does not accept
        // "abc".
        return this.pattern.matcher(name).matches();
    }
}
