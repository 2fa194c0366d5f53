/*
 * Downloads a URL into a cache file and later serves that file to a WebView as a
 * WebResourceResponse. The file holds two UTF-8 blocks, content type and then charset, followed by
 * the raw body. Each block starts with a 4-byte little-endian length, written with toByteArray by
 * writeBlock and read back with toInt by readBlock. Both public methods take type and charset from
 * the Content-Type header, and the charset defaults to utf-8. Errors are printed and swallowed:
 * getWebResource returns null, and writeUrlToFile deletes a cache file it could not finish writing.
 */
package org.obvoza.utils;

import android.webkit.WebResourceResponse;

import com.obvoza.zen.data.GlobalData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Caches web resources in files: a length-prefixed content type and charset,
 * followed by the raw body.
 */
public class WebCacheUtil {
	public static WebResourceResponse getWebResource(File cachefile, String url) {
		WebResourceResponse webResourceResponse;
		try {
			URL urlp = new URL(url);
			// The type and charset come from a new connection's header, not from the blocks stored
			// in the file.
			String contType = urlp.openConnection().getContentType();
			String type = "";
			String encode = "";
			if (contType != null && !"".equals(contType)) {
				// "text/html; charset=UTF-8" gives type "text/html" and encode "UTF-8".
				// "image/png" has no semicolon, so the else branch gives encode "utf-8". A null or
				// empty header leaves both as empty strings.
				if (contType.indexOf(";") != -1) {
					String res[] = contType.split(";");
					type = res[0];
					String pair[] = res.length == 2 ? res[1].trim().split("=") : new String[0];
					if (res.length == 2 && pair[0].trim().toLowerCase().equals("charset")) {
						encode = pair[1].trim();
					} else {
						encode = "utf-8";
					}
				} else {
					type = contType;
					encode = "utf-8";
				}
			}
			FileInputStream fileInputStream = new FileInputStream(cachefile);
			// skip the stored content type and charset headers
			WebCacheUtil.readBlock(fileInputStream);
			WebCacheUtil.readBlock(fileInputStream);
			webResourceResponse = new WebResourceResponse(type,
					encode, fileInputStream);
			return webResourceResponse;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	public static void writeUrlToFile(File outfile, String url) {
		// When offline, it returns without opening or touching the output file.
		if (GlobalData.IS_OFFLINE())
		{
			return ;
		}
		try {
			URL urlp = new URL(url);
			URLConnection conn = urlp.openConnection();
			InputStream ina = conn.getInputStream();
			try {
			String contType = conn.getContentType();
			String type = "";
			String encode = "";
			if (contType != null && !"".equals(contType)) {
				if (contType.indexOf(";") != -1) {
					String res[] = contType.split(";");
					type = res[0];
					String pair[] = res.length == 2 ? res[1].trim().split("=") : new String[0];
					if (res.length == 2 && pair[0].trim().toLowerCase().equals("charset")) {
						encode = pair[1].trim();
					} else {
						encode = "utf-8";
					}
				} else {
					type = contType;
					encode = "utf-8";
				}
			}

			FileOutputStream outputStream = new FileOutputStream(outfile);
			boolean complete = false;
			try {
			byte[] buff = new byte[1024];
			int len = 0;

			// The header blocks are written before the body, in the same order that getWebResource
			// skips them.
			WebCacheUtil.writeBlock(outputStream, type);
			WebCacheUtil.writeBlock(outputStream, encode);
			// Copies until read returns a non-positive count, which is -1 at the end of the
			// stream.
			while ((len = ina.read(buff)) > 0) {
				outputStream.write(buff, 0, len);
			}
			complete = true;
			} finally {
				outputStream.close();
				if (!complete) {
					outfile.delete();
				}
			}
			} finally {
				ina.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeBlock(OutputStream ou, String value) {

		try {
			byte[] vd = value.getBytes("utf-8");
			// The prefix is the byte count of the UTF-8 encoding, not the char count; "utf-8" has
			// 5 bytes, which gives 05 00 00 00.
			ou.write(WebCacheUtil.toByteArray(vd.length, 4));
			ou.write(vd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String readBlock(InputStream ins) {
		try {
			byte b[] = new byte[4];
			// These four bytes are the block's length prefix.
			ins.read(b);

			int sss = WebCacheUtil.toInt(b);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] bbbb = new byte[sss];
			int len = 0;
			// Collects chunks until the declared length is used up or the stream ends. The buffer
			// is sized to the whole declared length.
			do {
				len = ins.read(bbbb);
				if (len <= 0) {
					break;
				}
				sss -= len;
				bos.write(bbbb, 0, len);
			} while (sss > 0);

			byte[] vd1 = bos.toByteArray();
			bos.close();
			String value = new String(vd1, "utf-8");
			return value;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] toByteArray(int iSource, int iArrayLen) {
		byte[] bLocalArr = new byte[iArrayLen];
		for (int i = 0; (i < 4) && (i < iArrayLen); i++) {
			// Byte i holds bits 8i to 8i+7, least significant first; 300 becomes {0x2C, 0x01, 0,
			// 0}. Any bytes past the fourth stay zero.
			bLocalArr[i] = (byte) (iSource >> 8 * i & 0xFF);
		}
		return bLocalArr;
	}

	public static int toInt(byte[] bRefArr) {
		int iOutcome = 0;
		for (int i = 0; i < bRefArr.length; i++) {
			// Masking with 0xFF stops sign extension; {0x2C, 0x01, 0, 0} gives 44 + 256 = 300.
			iOutcome += (bRefArr[i] & 0xFF) << (8 * i);
		}
		return iOutcome;
	}
}
