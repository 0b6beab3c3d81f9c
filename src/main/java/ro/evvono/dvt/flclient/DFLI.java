/*
 * Exposes the flclient operations through the single enum constant I, which forwards every IDFL
 * call unchanged to an implementation that FlclientLoader picks once, when the enum is
 * initialised. Whether the loaded library or the no-op fallback answers is therefore fixed for as
 * long as this class stays loaded, and callers can't switch it later.
 */
package ro.evvono.dvt.flclient;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public enum DFLI implements IDFL {
    I;

    /**
     * Set during enum initialisation. loadImplementation returns either the loaded object or
     * NullFlclient.I and catches every Throwable, so delegate is never null.
     */
    private final IDFL delegate = FlclientLoader.loadImplementation();

    @Override
    public final void log(String message) {
        delegate.log(message);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final Supplier createProvider(List reserved) {
        return delegate.createProvider(reserved);
    }

    @Override
    public final boolean isAllowed(String reserved) {
        return delegate.isAllowed(reserved);
    }

    @Override
    public final boolean isEnabled(String reserved) {
        return delegate.isEnabled(reserved);
    }

    @Override
    public final void setDebug(boolean debug) {
        delegate.setDebug(debug);
    }

    @Override
    public final String getVersion() {
        return delegate.getVersion();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final void addListener(Consumer listener) {
        delegate.addListener(listener);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final void removeListener(Consumer listener) {
        delegate.removeListener(listener);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final Map getSettings() {
        return delegate.getSettings();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final void addErrorHandler(Consumer listener) {
        delegate.addErrorHandler(listener);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final void removeErrorHandler(Consumer listener) {
        delegate.removeErrorHandler(listener);
    }

    @Override
    public final byte[] loadResource(String resource) {
        // Under the fallback delegate this returns null, so callers must handle a missing
        // resource.
        return delegate.loadResource(resource);
    }

    @Override
    public final boolean isLicensed() {
        return delegate.isLicensed();
    }

    @Override
    public final void reset() {
        delegate.reset();
    }
}
