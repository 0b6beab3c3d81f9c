/*
 * Connects to a license server over a socket and runs feature listing, checkout, release and
 * heartbeat checks over that one connection. The constructor checks the port@host server spec and
 * splits it into one or three host/port pairs. Every request then goes through send and
 * receiveMessage. They connect lazily, run the key handshake once a checkout has begun, and buffer
 * the replies, keep-alives and notifications that readIncoming reads. A checkout registers the
 * session as a listener or observer and starts a daemon heartbeat thread, which pings the server
 * and counts missed responses. After an I/O failure moves every session into sessionsToReconnect,
 * the heartbeat thread retries connecting and re-selecting those sessions.
 */
package com.velmelio.client;

import com.app.core.block.BytesPayload;
import com.app.core.block.ChallengePayload;
import com.app.core.block.PayloadCodec;
import com.app.core.block.CodecUtil;
import com.app.core.block.ErrorPayload;
import com.app.core.block.FlagPayload;
import com.app.core.block.HandshakePayload;
import com.app.core.block.HeaderBuilder;
import com.app.core.block.HeartbeatPayload;
import com.app.core.block.IntPayload;
import com.app.core.block.KeepAlivePayload;
import com.app.core.block.Payload;
import com.app.core.block.NamePayload;
import com.app.core.block.NamedPayload;
import com.app.core.block.NotifyPayload;
import com.app.core.block.RecordPayload;
import com.app.core.block.SecureCodec;
import com.app.core.block.TaggedPayload;
import com.app.core.block.TextPayload;
import com.app.core.block.ValuePayload;
import com.app.core.block.VendorQuery;
import com.app.core.block.VendorReplyPayload;
import com.app.core.ClientEnvironment;
import com.app.core.ConnectionBase;
import com.app.core.FeatureInfo;
import com.app.core.FeatureKey;
import com.app.core.HostId;
import com.app.core.LicenseBase;
import com.app.core.LicenseEvent;
import com.app.core.LicenseException;
import com.app.core.LicenseListener;
import com.app.core.LicenseSession;
import com.app.core.LicenseWatcher;
import com.tellenix.feature.LicenseFeature;
import com.tellenix.feature.LicenseFile;
import com.tellenix.feature.LicenseLoader;
import com.app.core.crypto.LicenseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import ro.evvono.dvt.flclient.impl.LicenseManager;

/**
 * Implements the server login, codecs and communication, 
 * and implements the <code>velmelio</code> server "function set"
 */
public class VelmeLioConnection extends ConnectionBase implements LicenseListener
{
    /**
     * Each debug flag is true when its system property is set to any value, and it is read once
     * when the class loads.
     */
    private static final boolean debugComm =
        (System.getProperty("VELMELIO_JAVA_DEBUG_COMM") != null);
    private static final boolean debugHeartbeat = 
        (System.getProperty("VELMELIO_JAVA_DEBUG_HEARTBEAT")!= null);
    private static final boolean allowShortIntervals =
        (System.getProperty("VELMELIO_JAVA_ALLOW_SHORT_INTERVALS") != null);
    
    /**
     * Socket connect and read timeout in milliseconds, shared by all instances; connect replaces
     * it with a positive VELMELIO_TIMEOUT property value.
     */
    private static int timeout = 20*1000;

    private boolean active;
    /**
     * Seconds between heartbeats while connected; onReleased sets it to 0, which also stops
     * startHeartbeat from creating a thread.
     */
    private int heartbeatInterval;
    /**
     * Seconds the heartbeat loop sleeps between checks while the connection is down.
     */
    private int disconnectedInterval;
    /**
     * Number of reconnect rounds allowed before a queued session is released; onFailed raises it
     * to Integer.MAX_VALUE.
     */
    private int retryLimit;
    /**
     * Count of consecutive heartbeat checks that saw no newer keep-alive; reset to 0 whenever a
     * check ends connected.
     */
    private int heartbeatFailures;
    private LicenseWatcher[] watchers;
    /**
     * lastHeartbeatTime is when the latest heartbeat was sent, prevHeartbeatTime the one before,
     * and currentHeartbeatTime the keep-alive time last read from the server.
     */
    private long prevHeartbeatTime;
    private long lastHeartbeatTime;
    private long currentHeartbeatTime;
    private HeartbeatThread heartbeatThread;
    /**
     * Set by stopHeartbeat to end heartbeatLoop; heartbeatLoop clears it when it begins.
     */
    private boolean heartbeatStopped;
    /**
     * Millisecond times of successful reconnects, one entry per reconnect.
     */
    private Vector reconnectTimes;
    /**
     * Sessions lost on disconnect and waiting to be re-selected; handleDisconnect creates it on
     * first use, so it may be null.
     */
    private Vector sessionsToReconnect;
    /**
     * Reconnect rounds since the last success; reset to 0 on reconnect or when nothing is left to
     * reconnect.
     */
    private int reconnectAttempt;
    private LicenseBase clientInfo;
    private String userId;    
    private String serverSpec;
    /**
     * Parallel arrays with one or three entries; a port of 0 means the default port range is
     * scanned.
     */
    private String[] serverHosts;
    private int[] serverPorts;
    private String connectedHost;
    private int connectedPort;
    /**
     * True only between a completed connect handshake and the next closeSocket.
     */
    private boolean connected;
    /**
     * True when the candidate port came from the default, so that a failed attempt moves on to the
     * next port up to 27009.
     */
    private boolean usingDefaultPort;

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Key agreed by handshake and passed to every write and read; 0 means no key yet, and
     * closeSocket resets it.
     */
    private int sessionKey;
    /**
     * Keeps send from starting a nested handshake while the handshake's own challenge is being
     * sent.
     */
    private boolean keyExchangeInProgress;
    /**
     * Millisecond time at which the last keep-alive arrived.
     */
    private long lastServerResponse;
    /**
     * Replies that are neither keep-alives nor notifications, consumed oldest first by
     * receiveMessage.
     */
    private Vector pendingMessages;
    /**
     * Notifications held until waitForNotification claims them.
     */
    private Vector pendingNotifications;
    /**
     * Set by the first checkout; from then on send runs the handshake whenever no key is set.
     */
    private boolean sessionStarted;
    /**
     * Codec chosen from the server's handshake mode and used for every later write.
     */
    private PayloadCodec encryptor;
    private String serverName;
    /**
     * Makes the local-host name check on a redirect run once, until a redirect matches a listed
     * server.
     */
    private boolean hostnameResolved;
    private int serverVersion;
    private int serverRevision;
    private String serverHostId;

    /**
     * Sets the shared timeout to 0 and returns it; java.net.Socket treats 0 as no timeout, unless
     * connect later replaces it from VELMELIO_TIMEOUT.
     */
    public static int clearTimeout()
    {
        return (timeout = 0);
    }    

