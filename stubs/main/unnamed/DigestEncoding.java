// Stand-in for expo-crypto's DigestEncoding (placeholder name).
package unnamed;

public enum DigestEncoding {
    HEX("hex"),
    BASE64("base64");

    public final String value;

    DigestEncoding(String value) {
        this.value = value;
    }
}
