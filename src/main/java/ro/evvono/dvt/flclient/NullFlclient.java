/*
 * Fallback IDFL that FlclientLoader returns when the real implementation cannot be loaded. Void
 * methods do nothing and object-returning methods give null, so DFLI callers must tolerate a null
 * provider, version, settings or resource. The three boolean checks return fixed values obtained
 * from StringResolver.
 */
package ro.evvono.dvt.flclient;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import strings.lookup.StringResolver;

enum NullFlclient implements IDFL {
    I;

    @Override
    public final void log(String message) {
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final Supplier createProvider(List reserved) {
        return null;
    }

    @Override
    public final boolean isAllowed(String reserved) {
        // The argument is ignored, so every name gets the same answer.
        return StringResolver.INSTANCE.resolveBoolean(-4681020001986070314l);
    }

    @Override
    public final boolean isEnabled(String reserved) {
        return StringResolver.INSTANCE.resolveBoolean(-4922475540349336432l);
    }

    @Override
    public final void setDebug(boolean debug) {
    }

    @Override
    public final String getVersion() {
        return null;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final void addListener(Consumer listener) {
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final void removeListener(Consumer listener) {
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final Map getSettings() {
        return null;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final void addErrorHandler(Consumer listener) {
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final void removeErrorHandler(Consumer listener) {
    }

    @Override
    public final byte[] loadResource(String resource) {
        return null;
    }

    @Override
    public final boolean isLicensed() {
        // Returns a constant, without consulting any license data.
        return StringResolver.INSTANCE.resolveBoolean(-3370274031255729188l);
    }

    @Override
    public final void reset() {
    }
}
