package com.app.core;

import com.app.core.crypto.LicenseInfo;
import com.velmelio.client.VelmeLioConnection;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * One feature checkout across candidate connections. current is the connection in use. pending is
 * one that answered a failover attempt with license info and waits for fallBack. An activeLevel
 * above zero means the session is active.
 */
public final class LicenseSession {
  private int mode;
  private int bufferSize = 16384;
  private int failoverMode;
  private int logLevel;
  private int state;
  private int activeLevel;
  private byte[] sessionId;
  private FeatureKey key;
  private FeatureInfo fallbackInfo;
  private FeatureInfo activeInfo;
  private ConnectionBase[] candidates;
  private ConnectionBase current;
  private ConnectionBase backup;
  private ConnectionBase pending;
  private String label;

  /**
   * candidates must be non-null, else (-42, 7018); the key is not checked.
   */
  public LicenseSession(FeatureKey key, ConnectionBase[] candidates) {
    super();
    if (candidates == null) {
      throw sneakyThrow(new LicenseException(-42, 7018));
    } else {
      this.key = key;
      this.candidates = candidates;
      this.state = -1;
    }
  }

  public final String getLabel() {
    return this.label;
  }

  /**
   * Fails with (-519, 7023) while a failover result is pending. An active session returns true
   * without contacting a server. The first activation tries all candidates; later ones try only
   * current.
   */
  public final synchronized boolean activate() {
    if (this.pending != null) {
      throw sneakyThrow(new LicenseException(-519, 7023));
    } else if (this.candidates == null) {
      throw sneakyThrow(new LicenseException(-517, 7011));
    } else if (this.activeLevel > 0) {
      return true;
    } else {
      this.mode = 1;
      return this.selectCandidate(this.current == null);
    }
  }

  public final boolean selectCandidate(boolean useAll) {
    // The id is created once from "ACD" and the identity hash, as in ACD12345 or ACD-77, encoded
    // as ISO-8859-1.
    if (this.sessionId == null) {
      int hash = this.hashCode();
      String id = "ACD" + Integer.toString(hash);

      try {
        this.sessionId = id.getBytes("ISO-8859-1");
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e.getMessage());
      }
    }

    Vector errors = new Vector();
    ConnectionBase[] connections;
    if (useAll) {
      connections = this.candidates;
    } else {
      connections = new ConnectionBase[1];
      // A pending connection is tried once and then cleared.
      if (this.pending == null) {
        connections[0] = this.current;
      } else {
        connections[0] = this.pending;
        this.pending = null;
      }
    }

    ConnectionBase failoverConnection = null;

    // The first success becomes current and ends the search; failures are collected.
    for(int i = 0; i < connections.length; ++i) {
      try {
        // createChannel throws LicenseException without declaring it
        if (false) {
          throw (LicenseException)null;
        }
        this.activeInfo = connections[i].createChannel(this.key, this.mode, this.bufferSize, 0, this.sessionId, this.logLevel, this);
      } catch (LicenseException e) {
        int errorCode;
        // the first connection failing with one of these codes is kept for a failover attempt
        if (this.failoverMode != 0 && ((errorCode = e.getErrorCode()) == -4 || errorCode == -24 || errorCode == -35) && failoverConnection == null) {
          failoverConnection = connections[i];
        } else {
          errors.add(e);
        }
        continue;
      }

      this.current = connections[i];
      this.activeLevel = this.mode;
      return true;
    }

    // With failover on, the kept connection is retried in failover mode. In mode 2 a LicenseInfo
    // failure parks it as pending and returns false. Any other failure throws all collected
    // errors.
    if (this.failoverMode != 0 && failoverConnection != null) {
      try {
        // createChannel throws LicenseException without declaring it
        if (false) {
          throw (LicenseException)null;
        }
        this.activeInfo = failoverConnection.createChannel(this.key, this.mode, this.bufferSize, this.failoverMode, this.sessionId, this.logLevel, this);
      } catch (LicenseException e) {
        if (this.failoverMode == 2) {
          if (e instanceof LicenseInfo) {
            this.pending = failoverConnection;
            this.fallbackInfo = ((LicenseInfo)e).getFeatureInfo();
            return false;
          }

          errors.add(e);
          throwCollected(errors, 7021);
        } else {
          errors.add(e);
          throwCollected(errors, 7022);
        }
      }

      this.current = failoverConnection;
      this.activeLevel = this.mode;
    } else {
      throwCollected(errors, 7006);
    }