    /**
     * Create a connection to the specifed server using the supplied
     *  machine license identity.
     * @param serverSpec The VELMELIO server
     * @param manager The client identity
     * @param policy The policy settings
     */
    public VelmeLioConnection(String serverSpec, LicenseManager manager, 
			    ClientEnvironment policy) throws LicenseException
    {
        // Before any parsing, rejects a spec that contains whitespace, has no '@' or is one
        // character or shorter.
        boolean sawSpace = false;
        for (int i = 0; i < serverSpec.length(); i++)
        {
            if (Character.isWhitespace(serverSpec.charAt(i)))
            {
                sawSpace = true;
                break;
            }
        }
        if (sawSpace || (serverSpec.indexOf("@") < 0) || (serverSpec.length() <= 1))
        {
            throw new LicenseException(-14, 3032);
        }

        // An ampersand is rejected with its own error code, and the spec is carried in the
        // exception.
        if (serverSpec.indexOf("&") != -1)
        {
            throw new LicenseException(-526, 3079, serverSpec);
        }
        
        this.serverSpec = serverSpec;
        super.setPolicy(policy);
        // A comma-separated spec must name exactly three servers; for example "27000@a,27001@b,c"
        // gives ports 27000, 27001 and 0 with hosts a, b and c.
        if (serverSpec.indexOf(",") >= 0)
        {
            StringTokenizer t = new StringTokenizer(serverSpec, ",");
            String[] servers = new String[t.countTokens()];
            for (int i = 0; i < servers.length; i++)
            {
                servers[i] = t.nextToken();
            }
            // StringTokenizer skips empty tokens, so "27000@x,,27001@y" counts as two entries and
            // is rejected.
            if (servers.length != 3)
            {
                throw new LicenseException(-14, 3033);
            }
            for (int i = 0; i < servers.length; i++)
            {
                int port = parsePort(servers[i]);
                String host = extractHost(servers[i]);
                host = resolveHost(host);                
                // The arrays are allocated on the first pass, after that entry's port has parsed.
                if (i == 0)
                {
                    serverHosts = new String[3];
                    serverPorts = new int[3];
                }
                serverHosts[i] = host;
                serverPorts[i] = port;
            }
            initSession(manager);
            
        }
        else //not a list; assume single server
        {
            int port = parsePort(serverSpec);
            String host = extractHost(serverSpec);
            host = resolveHost(host);
            // Only the single-server form sets serverName here; a redirect may change it later.
            serverName = host;
            serverHosts = new String[1];
            serverPorts = new int[1];
            serverHosts[0] = host;
            serverPorts[0] = port;
            initSession(manager);
        }
    }

    private static int parsePort(String hspec) throws LicenseException
    {
        int ix = hspec.indexOf('@');
        if (ix <= 0) 
        {
            return 0;
        }
        else try
        {
            return Integer.parseInt(hspec.substring(0, ix));
        }
        catch (NumberFormatException e)
        {
            throw new LicenseException(-500, 3034);            
        }
    }

    /**
     * Returns the text after the first '@', or the whole string when there is none, because
     * indexOf then returns -1 and substring(0) is the whole string.
     */
    private static String extractHost(String hspec)
    {
        return hspec.substring(hspec.indexOf('@') + 1);
    }

    /**
     * Maps this_host, in any letter case, to localhost and returns other names unchanged, with no
     * DNS lookup.
     */
    private static String resolveHost(String hspec)
    {
        if (hspec.equalsIgnoreCase("this_host"))
        {
            hspec = "localhost";
        }
        return hspec;
    }

    /**
     * Sets the defaults of 120 s connected and 60 s disconnected and a retry limit of 5, creates
     * empty collections, and starts userId as the client key.
     */
    private void initSession(LicenseBase clientInfo)
    {
        this.clientInfo = clientInfo;
        this.userId = clientInfo.getKey();        
        this.heartbeatInterval = 120;
        this.disconnectedInterval = 60;
        this.retryLimit = 5;
        this.watchers = new LicenseWatcher[0];
        this.reconnectTimes = new Vector();
        this.pendingMessages = new Vector();
        this.pendingNotifications = new Vector();
    }

