/*
 * Serves license requests from the features of a local license source and from the server
 * connections that the source names. Construction parses with LicenseLoader and then runs
 * loadFeatures, which keeps the count-zero local entries, opens one connection per server
 * identifier and records errors in arrays that later calls read. createChannel tries matching
 * local features first, then each connection in order, and records this source on the session when
 * a local entry is granted. Name listing and candidate lookup merge local and remote results.
 * Optional disk checks reject local grants when system folders hold files dated more than a day
 * ahead.
 */
package com.velmelio.client;

import com.app.core.ConnectionBase;
import com.app.core.FeatureInfo;
import com.app.core.FeatureKey;
import com.app.core.FeatureLicenseException;
import com.app.core.LicenseException;
import com.app.core.LicenseSession;
import com.app.core.MultiLicenseException;
import com.tellenix.feature.LicenseFeature;
import com.tellenix.feature.LicenseLoader;
import com.tellenix.feature.VersionNumber;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;

import ro.evvono.dvt.flclient.impl.LicenseManager;
import ro.evvono.dvt.flclient.impl.SystemInfo;

public class LicenseFileSource extends ConnectionBase
{

  public LicenseFileSource()
  {
  }

  public LicenseFileSource(String filePath, LicenseManager client, SystemInfo policy) throws LicenseException
  {
    this.sourceName = filePath;
    this.client = client;
    setPolicy(policy);
    // loadFeatures passes client and policy to every connection it opens, so both are set before
    // it runs.
    this.parser = new LicenseLoader(filePath, client);
    loadFeatures();
  }

  final void loadFeatures() throws LicenseException
  {
      // Only entries whose count is zero are kept, in HashSet order; when there are none, features
      // stays null.
      this.features = uniqueFeatures(this.parser.getFeatures());

      String[] idents = this.parser.getServerIdentifiers();

      // A server identifier whose connection fails is skipped, and its exception is appended below
      // to both the feature and the fatal error lists.
      LinkedList err = new LinkedList();
      if((idents != null)  && (idents.length > 0)) {
        LinkedList conn = new LinkedList();
        for(int i=0; i< idents.length; i++) {
            try {
                VelmeLioConnection c = new VelmeLioConnection(idents[i],
                                           client, policy);
                conn.add(c);
            } catch (LicenseException e) {
                err.add(e);
            }
        }
        if(conn.size() > 0) {
            this.sources = (VelmeLioConnection[])
		conn.toArray(new VelmeLioConnection[conn.size()]);
        }
      }
      LinkedList loaderrors = this.parser.getErrors();
      LinkedList featerrors = this.parser.getLoadErrors();
      LinkedList fatalerrors = this.parser.getFatalErrors();
      if(err.size() > 0) {
        featerrors.addAll(err);
        fatalerrors.addAll(err);
      }
      if(loaderrors.size() > 0) {
   	  // Each error array is assigned only when its list is non-empty, so an error-free load leaves
   	  // the field null rather than an empty array.
   	  this.loadErrors = (LicenseException[])
	     loaderrors.toArray(new LicenseException[loaderrors.size()]);
      }
      if(featerrors.size() > 0) {
   	  this.featureErrors = (LicenseException[])
	     featerrors.toArray(new LicenseException[featerrors.size()]);
      }
      if(fatalerrors.size() > 0) {
   	  this.readErrors = (LicenseException[])
	     fatalerrors.toArray(new LicenseException[fatalerrors.size()]);
      }

      // Fails only when there is neither a count-zero local feature nor any working connection;
      // readErrors is null here if no fatal error was recorded.
      if ((this.features == null) && (this.sources == null) ) {
	  throw new MultiLicenseException(3038,
					  this.readErrors);
      }
   }

