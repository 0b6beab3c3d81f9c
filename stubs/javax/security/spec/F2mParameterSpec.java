package javax.security.spec;

/**
 * Stand-in for the elliptic-curve provider's binary-field curve parameters (the provider itself
 * cannot be had). The curve is the named curve of oid; the explicit values are taken as given and
 * not used.
 */
public class F2mParameterSpec extends ECParameterSpec {
    private final String oid;

    public F2mParameterSpec(byte[] p, byte[] b, byte[] a, byte[] g, byte[] n, byte[] h,
            int k1, int k2, int[] nof, String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }
}