    // establish connection to license server; if already connected,
    //  just return.
    protected void connect() throws LicenseException
    {
        
	// When not connected, walks serverHosts in order; for each it tries the configured port or the
	// default range and follows redirects, until a handshake reply arrives or every server fails.
	if (connected)
        {
	    return;
        }
        // eConnect keeps the last I/O failure for the final error message, and nextHost keeps a
        // pre-redirect internet host to fall back to once.
        Exception eConnect = null;
        int ixServer = 0;
        String candidateHost = serverHosts[ixServer];
        String nextHost = null;
        int candidatePort = -1;
        
        // One type-3 header is built up front and re-sent on every attempt, including attempts
        // after a redirect.
        HeaderBuilder req = createHeader(3);

        //override socket timeout if system property set
        try
        {
            // A missing or non-numeric property makes parseInt throw; the exception is ignored, so
            // the current timeout stays.
            String tstr = System.getProperty("VELMELIO_TIMEOUT");
            int t = Integer.parseInt(tstr);
            if (t > 0)
            {
                timeout = t;
            }
        }
        catch (Exception ex) {}    
        
        Payload response;
	while (true)
        {
	    // candidatePort is -1 only when a new server is started; a configured 0 becomes 27000 and
	    // turns on the default-port scan.
	    if (candidatePort < 0)
            {
		candidatePort = serverPorts[ixServer];
		if (candidatePort == 0)
                {
		    candidatePort = 27000;
		    usingDefaultPort = true;
                }
		else
                {
		    usingDefaultPort = false;
                }
	    }

            if (debugComm)
            {
                System.out.println("Try connecting to " + candidatePort + "@" + candidateHost);            
            }
            
	    try
            {
                // Binding to null picks an ephemeral local address and port, and the connect and
                // the later reads use the same timeout.
                socket = new Socket();
                socket.bind(null);
                InetSocketAddress endpoint = 
                    new InetSocketAddress(candidateHost, candidatePort);
                socket.connect(endpoint, timeout);
                socket.setSoTimeout(timeout);
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                if (debugComm)
                {
                    System.out.println("Connected to socket " + 
                        candidatePort + "@" + candidateHost);                    
                }
                // The first header is always written with the CodecUtil codec and key 0, because
                // the server's mode is not known yet.
                req.writeTo(outputStream, 0, CodecUtil.createCodec());
                response = Payload.readMessage(inputStream);
            }
            catch (UnknownHostException uhe)
            {
                // If a redirected name cannot be resolved, the attempt is retried once with the
                // host saved in nextHost.
                if (nextHost != null)
                {
                    candidateHost = nextHost; nextHost = null; continue;
                }
                eConnect = uhe;
                response = null;
            }
            catch (IOException ioe)
            {
                response = null;
                eConnect = ioe;
            }

            //look at 1st reply, success?
            if (response != null)
            {
                int respType = response.getType();
                // A reply of type 65561 is read as a HandshakePayload, which supplies the server
                // version, revision, host id and codec mode.
                if (respType == 65561)
                {
                    HandshakePayload handshake = 
                        (HandshakePayload) response;
                    this.serverVersion = handshake.getVersion();
                    this.serverRevision = handshake.getRevision();
                    this.serverHostId = handshake.getServerHostId();
                    int codecType;
                    byte codeByte = handshake.getMode();                    
                    
                    // Mode 3 selects CodecUtil and mode 4 selects SecureCodec; any other mode
                    // throws at once instead of trying another server.
                    if (3 == codeByte)
                    {
                        codecType = 3;
                    }
                    else if (4 == codeByte)
                    {
                        // hybrid: an encrypted header needs a second handshake
                        if (req.isEncrypted())
                        {
                            Payload reqx = createHeader(4);
                            try
                            {
                                reqx.writeTo(outputStream, 0, SecureCodec.createCodec());
                                response = Payload.readMessage(inputStream);
                            }
                            catch (IOException ioe)
                            {
                                throw new LicenseException(-12, 3096);
                            }
                            if (response.getType() != 65561)
                            {
                                throw new LicenseException(-12, 3095);
                            }    
                        }
                        codecType = 4; //hybrid
                    }
                    else
                    {
                        throw new LicenseException(-12, 3093);
                    }
                    if (codecType == 3)
                    {
                        encryptor = CodecUtil.createCodec();
                    }
                    else
                    {
                        encryptor = SecureCodec.createCodec();                          
                    }
                    //successful connection, set state
                    connectedHost = candidateHost;
                    connectedPort = candidatePort;
                    connected = true;
                    if (debugComm)
                    {
                        System.out.println("Connection completed to " + 
                            connectedPort + "@" + connectedHost);                        
                    }
                    return;
                }
                else if (respType == 65553)
                {
                    // redirected to another host and port
                    closeSocket();
                    ValuePayload payload = (ValuePayload) response;
                    String backHost = candidateHost;
                    // An internet host is kept in nextHost so that an unresolvable redirect name
                    // can fall back to it.
                    if (isInternetHost(backHost))
                    {
                        nextHost = backHost;
                    }
                    String foreHost = payload.getLabel();
                    boolean sameHost = true;
                    serverName = foreHost;
                    // For a non-internet host whose short name matches the redirect name, the
                    // original spelling is kept; for example "alpha" redirected to "alpha.lab"
                    // still connects to "alpha".
                    if (!isInternetHost(backHost) && 
                        matchesHost(backHost, foreHost))
                    {
                        foreHost = backHost;
                    }
                    // On the first redirect only, the current host, with localhost replaced by
                    // this machine's name, is compared with the redirect name, and a mismatch
                    // clears sameHost.
                    if (!hostnameResolved)
                    {
                        hostnameResolved = true;
                        String aHost = backHost;
                        if (backHost.equalsIgnoreCase("localhost"))
                        {
                            InetAddress host;
                            try
                            {
                                host = InetAddress.getLocalHost();
                            }
                            catch (UnknownHostException e)
                            {
                                throw new LicenseException(-12, 3098);
                            }
                            aHost = host.getHostName();
                        }
                        if (!matchesHost(aHost, foreHost))
                        {
                            sameHost = false;
                        }
                    }
                    candidateHost = foreHost;
                    candidatePort = payload.getCount();
                    // When a different host named by the redirect appears in serverHosts, that
                    // server's configured port replaces the reply's port and the one-time check is
                    // re-armed.
                    if (!sameHost)
                    {
                        for (int i = 0; i < serverHosts.length; i++)
                        {
                            if (matchesHost(foreHost, serverHosts[i]))
                            {
                                candidatePort = serverPorts[i];                                
                                hostnameResolved = false;
                                break;
                            }
                        }
                    }                    
                    // A port of 0, whether from the reply or the list, falls back to the default
                    // scan starting at 27000.
                    if (candidatePort == 0)
                    {
                        usingDefaultPort = true;
                        candidatePort = 27000;
                        continue;
                    }
                    usingDefaultPort = false;
                    continue;
                }
                else if (respType == 65570)
                {
                    closeSocket();
                    response = null;
                }
		else if (respType == 65552)
                {
                    closeSocket();
                }
                else if (respType == 65889)
                {
                    closeSocket();
                }
                else
                {
                    // Any other reply type ends all attempts with an exception.
                    closeSocket(); /* unexpected reply */
                    throw new LicenseException(-12, 3004);
                }        
            }
            // With the default port, ports 27000 to 27009 are tried in turn, ten in all, before
            // the next server; a configured port is tried once.
            if (usingDefaultPort)
            {
                if (++candidatePort <= 27009)
                {
                    continue;
                }
            }
            if (++ixServer >= serverHosts.length)
            {
                break;
            }
            candidateHost = serverHosts[ixServer];
            candidatePort = -1;            
        }
        // all attempts failed.
        int status = -15;
        String tstr = null;
        if ((response != null) &&
            (response.getType() == 65552))
        {
            IntPayload payload = (IntPayload) response;
            status = payload.getNumber();
        }
        if ((response != null) && (response.getType() == 65889))
        {
            ErrorPayload payload = (ErrorPayload) response;
            throw new LicenseException(payload.getCode(), 3108);
        }        
        if (eConnect != null)
        {
            tstr = eConnect.getMessage();
        }
        throw new LicenseException(status, 3002, tstr);        
    }

    /*
     * internet host ids must match exactly; other host names are compared
     * without their domain part.
     */
    private boolean matchesHost(String backHost, String foreHost)
    {
        // For example, "alpha.lab" and "ALPHA" match; a name that starts with a dot keeps its
        // whole text, because only dots after the first character cut it.
        if (isInternetHost(backHost))
        {
            return backHost.equalsIgnoreCase(foreHost);
        }
        else
        {
            int ixDot = backHost.indexOf(".");        
            if (ixDot > 0)
            {
                backHost = backHost.substring(0, ixDot);
            }
            ixDot = foreHost.indexOf(".");        
            if (ixDot > 0)
            {
                foreHost = foreHost.substring(0, ixDot);
            }
            return backHost.equalsIgnoreCase(foreHost);
        }
    }

    /*
     * true if the host parses as an INTERNET host id
     */
    private boolean isInternetHost(String hostid)
    {
        // Builds an INTERNET= host-id line and asks HostId.fromText to parse it against the client
        // info; any non-null result counts as an internet host.
        String line = "INTERNET=" + hostid;
        HostId id = HostId.fromText(line, clientInfo);
        if (id == null)
        {
            return false;
        }
        return true;
    }

