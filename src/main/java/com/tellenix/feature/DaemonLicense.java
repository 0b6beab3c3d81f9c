package com.tellenix.feature;

import com.app.core.FeatureLicenseException;

import java.util.Hashtable;
import java.util.Vector;

// a Feature for DAEMON lines, holding the vendor daemon name, path,
// options and port
final public class DaemonLicense extends Feature {
    private String lineKeyword;
    private String vendorName;
    private String daemonPath;
    private String daemonOptions;
    private int port;

    // DAEMON name path [options=value] [port=value]

    // the option names recognised on the line
    static final private String KEYWORDS[] = {"options", "opt", "port"
    };

    /**
     * The line must hold at least one positional argument, or elementAt(0) throws
     * ArrayIndexOutOfBoundsException.
     */
    public DaemonLicense(LicenseLine line) {
        this.keyword = line.getLine();
        this.fileId = line.getRawText();

        // set the input feature set
        line.parseKeywords(KEYWORDS);
        Vector cmdLine = line.getPositionalParameters();
        Hashtable props = line.getKeywordParameters();

        // the line's keyword, VENDOR or DAEMON
        this.lineKeyword = (String)cmdLine.elementAt(0);

        // if there is a vendor name then add it.
        if (1 < cmdLine.size()) {
            this.vendorName = (String)cmdLine.elementAt(1);
        }
        // if there is a path to the vendor daemon binary then add it
        if (2 < cmdLine.size()) {
            this.daemonPath = (String)cmdLine.elementAt(2);
        }

        // The fourth and fifth positional arguments fill options and port. Named options below
        // override them.
        if (3 < cmdLine.size()) {
            this.daemonOptions = (String)cmdLine.elementAt(3);
        }
        if (4 < cmdLine.size()) {
            this.port = parsePort(line, (String)cmdLine.elementAt(4));
        }

        if (null != props) {
            String elem = null;

            // named options override the positional arguments
            if (null != (elem = getCaseInsensitive(props, "options"))) {
                this.daemonOptions = elem;
            }
            if (null != (elem = getCaseInsensitive(props, "opt"))) {
                this.daemonOptions = elem;
            }
            // A named port replaces a positional one. Both go through parsePort, so a bad value
            // throws either way.
            if (null != (elem = getCaseInsensitive(props, "port"))) {
                this.port = parsePort(line, elem);
            }
        }

        unsigned = false;
    }

    public final void initialize() {
        return;
    }

    // get the line's keyword
    public final String getName() {
        return lineKeyword;
    }

    // get the second argument of the daemon line
    public final String getVendor() {
        return vendorName;
    }

    /**
     * A non-numeric port throws FeatureLicenseException with the file name, line number and
     * keyword. No range check is made, so negative values pass.
     */
    static private int parsePort(LicenseLine line, String portStr) {
        int portVal = 0;
        try {
            portVal = Integer.parseInt(portStr);
        } catch(NumberFormatException e) {
            // on bad port number raise a daemon error
            throw new FeatureLicenseException(-500,
                    4020,
                    line.getFileName(),
                    line.getLineNumber(),
                    line.getLine(),
                    null);
        }

        return portVal;
    }

    /**
     * Port 0 counts as unset and is omitted. vendorName is always printed and shows "null" when
     * the line had no second argument.
     */
    public final String toString() {
        String daemonLine = "";
        daemonLine += lineKeyword + " ";
        daemonLine += vendorName + " ";
        daemonLine += (daemonPath == null) ? "" : daemonPath + " ";
        daemonLine += (daemonOptions == null) ? "" : "options=" + daemonOptions + " ";
        daemonLine += (port == 0) ? "" : "port=" + port + " ";

        return daemonLine;
    }
}
