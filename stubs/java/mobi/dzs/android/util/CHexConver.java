// Stand-in for the outside hex-conversion library that the app calls: only the member it uses.
package mobi.dzs.android.util;

public class CHexConver {
    /** Hex text (upper case, two digits a byte) of the first n bytes of b. */
    public static String bytesToHex(byte[] b, int n) {
        StringBuilder sb = new StringBuilder(n * 2);
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }
}
