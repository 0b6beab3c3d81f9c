/*
 * Holds the build's version as a compile-time constant; the private constructor prevents
 * instances.
 */
package ro.evvono.dvt.flclient;

/**
 * The build's version (pom.xml), used by FlclientLoader to name the client's version and folders.
 */
public final class BuildInfo {
    public static final String VERSION = "1.0.0";

    private BuildInfo() {
    }
}