    /*
     * if a connection is loss, the client keeps trying for a while.
     */
    private synchronized void reconnectLicenses()
    {
	// With nothing to reconnect, the attempt counter resets and, if still disconnected, the
	// heartbeat thread is stopped.
	if (sessionsToReconnect == null || sessionsToReconnect.size() == 0)
        {
            reconnectAttempt = 0;
	    if (!connected)
            {
		stopHeartbeat();
            }
	    return;
	}
	// Works on a snapshot, so sessions can be removed from sessionsToReconnect inside the loop
	// below.
	LicenseSession[] lics = new LicenseSession[sessionsToReconnect.size()];
	sessionsToReconnect.copyInto(lics);
        // retryCount counts rounds since the last successful reconnect and is compared with
        // retryLimit below.
        int retryCount = ++reconnectAttempt;
	int maxretries = retryLimit;

	// Attempt reconnection
	if (!connected)
        {
            // Connection failures are ignored here; a failed round leaves connected false and is
            // judged for each session below.
            try
            {
                connect();
            }
            catch (LicenseException e) {}
        }
	if (connected)
        {
	    this.reconnectTimes.addElement(new Long(new Date().getTime()));
	    reconnectAttempt = 0;
        }

	// Reconnect individual license sessions
	for (int i = 0; i < lics.length; i++) 
        {
	    LicenseSession session = lics[i];
	    boolean done = false;
	    try
            {
		// Sessions are re-selected only while connected, and a session that succeeds is taken off
		// the reconnect queue.
		if (connected) 
                {
		    session.selectCandidate(false);
		    done = true;
		}
	    }
	    catch (LicenseException ex)
            {
                if (debugComm)
                {
                    System.out.println("license.reconnect failed for " + 
                        session.getKey().getFeatureName() + ": " + ex.getMessage());
                }
            }
	    if (done) 
            {
		sessionsToReconnect.remove(session);
                
		new LicenseEvent(this, session, session.getInfo(), retryCount);
		for (int j = 0; j < this.watchers.length; j++) 
                {		    
		    LicenseWatcher watcher = this.watchers[j];
		}
		continue;
	    }
	    // While disconnected and under the limit, the session stays queued for the next round;
	    // with retryLimit 5, rounds 1 to 4 keep it.
	    if (!connected && retryCount < maxretries) 
            {
		new LicenseEvent(this, session, session.getInfo(), retryCount);
		for (int j = 0; j < this.watchers.length; j++) 
                {		    
		    LicenseWatcher watcher = this.watchers[j];
		}
		continue;
	    }
	    // Otherwise, when the limit is reached while disconnected or re-selection failed while
	    // connected, the session is released and release errors are ignored.
	    FeatureInfo info = session.getInfo();
	    try 
            {
		session.release();
            }
	    catch (LicenseException ignore) {}
	    
            LicenseEvent evt =
		new LicenseEvent(this, session, info, retryCount);
	    // With no watchers registered, the failure is printed, the socket is closed and the JVM
	    // exits with status 1.
	    if (this.watchers.length == 0) 
            {
                LicenseSession capture = evt.getSession();
                FeatureKey captureKey = (capture == null) ? null : capture.getKey();
                String name = (captureKey == null) ? "(no name)" : captureKey.getFeatureName();                
		System.out.println("Reconnect failed for " + name);
		closeSocket();                
		System.exit(1);
	    }
            
	    for (int j = 0; j < this.watchers.length; j++) 
            {		
		LicenseWatcher watcher = this.watchers[j];
	    }
	}
	return;
    }

    /*
     * lists all features available on the server
     */
    public final String[] queryFeatures(String userId) throws LicenseException
    {
	// allow requests for different users only when not connected
        if (connected)
        {
            // While connected the user cannot change, so a different userId throws -522; while
            // disconnected the new id is stored and reaches the server in the next connect header.
            if (!this.userId.equals(userId)) 
            {
                throw new LicenseException(-522, 3085);
            }
        }
	this.userId = userId;
	// An empty TaggedPayload asks for the feature list, and the reply text is split on whitespace
	// into names.
	String t = request(new TaggedPayload());
	StringTokenizer st = new StringTokenizer(t);
	String[] tokens = new String[st.countTokens()];
	for (int i = 0; i < tokens.length; i++)
        {
	    tokens[i] = st.nextToken();
        }
	return tokens;
    }

    @Override
    public final String[] getNames() throws LicenseException
    {
	// Uses the stored userId, so this call never triggers the user-mismatch error.
	return queryFeatures(userId);
    }
    
    private FeatureInfo[] createLicenses(String name) throws LicenseException
    {
	// Fetches every entry for the name and looks each up again by its code snippet. Entries that
	// fail verifyEntry are dropped and the rest are converted. The result is null, not an empty
	// array, when nothing remains.
	FeatureInfo[] fs = null;
	LinkedList features = fetchFeatureEntries(name);
	LinkedList al = new LinkedList();
	ListIterator i = features.listIterator(0);
	while (i.hasNext()) {
	    LicenseFeature fl = (LicenseFeature)i.next();
	    LicenseFeature f = findFeature(fl.getName(), fl.getCodeSnippet());
	    if (f != null) 
            {
		try 
                {
		    ConnectionBase.verifyEntry(f, clientInfo, policy, null);
		}
		catch (LicenseException ignore)
                {
                    continue;
                }
		al.add(f.toLicense(this));
	    }
	}
	if (al.size() > 0)
        {
	    fs = (FeatureInfo[])al.toArray(new FeatureInfo[al.size()]);
        }
	return fs;
    }

    @Override
    public final FeatureInfo[] findCandidates(String name) throws LicenseException
    {
	return createLicenses(name);
    }

    /*
     * checks out a feature; the request is repeated after answering a
     * vendor query from the server.
     */
    @Override
    protected final FeatureInfo createChannel(FeatureKey key, int count, 
            int duration, int mode, byte[] lid, int lidIx, LicenseSession listener) throws LicenseException
    {
	// Rejects a second session for the same feature and session id before marking the session
	// started, which makes later sends run the key handshake.
	checkDuplicate(listener, key, lid);
	this.sessionStarted = true;
	// sendCheckout returns null after answering a vendor query, so the checkout is sent again
	// until a FeatureInfo or an exception comes back.
	for (;;) 
        {
            try
            {
                FeatureInfo info =
                    sendCheckout(key, count, duration, mode, lid, lidIx, listener);
                if (info != null)
                {
                    return info;
                }
            }
            catch (LicenseException ex)
            {
                // On failure, a mode-1 request loses its observer entry, and the socket is closed
                // when no listeners or observers remain.
                if (1 == mode)
                {
                    removeObserver(listener);
                }
                if ((this.listenerCount() == 0) && (this.observerCount() == 0))
                {
                    closeSocket();
                }
                throw ex;
            }
	}
    }

    /*
     * throws a LicenseException if we request a session for something we
     * already checked out.
     */

    private synchronized void checkDuplicate(LicenseSession listener, FeatureKey key, byte[] lid) throws LicenseException
    {
	Vector listeners = super.getListeners();
	if (listeners != null) 
        {
	    String featureName = key.getFeatureName();
	    for (int i = 0; i < listeners.size(); i++)
            {
		LicenseSession session = (LicenseSession)listeners.elementAt(i);
		// A conflict is another session with the same feature name and equal session-id bytes;
		// Arrays.equals also treats two null ids as equal.
		if (!session.equals(listener) && featureName.equals(session.getKey().getFeatureName()) && Arrays.equals(lid, session.getSessionId()))
                {
		    throw new LicenseException(-518, 3048);
                }
	    }
	}
    }

    /*
     * sends a checkout request and handles the server's reply
     */

