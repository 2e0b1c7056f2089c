package com.hg.jdbc;

import com.hg.util.HgException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Input stream over the characters of a ClobData
 */
public class ClobInputStream extends InputStream {
    private ClobData source;

    private int index = -1;
    private long position = 0;
    private String buffer;

    /**
     * Creates a ClobInputStream
     * @param source the CLOB to read
     */
    public ClobInputStream(ClobData source) {
        this.source = source;
    }

    /**
     * Reads the next character, fetching the CLOB in chunks of 4096 characters; returns -1 at the end
     */
    public int read() throws IOException {
        if (index < 0 || index >= buffer.length()) {
            try {
                buffer = source.getSubString(position, 4096);
                if (buffer.length() == 0) {
                    return -1;
                }
                position += buffer.length();
                index = 0;
            } catch (SQLException e) {
                throw new IOException(HgException.getStackTraceMsg(e));
            }
        }
        return buffer.charAt(index++);
    }
}
