/*
 * Computes MD5 digests as hex strings for single files and collects them for the files under a
 * directory. The two static methods both stream a file into MessageDigest. They differ in buffer
 * size, in output format and in what they return on failure. getDirMD5 walks a directory with
 * getFileMD5 and maps each file path to its digest.
 */
package shine.shineplayer.meeting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

public class MD5 {
	/**
	 * 加盐后的密码
	 * 
	 * @param str
	 * @return
	 */
	public String stringto(String str) {
		// Wraps the input between a fixed prefix and suffix; no hashing happens here.
		return "SALT_PREFIX_PLACEHOLDER" + str + "SALT_SUFFIX_PLACEHOLDER";
	}

	public static String getMd5ByFile(File file) {
		String value = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// Reads in 102400-byte chunks, and the digest covers the whole file however many reads
			// that takes.
			byte[] buffer = new byte[102400];
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			int len;
			while ((len = in.read(buffer)) != -1) {
				md5.update(buffer, 0, len);
			}
			// Hex.encodeHex gives two lowercase digits per byte, so the 16-byte digest becomes 32
			// characters.
			value = new String(Hex.encodeHex(md5.digest()));
		} catch (FileNotFoundException e) {
			// A missing or unreadable file yields null, while an unavailable MD5 algorithm yields
			// the string "-1".
			value = null;
		} catch (IOException e) {
			value = null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			value = "-1";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}

	private String stringtoMD5(String plainText) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] digest = messageDigest.digest(plainText.getBytes());
			StringBuilder hexString = new StringBuilder();
			for (byte aDigest : digest) {
				String hex = Integer.toHexString(0xFF & aDigest);
				if (hex.length() == 1)
					hexString = hexString.append('0').append(hex);
				else
					hexString = hexString.append(hex);
			}
			return hexString.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}
	}

	public static String getFileMD5(File file) {
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Signum 1 keeps the value positive, but toString(16) drops leading zeros. A digest whose
		// first byte is 0x0a therefore gives a 31-character string starting with "a", unlike
		// getMd5ByFile.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return bigInt.toString(16);
	}

	public Map<String, String> getDirMD5(File file, boolean listChild) {
		if (!file.isDirectory()) {
			return null;
		}
		// 把文件和它的MD5码放入到map里
		Map<String, String> map = new HashMap<String, String>();
		String md5;
		File files[] = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			// When listChild is false, subdirectories go to getFileMD5, which returns null for
			// non-files, so they are skipped. Each key is the file's path as built from the given
			// directory.
			if (f.isDirectory() && listChild) {
				map.putAll(getDirMD5(f, listChild));
			} else {
				md5 = getFileMD5(f);
				if (md5 != null) {
					map.put(f.getPath(), md5);
				}
			}
		}
		return map;
	}
}