    private synchronized FeatureInfo sendCheckout(FeatureKey key, int count, 
            int duration, int mode, byte[] lid, int lidFormat, LicenseSession listener) throws LicenseException
    {
	String name = key.getFeatureName();
	String version = key.getVersion();
	String code = key.getIdentifier();
	String label = listener.getLabel();

        // When LM_PROJECT is set, a FlagPayload with its value is sent first and must be answered
        // with type 65561.
        String projectEnv = System.getenv("LM_PROJECT");
        if (projectEnv != null)
        {
            FlagPayload projectCmd = new FlagPayload();
            projectCmd.setLabel(projectEnv);
            send(projectCmd);
            switch (receiveMessage().getType())
            {
                case 65561:
                    break;
                default:
                    throw new LicenseException(-12, 3106);
            }
        }        

        // The request always carries name, version, count, identifier, mode and duration; the
        // session id, its format and the label are added only when present.
        RecordPayload msg = new RecordPayload(name, version, count, code);
        msg.setWidth(mode);
        if (lid != null)
        {
            msg.setThird(lid);
        }
        msg.setHeight(duration);        
        if (lidFormat != 0)
        {
            msg.setSize(lidFormat);
        }
        if (label != null)
        {
            msg.setNote(label);
        }
        
	send(msg);
	Payload rep = receiveMessage();
	FeatureInfo sess = null;
	switch (rep.getType()) {
	    case 65552:
            {
		// Status -18 from the server is reported as -5.
		int status = ((IntPayload)rep).getNumber();
		if (status == -18)
		{
		    status = -5;
		}
		throw new LicenseException(status, 3027);
            }
	    case 65554:
		throw new LicenseException(-20, 3024);
	    case 65555:
		throw new LicenseException(-23, 3025);
	    case 65564:
		throw new LicenseException(-4, 3022);
	    case 65566:
            {
	    	// The session is observed first, and in mode 2 the heartbeat is started before
	    	// LicenseInfo is thrown to report the feature.
	    	addObserver(listener);
	    	if (2 == mode)
	    	{
	    	    registerWithManager();
	    	}
	    	TextPayload tp = (TextPayload)rep;
	    	LicenseFeature f = findFeature(name, tp.getText());
	    	if (f == null)
	    	{
	    	    throw new LicenseException(-510, 3056);
	    	}
	    	FeatureInfo info = f.toLicense(this);
	    	if (mode == 2)
	    	{
	    	    throw new LicenseInfo(info);
	    	}
	    	while (this.waitForNotification(name, true) == null);            
	    	sess = info;
	    	if (1 == mode) 
	    	{
	    	    addListener(listener);
	    	    removeObserver(listener);
	    	    listener.setBackup(this);
	    	    registerWithManager();
	    	}
	    	break;
            }
	    case 65567:
                // A vendor query is answered and sess stays null, which tells createChannel to
                // resend the checkout.
                VendorQuery query = (VendorQuery)rep;
                sendVendorReply(query);
		break;
	    case 65570:
		throw new LicenseException(-5, 3023);
	    case 65576:
	    	// Type 65576 carries a feature line; the session becomes a listener and the heartbeat
	    	// starts if it is not running.
	    	sess = parseLicenseResponse((NamePayload)rep);
	    	addListener(listener);
	    	removeObserver(listener);
	    	listener.setBackup(this);
	    	registerWithManager();
	    	break;
	    default:
		throw new LicenseException(-506, 3012);
	}
	return sess;
    }

    @Override
    public final synchronized void dispatch(LicenseSession sess) throws LicenseException
    {
        // A session still waiting for reconnection is only taken off the queue, with no message to
        // the server, and the heartbeat stops when nothing else remains.
        if ((this.sessionsToReconnect != null) && (this.sessionsToReconnect.indexOf(sess) >= 0))
        {
            this.sessionsToReconnect.remove(sess);
            if ((this.listenerCount() == 0) && (this.observerCount() == 0))
            {
                if (this.getReconnectCount() == 0)
                {
                    this.stopHeartbeat();
                }
            }
            return;
        }
        
        LicenseFeature f = sess.getInfo();
        byte[] sessionId = null;
        String name = f.getName();
        String codeSnippet = f.getCodeSnippet();
        // The release request names the feature and its code snippet, plus the session id when one
        // is set.
        NamedPayload msg = new NamedPayload(name, codeSnippet);
        if ((sessionId = sess.getSessionId()) != null)
        {
            msg.setThird(sessionId);
        }
        LicenseException err = null;
        Payload rep = null;
        // Send and reply errors are held so that the session is always removed and an idle socket
        // closed before the error is rethrown.
        try
        {
            send(msg);
            rep = receiveMessage();
        }
        catch (LicenseException e)
        {
            err = e;
        }

        // Any reply other than 65561 becomes error -22.
        if ((err == null) && (rep.getType() != 65561))
        {
            err = new LicenseException(-22, 3020);
        }
        this.removeListener(sess);
        
        if ((this.listenerCount() == 0) && (this.observerCount() == 0))
        {
            if (this.getReconnectCount() == 0)
            {
                this.stopHeartbeat();
                this.closeSocket();
            }
        }
        if (err != null)
        {
            throw err;
        }
    }

    @Override
    public final boolean accepts(FeatureKey key) throws LicenseException
    {
	boolean ret = false;
	try 
        {
	    // Returns true when no notification for the feature is queued or readable without
	    // blocking; read errors are rethrown as -16.
	    if (this.waitForNotification(key.getFeatureName(), false) == null)
            {
		ret = true;
            }
	}
	catch (LicenseException e) 
        {
            throw new LicenseException(-16, 3109, e.getMessage());
        }
	return ret;
    }

    /*
     * asks the vendor daemon for all feature lines with a given name,
     * one page at a time
     */

    private synchronized LinkedList fetchFeatureEntries(String name) throws LicenseException
    {
	String pnum = null;
	LinkedList features = new LinkedList();
	for (;;) 
        {
	    // The first page sends "P=", and later pages send "P=" plus the first word of the previous
	    // reply; a token of eight or sixteen f's, or a NOMORE reply, ends paging.
	    String pattern = (pnum == null) ? "P=" : "P=" + pnum;
	    if (pnum != null && (pnum.equalsIgnoreCase("ffffffff") || pnum.equalsIgnoreCase("ffffffffffffffff")))
            {
		break;
            }
	    String t = request(new TaggedPayload(name, pattern));
	    if (t.equalsIgnoreCase("NOMORE"))
            {
		break;
            }
	    StringTokenizer st = new StringTokenizer(t);
	    pnum = st.nextToken();
	    // The text after the page token is parsed as license-file text.
	    t = t.substring(pnum.length());
	    LicenseFile lf;
	    try
            {
                lf = new LicenseFile(new StringReader(t), null, this.clientInfo);
            }
            catch (IOException ex)
            {
                throw new LicenseException(-506, 3044);
            }
	    // Each page appends its option lines and then removes entries from the whole list whose
	    // code snippet was already seen, keeping the first. Increment lines are appended after
	    // that pass, so those from the last page stay even when duplicated.
	    features.addAll(lf.getOptionLines());

	    ListIterator li = features.listIterator(0);
	    HashSet uniq = new HashSet();
	    while (li.hasNext()) 
            {
		LicenseFeature f = (LicenseFeature)li.next();
                if (uniq.contains(f.getCodeSnippet()))
                {
		    li.remove();
                }
                else
                {
		    uniq.add(f.getCodeSnippet());
                }
            }

	    features.addAll(lf.getIncrementLines());
	}

	return features;
    }

    /*
     * lookup particular feature in the LMgr vendor daemon, given its name and
     * its code snippet.
     */