    return true;
  }

  /**
   * Several errors become one MultiLicenseException with this detail code. A single error is
   * rethrown as is, and the detail code is dropped.
   */
  private static void throwCollected(Vector errors, int detailCode) {
    if (errors.size() > 1) {
      LicenseException[] causes = new LicenseException[errors.size()];

      for(int i = 0; i < errors.size(); ++i) {
        causes[i] = (LicenseException)errors.elementAt(i);
      }

      throw sneakyThrow(new MultiLicenseException(detailCode, causes));
    } else {
      throw sneakyThrow((LicenseException)errors.elementAt(0));
    }
  }

  /**
   * Needs current or pending, else (-511, 7013). State is cleared even when dispatch fails, and
   * the failure is rethrown afterwards, so the session can be activated again.
   */
  public final synchronized void release() {
    if (this.current == null && this.pending == null) {
      throw sneakyThrow(new LicenseException(-511, 7013));
    } else {
      LicenseException failure = null;

      try {
        // dispatch throws LicenseException without declaring it
        if (false) {
          throw (LicenseException)null;
        }
        if (this.current != null) {
          this.current.dispatch(this);
        } else {
          this.pending.dispatch(this);
        }
      } catch (LicenseException e) {
        failure = e;
      }

      this.activeInfo = null;
      this.current = null;
      this.pending = null;
      this.activeLevel = 0;
      if (failure != null) {
        throw sneakyThrow(failure);
      }
    }
  }

  public final FeatureKey getKey() {
    return this.key;
  }

  /**
   * Prefers the active info and falls back to the info kept from a pending failover.
   */
  public final FeatureInfo getInfo() {
    return this.activeInfo == null ? this.fallbackInfo : this.activeInfo;
  }

  public final ConnectionBase getCurrent() {
    return this.current;
  }

  public final void enableFailover() {
    this.failoverMode = 2;
    if (this.failoverMode == 1) {
      for(int i = 0; i < this.candidates.length; ++i) {
        VelmeLioConnection connection = (VelmeLioConnection)this.candidates[i];
        VelmeLioConnection.clearTimeout();
      }
    }
  }

  /**
   * Returns false when nothing is pending. If the pending connection does not accept the key, it
   * becomes current and backup, its info becomes active and false is returned. True means the
   * connection is still pending. An error also returns false.
   */
  public final synchronized boolean fallBack() {
    if (this.pending == null) {
      return false;
    } else {
      boolean stillPending = true;

      try {
        // these calls throw LicenseException without declaring it
        if (false) {
          throw (LicenseException)null;
        }
        if (!this.pending.accepts(this.key)) {
          this.pending.addListener(this);
          this.pending.removeObserver(this);
          this.backup = this.pending;
          this.current = this.pending;
          this.pending = null;
          this.activeLevel = this.mode;
          this.activeInfo = this.fallbackInfo;
          this.fallbackInfo = null;
          stillPending = false;
        }
      } catch (LicenseException e) {
        stillPending = false;
      }

      return stillPending;
    }
  }

  /**
   * Only affects channels created later; the default is 16384.
   */
  public final void useSmallBuffer() {
    this.bufferSize = 15;
  }

  public final void setSessionId(byte[] sessionId) {
    this.sessionId = sessionId;
  }

  public final byte[] getSessionId() {
    return this.sessionId;
  }

  public final void setBackup(ConnectionBase backup) {
    this.backup = backup;
  }

  public final ConnectionBase getBackup() {
    return this.backup;
  }

  public final ConnectionBase getPending() {
    return this.pending;
  }

  /**
   * Debug dump. The session id bytes are decoded with the platform charset.
   */
  @Override
  public final String toString() {
    return "aLS=" + (this.current == null ? "null" : this.current.toString()) + ",fCO=" + (this.activeInfo == null ? "null" : this.activeInfo.toString()) + ",fS=" + (this.key == null ? "null" : this.key.toString()) + ",dGM=" + this.bufferSize + "\ncD=" + (this.sessionId == null ? "null" : new String(this.sessionId)) + ",lgr=" + this.logLevel + ",cnt=" + this.activeLevel + "\n\n";
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
