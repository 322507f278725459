/* Host server stand-in: strict Base64: invalid input throws IllegalArgumentException. */
package telnolor.util;

public class Base64 {

	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