   @Override
   protected final FeatureInfo createChannel(FeatureKey fk, int policy,
					       int forkPolicy, int ticket,
					       byte[] request, int offset,
					       LicenseSession session) throws LicenseException
   {
	FeatureInfo fi = null;
	LicenseException tmpe;

	LinkedList knownerrors = new LinkedList();
	LicenseFeature[] subset;

	// Local candidates are tried in filterFeatures order, and the first one that passes
	// verifyEntry, and the disk check when enabled, is returned; every rejection is kept in
	// knownerrors.
	if (((subset = filterFeatures(fk,this.features)) != null) && (subset.length > 0)) {
          for(int i = 0 ; i < subset.length; i++ ) {
	    try {
		verifyEntry(subset[i], client, this.policy, session);
	    } catch (LicenseException e) {
		knownerrors.add(e);
		continue;
	    }
            // Even a feature that passed verifyEntry is rejected with 3058 when disk checks are
            // on and checkDates reports a future-dated file.
            if(this.diskChecksEnabled) {
                if (this.checkDates()) {
                      knownerrors.add(new LicenseException(-88, 3058));
                      continue;
                }
            }
            fi = subset[i].toLicense(this);
            //update session's current backup,the ConnectionBase that created the FeatureInfo
            session.setBackup(this);
            break;
          }
	}
	// Connections are consulted only when no local feature was granted, in array order, stopping
	// at the first call that returns without throwing.
	if ((fi == null) && (this.sources != null)) {
	    for (int i = 0; i < sources.length ; i++ ) {
		try {
			fi = sources[i].createChannel
			    (fk, policy, forkPolicy, ticket, request, offset, session);
		} catch (LicenseException e) {
		    knownerrors.add(e);
		    continue;
		}
		break;
	    }
	}
	if (fi == null) {
		String fname = fk.getFeatureName();

		if ((fname != null) && (this.loadErrors != null)) {
		    for( int i = 0; i < this.loadErrors.length; i++) {
		        tmpe = this.loadErrors[i];
			if (tmpe instanceof FeatureLicenseException) {
			    FeatureLicenseException fe = (FeatureLicenseException) tmpe;
			    String key = fe.getKey();
			    // A load error is added only when its feature name (getKey) exactly equals the
			    // requested feature name.
			    if (fname.equals(key)) {
				knownerrors.add(fe);
			    }
			}
		    }
		}
		// When nothing else explains the failure, 3037 is used; a single error is rethrown as is,
		// and two or more are wrapped in 3039.
		if (knownerrors.size() <= 0) {
		    knownerrors.add(new LicenseException(-5, 3037));
		}
		LicenseException[] errors = (LicenseException[])
		     knownerrors.toArray(new LicenseException[knownerrors.size()]);
		if (errors.length == 1) {
		    throw errors[0];
		} else {
		    throw new MultiLicenseException(3039, errors);
		}
	}
        return fi;
   }

