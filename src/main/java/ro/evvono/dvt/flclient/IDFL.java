/*
 * Declares the flclient operations that DFLI forwards and NullFlclient stubs out: logging, allow
 * and enable checks, debug, version, listener and error-handler registration, settings, resource
 * loading, license status and reset. The raw Supplier, List, Consumer and Map types leave element
 * types to each implementation.
 */
package ro.evvono.dvt.flclient;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface IDFL {
    public void log(String message);
    @SuppressWarnings("rawtypes")
    public Supplier createProvider(List reserved);
    public boolean isAllowed(String reserved);
    public boolean isEnabled(String reserved);
    public void setDebug(boolean debug);
    public String getVersion();
    @SuppressWarnings("rawtypes")
    public void addListener(Consumer listener);
    @SuppressWarnings("rawtypes")
    public void removeListener(Consumer listener);
    @SuppressWarnings("rawtypes")
    public Map getSettings();
    @SuppressWarnings("rawtypes")
    public void addErrorHandler(Consumer listener);
    @SuppressWarnings("rawtypes")
    public void removeErrorHandler(Consumer listener);
    public byte[] loadResource(String resource);
    public boolean isLicensed();
    public void reset();
}
