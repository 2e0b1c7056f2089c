/*
 * Frames a string as a four-byte big-endian length followed by its UTF-8 bytes; read undoes write
 * and blocks until the whole frame has arrived.
 */
package com.hg.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 数据包读写：长度(int)加UTF-8字节
 */
public class DataIO {
	public static void write(String data, DataOutputStream out) throws IOException {
		byte[] bs = data.getBytes("UTF-8");
		out.writeInt(bs.length);
		out.write(bs);
	}

	public static String read(DataInputStream in) throws IOException {
		byte[] bs = new byte[in.readInt()];
		in.readFully(bs);
		return new String(bs, "UTF-8");
	}
}
