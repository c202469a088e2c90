/*
 * The two helpers undo each other for even-length uppercase hex.
 */
package shine.shineplayer.xml;

/**
 * 十六进制字符串与字节数组互转（大写）
 */
public class Toolkit {

	/**
	 * "7E01AA" -> {0x7E, 0x01, 0xAA}；奇数长度时忽略最后一个字符
	 */
	public static byte[] hex2Bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// A non-hex pair makes parseInt throw; "AA" parses to 170, stored as byte -86.
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static String bytes2Hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