    private synchronized LicenseFeature findFeature(String name, String codeSnippet) throws LicenseException
    {
	LicenseFeature f = null;

        String t = request(new TaggedPayload(name, codeSnippet));

        // A reply of any type other than text gives null from request, so the lookup reports no
        // feature.
        if (t == null)
        {
            return null;
        }
        // For example "h1 h2\nFEATURE ..." becomes two lines, "SERVER this_host h1" and "SERVER
        // this_host h2", followed by the feature text.
        int line = t.indexOf("\n");
        String stext;
        if (line == -1)
        {
            stext = t;
        }
        else
        {
            // the first line lists the servers; each becomes a SERVER line
            String serverIds = t.substring(0, line);
            String featureText = t.substring(line+1);
            StringBuffer sbuf = new StringBuffer();
            StringTokenizer st = new StringTokenizer(serverIds);
            while (st.hasMoreTokens())
            {
                String tval = st.nextToken();
                sbuf.append("SERVER this_host ").append(tval).append("\n");
            }
            sbuf.append(featureText);
            stext = new String(sbuf);
        }

	LicenseLoader loader = new LicenseLoader(new StringReader(stext), this.clientInfo);
	LicenseFeature[] loaded = loader.getFeatures();
	// Only loader errors with code -514 are thrown; all other parse errors are ignored.
	ListIterator li = loader.getErrors().listIterator();
	while (li.hasNext()) 
        {
	    LicenseException e = (LicenseException)li.next();
	    if (e.getErrorCode() != -514)
            {
		continue;
            }
	    throw e;
	}
	if (loaded != null)
        {
	    // Picks the first loaded feature whose code snippet matches exactly and renames it to the
	    // requested name; with no match the result is null.
	    for (int i = 0; i < loaded.length; i++) {
		if (!loaded[i].getCodeSnippet().equals(codeSnippet))
                {
		    continue;
                }
		f = loaded[i];
		loaded[i].setName(name);
		break;
	    }
        }
	return f;
    }

    /**
     * Registers this connection as the policy listener and starts the heartbeat, but returns early
     * while a heartbeat thread exists.
     */
    private void registerWithManager() 
    {	
        //if heartbeat thread already started
        if (this.heartbeatThread != null)
        {
            return;
        }
	policy.setListener(this);
        this.startHeartbeat();
    }

    @Override
    public final String getTypeName() 
    {
        // Returns the server spec exactly as it was given to the constructor.
        return serverSpec;
    }

    /*
     * parses a checkout reply carrying a feature line as a new floating feature.
     */

    private FeatureInfo parseLicenseResponse(NamePayload msg) throws LicenseException
    {
	String fc = msg.getName();
	if (fc == null) 
        {
	    throw new LicenseException(-506, 3013);
        }
	
	// The first two characters of the name are dropped before the rest is parsed as license text.
	fc = fc.substring(2);

        LicenseFile lf;
        try
        {
            lf = new LicenseFile(new StringReader(fc), null, this.clientInfo);
        }
        catch (IOException ex)
        {
            throw new LicenseException(-506, 3045);
        }

        // Option lines are preferred; increment lines are used only when there are none, and if
        // neither is present the call throws.
        LinkedList featureLines = lf.getOptionLines();
	if (featureLines.size() == 0) 
        {
            featureLines = lf.getIncrementLines();
            if (featureLines.size() == 0)
            {
                throw new LicenseException(-506, 3049);
            }
        }

	LicenseFeature first = (LicenseFeature)featureLines.getFirst();
	String name = first.getName();
	if (name == null)
        {
	    throw new LicenseException(-506, 3016);
        }
	String tc = first.getCodeSnippet();
	LicenseFeature feature = null;
	// Lookup errors other than -514 are ignored and lead to the -8 not-found error below.
	try 
        {
	    feature = this.findFeature(name, tc);
	}
	catch (LicenseException ex) 
        {
	    if (ex.getErrorCode() == -514)
            {
		throw ex;
            }
	}
	if (feature == null) 
        {
	    throw new LicenseException(-8, 3046);
        }
	return feature.toLicense(this);
    }

    private synchronized void sendVendorReply(VendorQuery query) throws LicenseException
    {
	// Answers with the idx-th host id of the requested family, or NOMORE when none exist or the
	// index is past the end; the server must acknowledge with 65561.
	String hostIdText = "NOMORE";
	int family = query.getFamily();
	int idx = query.getIndex();

	HostId[] ids = HostId.findFeatures(family, clientInfo, policy);
	if (ids != null && idx < ids.length)
        {
	    hostIdText = ids[idx].toString();
        }
	send(new VendorReplyPayload(family, hostIdText));
	Payload rep = receiveMessage();
	if (rep.getType() != 65561)
        {
	    throw new LicenseException(-9, 3047);
        }
    }

    // exchanges challenge words with the server to agree on a session key
    private synchronized void handshake() throws LicenseException
    {
	// Builds a challenge from the XOR of the two client seeds and three random values, each mixed
	// with that word. It then checks the server's four byte blocks, after rotation, against blocks
	// recomputed from the request. The key is set only when all four match.
	this.keyExchangeInProgress = true;
	
	LicenseBase mid = this.clientInfo;
	ChallengePayload req = new ChallengePayload();
	int[] smcw = mid.getSeeds();
	int ka = smcw[0];
	int kb = smcw[1];
	int k = ka ^ kb;
	req.addWord(k);
	req.setTime(System.currentTimeMillis() / 1000L);
	req.begin();
	long time = System.currentTimeMillis() / 1000L;
        Random rand = new SecureRandom();
	// Shifts bind tighter than ^, so each seed is a ^ (b<<8) ^ (c<<16) ^ (d<<24), computed as an
	// int and then sign-extended to long.
	long seed1 = rand.nextInt() ^ rand.nextInt() << 8 ^ rand.nextInt() << 16 ^ rand.nextInt() << 24;
	long seed2 = rand.nextInt() ^ rand.nextInt() << 8 ^ rand.nextInt() << 16 ^ rand.nextInt() << 24;
	long seed3 = rand.nextInt() ^ rand.nextInt() << 8 ^ rand.nextInt() << 16 ^ rand.nextInt() << 24;
        
	// pc mixes the current second with seed3 and is sent as the first mixed word after the XOR
	// word.
	int pc = (int)(time ^ seed3);
	int respKey = CodecUtil.mixWord(pc, k);
	req.addWord(respKey);

	respKey = CodecUtil.mixWord((int) seed1, k);
	req.addWord2(respKey);
	respKey = CodecUtil.mixWord((int) seed2, k);
	req.addWord3(respKey);
	respKey = CodecUtil.mixWord((int) seed3, k);
	req.addWord4(respKey);
	req.end();

        send(req);
        Payload rep = receiveMessage();

	// Any reply type other than 65537 clears the in-progress flag and throws.
	if (rep.getType() != 65537) 
        {
	    this.keyExchangeInProgress = false;
	    throw new LicenseException(-12, 3021);
	}
	ChallengePayload resp = (ChallengePayload)rep;
	ChallengePayload req2 = req;
	// The expected blocks are recomputed from the request's own words with its key, not from the
	// local seeds.
	int base = req2.getKey();
	
	int b0 = CodecUtil.unmixWord(req2.getBytes1(), base);
	int b1 = CodecUtil.unmixWord(req2.getBytes2(), base);
	int b2 = CodecUtil.unmixWord(req2.getBytes3(), base);
	int b3 = CodecUtil.unmixWord(req2.getBytes4(), base);

	b0 ^= 0x12ff210;
	b1 ^= 0x12ff210;
	b2 ^= 0x12ff210;
	b3 ^= 0x12ff210;
	byte[] bup = new byte[8];
	byte[] bda = new byte[8];
	byte[] bia = new byte[8];
	byte[] bru = new byte[8];
	CodecUtil.fillBytes(bup, 0, 8, b0);
	CodecUtil.fillBytes(bda, 0, 8, b1);
	CodecUtil.fillBytes(bia, 0, 8, b2);
	CodecUtil.fillBytes(bru, 0, 8, b3);
	byte[] rup = resp.getBytes1();
	byte[] rda = resp.getBytes2();
	byte[] ria = resp.getBytes3();
	byte[] rru = resp.getBytes4();
	CodecUtil.rotateBytes(rup, base);
	CodecUtil.rotateBytes(rda, base);
	CodecUtil.rotateBytes(ria, base);
	CodecUtil.rotateBytes(rru, base);
        
	int result = 0;
	if (Arrays.equals(bup, rup) && Arrays.equals(bda, rda) && Arrays.equals(ria, bia) && Arrays.equals(bru, rru))
        {
	    // The two XORs with the same constant cancel, so the key is the unmixed first word. On a
	    // mismatch it stays 0, and send then retries the handshake on the next request.
	    result = b0 ^ 0x12ff210;
        }
	this.sessionKey = result;
	this.keyExchangeInProgress = false;
    }

