/*
 * Copies one stream to another in 4096-byte chunks until end of stream and returns the byte total;
 * neither stream is flushed or closed here.
 */
package org.dormetra.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IO 工具类
 */
public class IOFileUtils {

	/**
	 * 将输入流全部复制到输出流, 返回复制的字节数
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		long count = 0;
		for (int n; (n = in.read(buffer)) != -1; count += n) {
			out.write(buffer, 0, n);
		}
		return count;
	}
}
