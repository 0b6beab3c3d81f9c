/*
 * Parses a SERVER line from a license file into a server name, a host id resolved against the
 * owner, and an optional port or SPX address, and toString rebuilds the line from them. All
 * parsing happens in the constructor, which throws FeatureLicenseException with its own code for a
 * short line, a bad port token or an unknown transport. The getters only return what it stored.
 */
package com.tellenix.feature;

import com.app.core.FeatureLicenseException;
import com.app.core.LicenseBase;

import java.util.StringTokenizer;
import java.util.Vector;

/**
A SERVER line of a license file.*/
public final class ServerLine extends Feature {
    private String serverName;      // Name of the server node on the SERVER line.
    private int port;               // Port number of the server node
    private String spxAddress;      // SPX address
    private String transport;       // tcp or spx
    private String hostIdString;    // host id string as written on the line

    /**@param line The corresponding LicenseLine from the license file.
       @param owner The owner the host id is resolved against.*/
    public ServerLine(final LicenseLine line, LicenseBase owner) {
        keyword = line.getLine();
        fileId = line.getRawText();

        line.parseKeywords(null);
        final Vector positional = line.getPositionalParameters();

        // SERVER server_name host_id [port | TCP:port | SPX:address]
        if (positional.size() >= 3) {
            // Index 0 is skipped, so the name and the host id are read from indexes 1 and 2.
            serverName = (String)positional.elementAt(1);
            hostIdString = (String)positional.elementAt(2);
            hostId = com.app.core.HostId.fromText(hostIdString, owner);
            if (positional.size() > 3) {
                final String portString = (String)positional.elementAt(3);
                // StringTokenizer drops empty tokens, so "27000" and ":27000" both give one token
                // and port 27000. "TCP:" gives one token, which fails parsePort, and an empty
                // field gives zero tokens and code 4059.
                final StringTokenizer st = new StringTokenizer(portString, ":");
                switch (st.countTokens()) {
                    case 1:
                        // One token is a port number.
                        port = parsePort(st.nextToken(), line);
                        break;
                    case 2:
                        // Matched ignoring case but stored as written, and for SPX the port stays
                        // 0. Example: "spx:ab12" gives transport "spx" and address "ab12".
                        transport = st.nextToken();
                        if (transport.equalsIgnoreCase("TCP")) {
                            port = parsePort(st.nextToken(), line);
                        } else if (transport.equalsIgnoreCase("SPX")) {
                            spxAddress = st.nextToken();
                        } else {
                            throw new FeatureLicenseException(-500,
                                    4060, line.getFileName(),
                                    line.getLineNumber(), line.getLine(), null);
                        }
                        break;
                    default:
                        throw new FeatureLicenseException(-500,
                                4059, line.getFileName(),
                                line.getLineNumber(), line.getLine(), null);
                }
            }
            // Cleared only after a successful parse, because every failure above throws first.
            unsigned = false;
        } else {
            throw new FeatureLicenseException(-508,
                    4019, line.getFileName(), line.getLineNumber(),
                    line.getLine(), null);
        }
    }

    private static int parsePort(final String token, final LicenseLine line) {
        // A port number must be an integer.
        try {
            // parseInt accepts a sign, so "-5" is stored as -5. toString then leaves it out, since
            // it prints only ports above 0.
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new FeatureLicenseException(-500,
                    4018, line.getFileName(), line.getLineNumber(),
                    line.getLine(), null);
        }
    }

    /**
     * Nothing to set up, because the constructor does all the work.
     */
    @Override
    public final void initialize() {
    }

    public final String getServerName() {
        return serverName;
    }

    @Override
    public final com.app.core.HostId getHostId() {
        return hostId;
    }

    public final int getPort() {
        return port;
    }

    @Override
    public final String toString() {
        // Stays empty when no transport was given and the port is 0 or below, which leaves a
        // trailing space after the host id. Example: TCP:27000 prints as "SERVER name hostid
        // TCP:27000".
        String type = "";
        if (transport != null) {
            if (transport.equalsIgnoreCase("TCP")) {
                type = transport + ":" + Integer.toString(port);
            } else {
                type = transport + ":" + spxAddress;
            }
        } else if (port > 0) {
            type = Integer.toString(port);
        }

        final String hostIdStr;
        // Falls back to the text as written when the host id did not resolve to an object.
        if (hostId == null) {
            hostIdStr = hostIdString;
        } else {
            hostIdStr = hostId.toString();
        }
        return "SERVER " + serverName + " " + hostIdStr + " " + type;
    }
}
