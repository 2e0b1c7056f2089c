package com.hg.jdbc;

import com.hg.util.HgException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Output stream writing characters into a ClobData
 */
public class ClobOutputStream extends OutputStream {
    private ClobData target;

    private static int CHUNK_SIZE = 1024 * 4; // 4K
    private int count = 0;
    private long position = 0;
    private char[] buffer = new char[CHUNK_SIZE];

    /**创建CLOB流管道
     * @param target 目标CLOB
     */
    public ClobOutputStream(ClobData target) {
        this.target = target;
    }

    /** Buffers one character, writing out the buffer when it is full
     * @param value int
     * @throws IOException
     */
    public void write(int value) throws IOException {
        if (count >= CHUNK_SIZE) {
            flushChunk();
        }
        this.buffer[count++] = (char) value;
    }

    /**
     * Writes out the buffered characters
     * @throws IOException
     */
    public void flush() throws IOException {
        if (count > 0) {
            flushChunk();
        }
    }

    /** Flushes the remaining characters
     * @throws IOException
     */
    public void close() throws IOException {
        flush();
    }

    /**
     * Writes the buffer into the CLOB at the current position
     * @throws IOException
     */
    private void flushChunk() throws IOException {
        try {
            target.setString(position, String.valueOf(buffer, 0, count));
            position += count;
            count = 0;
        } catch (SQLException ex) {
            throw new IOException(HgException.getStackTraceMsg(ex));
        }
    }
}