    // Looks for files dated more than a day ahead of now in system folders,
    // which points to a clock set back; scans at most every 20 seconds.
    private boolean checkDates() {
        long now = new Date().getTime();
        // lastScanTime is updated before the scan, so a scan that finds nothing is not repeated
        // within 20000 ms, and calls between scans return false.
        if (this.lastScanTime == 0L || now - this.lastScanTime >= 20000L) {
            this.lastScanTime = now;
            File[] roots = File.listRoots();
            for (int i = 0; i < roots.length; i++) {
                String path = roots[i].getAbsolutePath();
                // The A:\ drive is never listed.
                if (path.equalsIgnoreCase("A:\\")) {
                    continue;
                }
                // A root of / is handled by checking each path in scanRoots, and any roots after
                // it are not examined.
                if (path.equals("/")) {
                    for (int j = 0; j < this.scanRoots.length; j++) {
                        if (!checkFileTimes(new File(this.scanRoots[j]), now)) {
                            return true;
                        }
                    }
                    break;
                }
                // Other roots are searched one level down for a winnt or windows folder in any
                // letter case, and only that folder's direct entries are checked.
                File[] children = new File(path).listFiles();
                if (children != null) {
                    for (int j = 0; j < children.length; j++) {
                        String name = children[j].getName();
                        if ((name.equalsIgnoreCase("winnt") || name.equalsIgnoreCase("windows"))
                                && !checkFileTimes(children[j], now)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

   public final void enableDiskChecks() {
       // Nothing in this class resets the flag once it is set.
       this.diskChecksEnabled = true;
   }

    /**
     * Hands the session on to the connection that currently backs it,
     * unless that connection is this one.
     * @param session
     */
    @Override
    public final void dispatch(LicenseSession session) {
        // backup is whatever createChannel last stored with setBackup; the session is forwarded
        // only when that is another connection.
        ConnectionBase backup = session.getBackup();
        if(!this.equals(backup)) {
            backup.dispatch(session);
        }
    }

   private String[] collectNames(String fk) throws LicenseException {

	LicenseException[] errors;

        // The HashSet merges local names with each connection's names and drops duplicates, while
        // a failing connection only contributes its exception.
        HashSet res = new HashSet();

	if (this.features != null) {
	    for(int i = 0; i < this.features.length; i++) {
		res.add(this.features[i].getName());
	    }
	}
	LinkedList err = new LinkedList();
	if (this.sources != null) {
	    String[] tmp;

	    for(int i = 0; i < this.sources.length; i++) {
		tmp = null;
		try {
		    tmp = this.sources[i].queryFeatures(fk);
		} catch (LicenseException e) {
		    err.add(e);
		}
		if (tmp != null) {
		    for(int j = 0; j < tmp.length; j++) {
			res.add(tmp[j]);
		    }
		}

	    }
	}
	// Errors matter only when no name at all was found; in that case 3043 carries them, possibly
	// as an empty array.
	if (res.size() > 0 ) {
	    return (String[])res.toArray(new String[res.size()]);
	}
	errors = (LicenseException[])
		 err.toArray(new LicenseException[err.size()]);
	throw new MultiLicenseException(3043, errors);
   }

    @Override
    public final String[] getNames() throws LicenseException {
         // The client's key is passed as the argument each connection is queried with.
         return collectNames(client.getKey());
    }
    @Override
    public final FeatureInfo[] findCandidates(String featureName) throws LicenseException {
	FeatureInfo[] ret = null;
	LinkedList clist = new LinkedList();
	LinkedList err = new LinkedList();
	LicenseException[] errors;

	if (this.features != null) {
	    for(int i = 0; i < this.features.length; i++) {
		// Local matching here is case-sensitive, unlike the case-insensitive name match in
		// filterFeatures.
		if (featureName.equals(this.features[i].getName())) {
		    clist.add(this.features[i].toLicense(this));
		}
	    }
	}
	if (this.sources != null) {
	    for(int i = 0; i < this.sources.length; i++) {
		try {
		    FeatureInfo[] tmp = sources[i].findCandidates(featureName);
		    if (tmp != null) {
			for(int j = 0; j < tmp.length; j++) {
			    clist.add(tmp[j]);
			}
		    }
		} catch (LicenseException e) {
		    err.add(e);
		}

	    }
	}
	// removeInvalid runs over the local and remote candidates together before the result array is
	// built.
	removeInvalid(clist, client, policy);
	if (clist.size() > 0) {
	    ret = (FeatureInfo[])
		clist.toArray(new FeatureInfo[clist.size()]);
	}
	// An empty result returns null without error unless some connection failed, in which case 3042
	// is thrown and the errors are kept in lookupErrors.
	if (ret == null && err.size() > 0) {
	    errors = (LicenseException[])
		err.toArray(new LicenseException[err.size()]);
	    this.lookupErrors = errors;
	    throw new MultiLicenseException(3042, this.lookupErrors);
	}
        return ret;
   }

    @Override
    public String getTypeName(){
       return this.sourceName;
    }

   @Override
   public final boolean accepts(FeatureKey fk) { return false; }

   /**
    * Returns the internal array itself, or null when no connection was opened.
    */
   public final VelmeLioConnection[] getSources() { return this.sources; }

   private static LicenseFeature[] filterFeatures(FeatureKey fk, LicenseFeature[] f) {
	LicenseFeature[] ret = null;
	LicenseFeature tmp;
	LinkedList tlist = null;
	String name,idname;

	// If the key has an identifier, only the first feature whose code snippet equals it is kept.
	// Otherwise, every feature whose name matches in any letter case is kept when the required
	// version does not compare above its version. A null key or array, or no match, returns null.
	if ((fk != null) && (f != null)) {
	    idname = fk.getIdentifier();
	    tlist = new LinkedList();
	    for (int i = 0; i < f.length; i++ ) {
		tmp = f[i];
		if (idname != null) {
		    if (idname.equals(tmp.getCodeSnippet())) {
			tlist.add(tmp);
			break;
		    }
		} else {
		    name = fk.getFeatureName();

		    if (name.equalsIgnoreCase(tmp.getName())) {
			VersionNumber required;
			try {
			     // The required version is parsed again for each name match, and an unparsable
			     // string becomes a RuntimeException.
			     required = new VersionNumber(fk.getVersion());
			} catch (LicenseException e) {
			    throw new RuntimeException("bad version string");
			}
			if (required.compareTo(tmp.getVersion()) <= 0) {
			    tlist.add(tmp);
			}
		    }
		}
	    }
	}
	if ((tlist != null) && (tlist.size() > 0)) {
	    ret = (LicenseFeature[]) tlist.toArray(new LicenseFeature[tlist.size()]);
	}
        return ret;
   }

   private static LicenseFeature[] uniqueFeatures(LicenseFeature[] f) {
	LicenseFeature[] ret = null;
	LicenseFeature tmp;
	HashSet tlist = null;

	// Returns null both for null input and when no entry has a zero count.
	if (f != null) {
	    tlist = new HashSet();
	    for (int i = 0; i < f.length; i++ ) {
		tmp = f[i];
		if (tmp.getCount() == 0 ) {
		    tlist.add(tmp);
		}
	    }
	}
	if ((tlist != null) && (tlist.size() > 0)) {
	    ret = (LicenseFeature[]) tlist.toArray(new LicenseFeature[tlist.size()]);
	}
        return ret;
   }

    private static boolean checkFileTimes(File o, long lastcheck) {
        File[] d;
        // Returns false when any direct entry of o was modified more than 86400000 ms after
        // lastcheck; for example, lastcheck 1000000 and a file at 87400001 differ by 86400001.
        // Subfolders are not descended, a non-directory yields true, and a lastcheck of 0 disables
        // the test.
        if ((d = o.listFiles()) != null) {
            for(int i = 0 ; i < d.length; i++) {
                long ltime = d[i].lastModified();
                if((lastcheck != 0) && (ltime-lastcheck) > 86400000L) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Off by default and set only through enableDiskChecks.
     */
    private boolean diskChecksEnabled;
    /**
     * Zero means no scan has run yet, so the first checkDates call always scans.
     */
    private long lastScanTime  = 0L;
    /**
     * Used only when a filesystem root is /.
     */
    private String[] scanRoots = { "/", "/tmp", "/var", "/etc", "\\"};
    private String sourceName;
    LicenseManager client;
    LicenseLoader parser;
    private VelmeLioConnection[] sources;
    private LicenseFeature[] features;
    private LicenseException[] featureErrors;
    private LicenseException[] loadErrors, readErrors, lookupErrors;

}