    /**
     * The header carries the current userId and the policy's system id, display name, user name
     * and display depth.
     */
    private HeaderBuilder createHeader(int reqType) 
    {
	HeaderBuilder hb = new HeaderBuilder();
	hb.reset(); // initialize
	hb.setType(reqType);
	hb.setUser(userId);
	hb.setSystemId(policy.getSystemId());
	hb.setDisplayName(policy.getDisplayName());
	hb.setHostName(policy.getUserName());
	hb.setDepth(policy.getDisplayDepth());
	return hb;
    }

    private synchronized String request(TaggedPayload msg) throws LicenseException
    {
	// Returns the reply data decoded as ISO-8859-1, or null when the reply is not type 65562; the
	// reply is consumed in either case.
	send(msg);
	Payload rep = receiveMessage();
	if (rep.getType() != 65562)
        {
	    return null;
        }
	BytesPayload brp = (BytesPayload)rep;
	try {
	    return new String(brp.getData(),"ISO-8859-1");
	}
	catch (UnsupportedEncodingException uee)
        {
	    // Every Java platform is required to support ISO-8859-1, so this branch is not expected to
	    // run.
	    throw new RuntimeException("encoding unsupported" + "ISO-8859-1");
	}
    }    

    private synchronized void send(Payload msg) throws LicenseException
    {
	// Connects lazily, so any request after closeSocket, including a heartbeat, reopens the
	// connection.
	if (!this.connected)
        {
	    this.connect();
        }
	if (this.sessionStarted && this.sessionKey == 0 && !this.keyExchangeInProgress)
        {
	    this.handshake();
	}
	try 
        {
	    // A write failure closes the socket, queues all sessions for reconnection and surfaces as
	    // -17.
	    msg.writeTo(this.outputStream, this.sessionKey, this.encryptor);
	}
	catch (IOException e) 
        {
	    this.handleDisconnect();
	    throw new LicenseException(-17, 3019, e.getMessage());
	}
    }

    private Payload receiveMessage() throws LicenseException
    {
	// Blocks reading only when no reply is buffered; otherwise the oldest buffered reply is
	// returned.
	if (this.pendingMessages.size() == 0)
        {
	    this.readIncoming(0, true);
        }
	return (Payload)this.pendingMessages.remove(0);
    }

    /*
     * used to receive un-processed messages coming from the LMGR vendor daemon
     */

    private void readIncoming(int pendingType, boolean wait) throws LicenseException
    {
	try 
        {
	    Payload msg;
	    // Reads messages until readMessage returns null, blocking only while wait is true. t stays
	    // 0 for ordinary replies, so pendingType 0 stops blocking at the first reply, 65557 at a
	    // keep-alive and 65881 at a notification.
	    while ((msg = Payload.readMessage(this.inputStream, this.sessionKey, wait)) != null) 
            {
		int t = 0;
		if (msg instanceof KeepAlivePayload) 
                {
		    this.lastServerResponse = System.currentTimeMillis();
		    t = 65557;
                }
		else if (msg instanceof NotifyPayload) 
                {
		    this.pendingNotifications.addElement(msg);
		    t = 65881;
                }
		else 
                {
		    this.pendingMessages.addElement(msg);
                }
		if (wait && t == pendingType)
                {
		    wait = false;
                }
	    }
	}
	catch (IOException e) 
        {
	    // A read failure triggers the same disconnect handling as a write failure and surfaces as
	    // -16.
	    this.handleDisconnect();
	    throw new LicenseException(-16, 3018, e.getMessage());
	}
    }

    public final long getLastResponseTime() throws LicenseException
    {
	if (this.connected)
        {
	    // While connected, reads whatever is waiting without blocking, so a keep-alive that has
	    // just arrived updates the time.
	    this.readIncoming(65557, false);
        }
	return this.lastServerResponse;
    }

    /*
     * takes a queued notification for the feature name, reading from the
     * server first if none is queued.
     */

    private NotifyPayload waitForNotification(String featureName, boolean wait) throws LicenseException
    {
	NotifyPayload notif = null;
	try 
        {
	    // Reads from the socket only when the queue is empty; with wait true it blocks until a
	    // notification arrives.
	    if (this.pendingNotifications.size() == 0)
            {
		this.readIncoming(65881, wait);
	    }
	    synchronized (this.pendingNotifications) 
            {
		for (int i = 0; i < this.pendingNotifications.size(); ++i) 
                {
		    NotifyPayload np = (NotifyPayload)this.pendingNotifications.elementAt(i);
		    // A queued notification is taken if its name equals featureName or its payload is not
		    // empty; the first one taken is removed from the queue.
		    if (!np.getName().equals(featureName) && np.getPayload().isEmpty())
                    {
			continue;
                    }
		    notif = np;
		    this.pendingNotifications.remove(np);
		    break;
		}
	    }
	}
	catch (LicenseException e) 
        {
            throw new LicenseException(-16, 3110, e.getMessage());
        }
	return notif;
    }

    /*
     * closes the socket and queues all sessions for reconnection
     */

