/*
 * Writer that collects characters in an in-memory StringBuilder, whose content toString returns.
 * close and flush do nothing, so the text stays readable, and still writable, after closing.
 */
package org.a.a.b.io;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable {
    private final StringBuilder buf;

    public StringBuilderWriter() {
        this.buf = new StringBuilder();
    }

    public StringBuilderWriter(int capacity) {
        this.buf = new StringBuilder(capacity);
    }

    public void close() {
    }

    public void flush() {
    }

    public void write(String value) {
        // Null strings are skipped silently rather than appended.
        if (value != null) {
            this.buf.append(value);
        }
    }

    public void write(char[] value, int offset, int length) {
        // A null array is skipped. Offset and length go to StringBuilder, which throws for ranges
        // outside the array.
        if (value != null) {
            this.buf.append(value, offset, length);
        }
    }

    public String toString() {
        return this.buf.toString();
    }

    public Writer append(char value) {
        this.buf.append(value);
        return this;
    }

    public Writer append(CharSequence value) {
        // Unlike write, this passes a null sequence to StringBuilder.append, which appends the
        // text "null".
        this.buf.append(value);
        return this;
    }

    public Writer append(CharSequence value, int start, int end) {
        this.buf.append(value, start, end);
        return this;
    }
}
