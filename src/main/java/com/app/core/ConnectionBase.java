/*
 * Base for license sources that keeps the policy, two lazily created vectors of LicenseSession
 * objects and static checks for LicenseFeature entries. Subclasses supply names, candidate lookup,
 * channel creation, dispatch and key acceptance. removeInvalid walks a list and drops each entry
 * for which verifyEntry throws. verifyEntry tests start date, expiry, host binding and platform in
 * that order, and the first failure ends it. The add and remove methods are synchronized on the
 * instance, while the count methods and getListeners are not.
 */
package com.app.core;

import com.tellenix.feature.ExpiryDate;
import com.tellenix.feature.LicenseFeature;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Common base for license sources.<br/>
 * Keeps the listener and observer lists and verifies license entries; the source specific behavior is left to the
 * subclasses.
 */
public abstract class ConnectionBase {

    /**
     * List with the listeners added to this connection
     */
    protected Vector listeners;

    /**
     * List with the observers added to this connection
     */
    protected Vector observers;

    /**
     * The current license policy/configuration
     */
    protected ClientEnvironment policy;

    /**
     * ConnectionBase Constructor.
     */
    protected ConnectionBase() {

    }

    /**
     * Set license environment
     * 
     * @param e environment to set, or <code>null</code> to use the default one
     */
    protected final void setPolicy(ClientEnvironment e) {
        // A null argument never leaves policy null: a new DefaultClientEnvironment is created
        // instead, so once setPolicy has run, code passing policy on always has an environment.
        if (e != null) {
            policy = e;
        }
        else {
            policy = new DefaultClientEnvironment();
        }
    }

    public abstract String[] getNames();

    public abstract FeatureInfo[] findCandidates(String featureName);

    protected abstract FeatureInfo createChannel(FeatureKey key, int port, int high, int failoverMode, byte[] sessionId, int flags,
        LicenseSession session);

    public abstract void dispatch(LicenseSession session);

    public abstract boolean accepts(FeatureKey key);

    public abstract String getTypeName();

    /**
     * Add a listener to an element on the listeners list.
     * 
     * @param l the listener which will be added to the contained listeners subscribed for this connection
     */
    protected synchronized void addListener(LicenseSession l) {
        // The vector is created on the first add, so listeners is null until then; listenerCount
        // and removeListener both allow for that.
        if (listeners == null) {
            listeners = new Vector();
        }
        // The contains test uses the equals of LicenseSession, so adding the same session twice
        // leaves a single entry.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Remove a listener previously added to this connection
     * 
     * @param l the connection listener to be removed
     */
    protected synchronized void removeListener(LicenseSession l) {
        // Removing before any add does nothing instead of throwing a NullPointerException.
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    /**
     * Retrieve the number of listeners that is subscribed to receive notification events (by adding them on the listeners
     * list)
     * 
     * @return <code>0</code> if no listeners are added, otherwise it returns a positive number that represents the size of
     * the vector containing the added listeners
     */
    protected int listenerCount() {
        return (listeners == null ? 0 : listeners.size());
    }

    /**
     * Retrieve the number of observers subscribed to receive notification events (by adding them on the observers list)
     * 
     * @return <code>0</code> if no observers are added, otherwise it returns a positive number that represents the size of
     * the vector containing the added observers
     */
    protected int observerCount() {
        return (observers == null ? 0 : observers.size());
    }

    /**
     * Returns the field itself, which is null if no listener was ever added; callers must check
     * for null, and changes made through it change this connection's list.
     */
    protected final Vector getListeners() {
        return listeners;
    }

    /**
     * Verifies a list of LicenseFeature objects and removes all objects for which verifyEntry() throws an exception.
     * 
     * @param list the list to check
     * @param mgr the current license manager/controller
     * @param policy the environment handed to the features
     */
    protected static void removeInvalid(LinkedList list, ro.evvono.dvt.flclient.impl.LicenseManager mgr, ClientEnvironment policy) {
        // A ListIterator lets failing entries be dropped through iter.remove during the walk. Each
        // element is cast to LicenseFeature, so an element of another type throws
        // ClassCastException.
        ListIterator iter = list.listIterator();
        while (iter.hasNext()) {
            LicenseFeature tf = (LicenseFeature) iter.next();
            try {
                // The session argument is null here, so host checks made during list cleanup run
                // without a session.
                verifyEntry(tf, mgr, policy, null);
            }
            catch (LicenseException ex) {
                // Only a LicenseException drops the entry; any other exception propagates and
                // stops the walk, and removals already made stay in effect.
                iter.remove();
            }
        }
    }

    /**
     * Verifies that the entry is already valid and not expired, that its feature accepts the given manager and that one
     * of its platforms matches this client
     * 
     * @param tf the license feature
     * @param mgr the currently registered license manager/controller
     * @throws LicenseException an exception is thrown if the module is not compatible or a license feature is wrong.
     */
    protected static void verifyEntry(LicenseFeature tf, LicenseBase mgr, ClientEnvironment policy, LicenseSession session)
        throws LicenseException {
        // A feature with no start date, no expiry, no host id and no platforms passes every check.
        ExpiryDate entryStartDate = tf.getStart();
        if (entryStartDate != null && entryStartDate.isNotYetValid()) {
            throw new LicenseException(-31, 3040);
        }

        ExpiryDate entryExpiryDate = tf.getExpiration();
        if (entryExpiryDate != null && entryExpiryDate.isExpired()) {
            throw new LicenseException(-10, 3041);
        }

        HostId f = tf.getHostId();
        if (f != null) {
            // The caller's environment is set on the feature's host id before checkLicense, so the
            // check sees that policy; this changes the HostId object held by the feature.
            f.setEnvironment(policy);
            if (!f.checkLicense(mgr, session)) {
                throw new LicenseException(-9, 3035);
            }
        }

        String[] platforms = tf.getPlatforms();
        if (platforms != null) {
            boolean foundit = false;
            for (int i = 0; i < platforms.length; i++) {
                // Each entry is lowercased and must be a prefix of the literal, so "JAVA" matches
                // and "java_02" does not. A null element throws NullPointerException, and an empty
                // array fails because foundit stays false.
                if ("java_01".startsWith(platforms[i].toLowerCase())) {
                    foundit = true;
                    break;
                }
            }
            if (!foundit) {
                throw new LicenseException(-89, 7014);
            }
        }
    }

    /**
     * Add a session to the list of observers to be notified of later events regarding this connection
     * 
     * @param m session to be added to the observers list
     */
    protected synchronized void addObserver(LicenseSession m) {
        // Lazy creation and duplicate skipping work the same way as for listeners.
        if (observers == null) {
            observers = new Vector();
        }
        if (!observers.contains(m)) {
            observers.add(m);
        }
    }

    /**
     * Remove a session from the list of observers to be notified of later events regarding this connection
     * 
     * @param m session to be removed from the observers list
     */
    protected synchronized void removeObserver(LicenseSession m) {
        if (observers != null) {
            observers.remove(m);
        }
    }
}
