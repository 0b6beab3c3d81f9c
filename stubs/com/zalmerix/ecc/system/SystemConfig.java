package com.zalmerix.ecc.system;

/**
 * Stand-in for the elliptic-curve provider's global configuration (the provider itself cannot be
 * had): one shared instance holding the values the verifiers set. Called members only.
 */
public final class SystemConfig {
    /** Conformance level the verifiers set. */
    public static final int SB = 16;
    /** Point compression setting. */
    public static final int COMPRESSED = 2;
    /** Signature format: r then s, each the byte length of the curve order. */
    public static final int RAW = 10;

    private static final SystemConfig config = new SystemConfig();

    private int conformance;
    private int ptCompression;
    private int format = RAW;
    private String curve;
    /** 17 makes CryptoTransform.getHashMode hash with the transform's own algorithm. */
    private int hashType = 17;

    public static SystemConfig getConfig() {
        return config;
    }

    public void setConformance(int conformance) {
        this.conformance = conformance;
    }

    public int getConformance() {
        return conformance;
    }

    public void setPtCompression(int ptCompression) {
        this.ptCompression = ptCompression;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    /** Stored only: X.509 keys name their own curve and raw keys come with theirs. */
    public void setCurve(String curve) {
        this.curve = curve;
    }

    public int getHashType() {
        return hashType;
    }
}