    private synchronized void handleDisconnect() 
    {
	// Closing first sets connected to false; then every listener and observer moves into
	// sessionsToReconnect, which empties both lists until reconnectLicenses re-selects them.
	this.closeSocket();
	if (this.listenerCount() > 0 || this.observerCount() > 0) {
	    if (this.sessionsToReconnect == null)
            {
		this.sessionsToReconnect = new Vector();
            }
	    while (this.listenerCount() > 0) {
		LicenseSession session = (LicenseSession)this.listeners.remove(0);
		this.sessionsToReconnect.add(session);
	    }
	    while (this.observerCount() > 0) {
		LicenseSession session = (LicenseSession)super.observers.remove(0);
		this.sessionsToReconnect.add(session);
	    }
	}
	if (debugComm) {
	    int count = this.sessionsToReconnect == null ? 0 : this.sessionsToReconnect.size();
	    System.out.println("Lost connection, licenses to reconnect=" + count);
	}
    }

    private void closeSocket()
    {
	// Clears connected and the session key before closing, so the next send reconnects and, once a
	// checkout has begun, redoes the handshake.
	this.connected = false;
	this.sessionKey = 0;
	try 
        {
	    if (this.socket != null)
            {
		this.socket.close();
            }
	}
	catch (IOException ignore) {}
	this.socket = null;
    }

    @Override
    protected final synchronized void addListener(LicenseSession session) 
    {
	// Adding or removing a session also takes it off the reconnect queue, so it does not stay
	// queued while tracked.
	super.addListener(session);
	if (this.sessionsToReconnect != null)
        {
	    this.sessionsToReconnect.remove(session);
        }
    }

    @Override
    protected final synchronized void addObserver(LicenseSession session) 
    {
	super.addObserver(session);
	if (this.sessionsToReconnect != null)
        {
	    this.sessionsToReconnect.remove(session);
        }
    }

    @Override
    protected final synchronized void removeListener(LicenseSession session) 
    {
	super.removeListener(session);
	if (this.sessionsToReconnect != null)
        {
	    this.sessionsToReconnect.remove(session);
        }
    }

    @Override
    protected final synchronized void removeObserver(LicenseSession session) 
    {
	super.removeObserver(session);
	if (this.sessionsToReconnect != null)
        {
	    this.sessionsToReconnect.remove(session);
        }
    }

    @Override
    protected final synchronized int listenerCount() 
    {
	// The count is read while holding this connection's lock, the same lock the add and remove
	// overrides take.
	return super.listenerCount();
    }

    @Override
    protected final synchronized int observerCount() 
    {
	return super.observerCount();
    }

    private synchronized int getReconnectCount() 
    {
	// A queue that was never created counts as empty.
	if (this.sessionsToReconnect == null)
        {
	    return 0;
        }
	return this.sessionsToReconnect.size();
    }

    @Override
    public final void onActivated()
    {
	this.active = false;
    }

    @Override
    public final void onReleased()
    {
	// Zeroes the interval so that startHeartbeat will not create a new thread, and stops a running
	// thread only if the interval had been positive.
	int oldv = this.heartbeatInterval;
	this.heartbeatInterval = 0;
	if (oldv > 0) 
        {
	    this.stopHeartbeat();
	}
    }

    @Override
    public final void onFailed()
    {
	// Makes reconnect rounds unlimited, so sessions stay queued while disconnected instead of
	// being released.
	this.retryLimit = Integer.MAX_VALUE;
    }

    public final int runHeartbeatCheck() 
    {
        // A check within 20 seconds of the last heartbeat (1 second with the short-interval
        // property) returns the current failure count and does nothing else.
        if (System.currentTimeMillis() - this.lastHeartbeatTime < (allowShortIntervals ? 1 : 20) * 1000)
        {
	    return this.heartbeatFailures;
        }
	try 
        {
	    // A read error leaves currentHeartbeatTime unchanged, so the check below counts it as a
	    // failure.
	    this.currentHeartbeatTime = this.getLastResponseTime();
	}
	catch (LicenseException ignore) {}
	// A keep-alive newer than the last heartbeat send resets the count; otherwise it grows by one,
	// so two silent checks in a row give 2.
	if (this.currentHeartbeatTime > this.lastHeartbeatTime) {
	    this.heartbeatFailures = 0;
	} else {
	    ++this.heartbeatFailures;
	}
	// A new heartbeat is sent and queued sessions are retried; a live connection afterwards forces
	// the count back to 0.
	this.sendHeartbeat();
	this.reconnectLicenses();
	if (this.connected)
        {
	    this.heartbeatFailures = 0;
        }
	return this.heartbeatFailures;
    }

    private synchronized void startHeartbeat()
    {
	if (debugHeartbeat) 
        {
	    System.out.println("LicenseServer.startHeartbeat");
	    if (this.heartbeatThread != null)
            {
		System.out.println("  already running");
            }
	}
	// A heartbeat is sent on every call, even when the thread already runs or the interval is 0
	// and no thread is made.
	this.sendHeartbeat();
	if (this.heartbeatThread != null) {
	    return;
	}
	if (this.heartbeatInterval == 0) {
	    return;
	}
	this.heartbeatThread = new HeartbeatThread(this, "VelmeLio Heartbeat");
	// A daemon thread does not keep the JVM alive once other threads finish.
	this.heartbeatThread.setDaemon(true);
	this.heartbeatThread.start();
    }

    private synchronized void stopHeartbeat() 
    {
	if (debugHeartbeat) {
	    System.out.println("LicenseServer.stopHeartbeat");
	    if (this.heartbeatThread == null)
            {
		System.out.println("  already stopped");
            }
	}
	if (this.heartbeatThread == null)
        {
	    return;
        }
	// The stop flag is set before the interrupt so the woken loop exits without running a check;
	// the wait for it is at most 10 ms, and the reference is dropped either way.
	this.heartbeatStopped = true;
	this.heartbeatThread.interrupt();
	try {
	    this.heartbeatThread.join(10);
	}
	catch (InterruptedException ignore) {}
	this.heartbeatThread = null;
    }

    protected final void heartbeatLoop()
    {
	if (debugHeartbeat)
        {
	    System.out.println("Heartbeat thread starting");
        }
	this.heartbeatStopped = false;
	while (!this.heartbeatStopped) {
	    try {
		// Sleeps heartbeatInterval seconds while connected or disconnectedInterval while not, 120
		// s and 60 s by default; an interrupt only cuts the sleep short.
		int interval = this.connected ? this.heartbeatInterval : this.disconnectedInterval;
		Thread.sleep(interval * 1000);
	    }
	    catch (InterruptedException ignore) {}
	    // The flag is checked again after waking, so a stop during the sleep skips the final
	    // check.
	    if (this.heartbeatStopped) continue;
	    this.runHeartbeatCheck();
	}
	if (debugHeartbeat)
        {
	    System.out.println("Heartbeat thread finishing");
        }
    }

    private void sendHeartbeat() 
    {
	HeartbeatPayload msg = new HeartbeatPayload();
	// The send times shift before sending, so a later check compares the server's last keep-alive
	// with this send; send errors are ignored here.
	this.prevHeartbeatTime = this.lastHeartbeatTime;
	this.lastHeartbeatTime = System.currentTimeMillis();
	try 
        {
	    this.send(msg);
	}
	catch (LicenseException ignore) {}
    }

    @Override
    protected void finalize()
    {
	try
        {
	    // Both streams are closed before the socket; an I/O error on the input stream skips
	    // closing the output stream.
	    this.inputStream.close();
	    this.outputStream.close();
	}
	catch (IOException ignore) {}
	this.closeSocket();
    }
}
