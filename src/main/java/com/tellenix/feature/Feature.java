/*
 * Turns one parsed license-file line into a feature object and checks its signature over a
 * canonical byte form of its fields. parse() runs first: it takes positional fields by their
 * position in a caller-supplied name list, then reads keyword attributes, including the AUTH
 * block, which it splits into nested maps. verifySignature() then calls buildSigningData(), which
 * writes the fields in a fixed order through the encode helpers. It checks SIGN2 and then SIGN,
 * using either a verifier loaded from a configured jar or a built-in one. The jar location is
 * cached in static fields shared by every instance. removeSuperseded() prunes a list of parsed
 * features using SUPERSEDE and the ISSUED or START dates, and the string getters reinterpret
 * stored text from ISO-8859-1 bytes as UTF-8.
 */
package com.tellenix.feature;

import com.app.core.FeatureLicenseException;
import com.app.core.HostId;
import com.app.core.LicenseBase;
import com.app.core.LicenseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for every parsed license line kind; subclasses supply initialize(), while parsing,
 * signing-data layout and verification live here and are shared.
 */
public abstract class Feature implements Comparable {

    /**
     * Matches one name=(...) block whose contents hold no parentheses: group 1 is the block name,
     * group 2 the text inside, e.g. "s1=(a=1 b=\"x\")" gives "s1" and "a=1 b=\"x\"".
     */
    private static String authBlockRegex = "(\\w+)=\\(([^()]*)\\)";
    /**
     * Matches key=value inside a block: the key is word characters and dots (group 1) and the
     * value (group 3) is a word or a double-quoted run; because ".*" is greedy, a quoted value
     * extends to the last quote in the scanned text.
     */
    private static String authEntryRegex = "((\\w|\\.)+)=((\\w+)|\".*\")";
    /**
     * Both patterns are compiled once and reused by every parse() call; Pattern objects are
     * immutable, and each call makes its own Matcher.
     */
    private static Pattern authBlockPattern = Pattern.compile(authBlockRegex);
    private static Pattern authEntryPattern = Pattern.compile(authEntryRegex);
    private static final String[] keywords = {
        "LK", "SIGN", "SIGN2",
        "V7.1_LK", "V7.1_SIGN", "V7.1",
        "V8.0_LK", "V8.0_SIGN", "V8.0",
        "V8.1_LK", "V8.1_SIGN", "V8.1_SIGN2", "V8.1",
        "V8.4_LK", "V8.4_SIGN", "V8.4_SIGN2", "V8.4",
        "V10.1_LK", "V10.1_SIGN", "V10.1_SIGN2", "V10.1",
        "V10.8_LK", "V10.8_SIGN", "V10.8_SIGN2", "V10.8",};

    /**
     * Hook that each concrete feature kind implements; nothing in this class calls it.
     */
    abstract public void initialize();
    /**
     * Location of the external verifier jar, resolved once from a properties resource and then
     * reused by every feature, since the field is static.
     */
    private static URL[] jarUrls = null;
    /**
     * Becomes false after a lookup that finds no jar, so later verifySignature() calls skip the
     * properties lookup and go straight to the built-in verifier.
     */
    private static boolean jarLoaderEnabled = true;

    /**
     * Reports any two features as equal, so ordering by this method gives no preference between
     * features.
     */
    @Override
    public int compareTo(Object thatFeature) {
        return 0;
    }

    /**
     * Compares canonical signing bytes rather than fields, so two features that differ only in
     * attributes left out of the signed data, such as SIGN or LICA_ keys, count as the same.
     */
    protected final boolean hasSameBytes(Feature thatFeature) {
        return (Arrays.equals(this.buildSigningData(),
                thatFeature.buildSigningData()));
    }
    /**
     * The file that holds this line; buildSigningData() reads its server lines to fold their host
     * ids into the signed data of counted features.
     */
    LicenseFile featureList;
    LicenseLine line;
    LicenseBase context;
    /**
     * Value of context.getSlots() taken at parse time and passed to the verifiers together with
     * context.
     */
    private int contextId;
    String keyword, fileId;
    /**
     * verified keeps the outcome of the last verifySignature() call; unsigned is not set by any
     * code shown here.
     */
    boolean unsigned, verified;
    /**
     * Set by verifySignature() once a check has run, whether it passed or failed.
     */
    private boolean checked;
    String fileName;
    int lineNumber;
    /**
     * Line type code from LicenseLine; kinds 3, 4 and 5 pick different leading markers in the
     * signing data, and kind 4 also enables the FEATURE keyword test.
     */
    private int lineKind;
    protected String name, vendor;
    protected VersionNumber version, fromVersion;
    protected String code, sign, sign2;
    private String auth;
    /**
     * Maps each AUTH block name to a map of that block's keys and values, with double quotes
     * removed from the values.
     */
    private Map authEntries = new HashMap();
    protected ExpiryDate expiration;
    /**
     * Zero means uncounted: parse() stores 0 for "uncounted", and getCountString() turns 0 back
     * into that word.
     */
    protected int count;
    protected HostId hostId;
    /**
     * True only for a line of kind 4 whose Keyword field is FEATURE; it changes which marker
     * buildSigningData() writes.
     */
    protected boolean featureLine;
    protected String vendorString;
    protected String notice;
    protected String serialNumber;
    protected String issuer;
    protected ExpiryDate start;
    protected ExpiryDate issued;
    /**
     * Kept as DupGroup objects; only their getSpec() text goes into the signing data.
     */
    protected DupGroup dupGroup, suiteDupGroup;
    protected boolean supersede;
    /**
     * Null when SUPERSEDE has no value, which removeSuperseded() reads as "supersede features with
     * my own name".
     */
    protected String[] supersededNames;
    protected boolean hostBased, userBased;
    protected int hostCount, userCount;
    protected boolean tsOk, oneTsOk, borrowable;
    /**
     * Defaults to 168 when BORROW is present without a number.
     */
    protected int borrowHours;
    protected boolean capacity;
    protected boolean floatOk;
    protected HostId floatHostId;
    protected int minimum, overdraft;
    protected String platforms[];
    protected String assetInfo, distInfo, userInfo, vendorInfo;
    private String binaryName;
    private int queueLength;
    private String argv;
    private int termSignal;
    private int licenseLossTime;
    protected int checkInterval;
    /**
     * "first" maps to 1, "last" to 200, and any other value must be an integer.
     */
    protected int sortOrder;
    protected String[] timezones;
    protected String vmPlatforms;
    protected FeatureSpec[] components;
    protected String componentsText;
    protected String options;
    /**
     * Set by removeSuperseded() to the feature that replaces this one; a non-null value marks this
     * feature as already dropped.
     */
    private Feature supersededBy;
    protected UpgradeLicense appliedUpgrade;
    protected FeatureLine sourcePackage;

    /**
     * Reads line metadata first, then positional fields, then keyword attributes, each in a fixed
     * order; a later keyword can overwrite an earlier positional value, as HOSTID and
     * VENDOR_STRING do. Each failure is a FeatureLicenseException carrying the file name, line
     * number, keyword and whatever name has been set so far.
     */
    protected final void parse(LicenseLine line, LicenseFile featureList,
            LicenseBase context,
            int minFields, ArrayList names, String[] headerNames) throws FeatureLicenseException {
        this.featureList = featureList;
        this.line = line;
        this.lineKind = this.line.getLineType();
        this.fileName = this.line.getFileName();
        this.lineNumber = this.line.getLineNumber();
        this.keyword = this.line.getLine();
        this.fileId = this.line.getRawText();
        this.context = context;
        // Captured here because the verifiers take it alongside context on every check.
        this.contextId = this.context.getSlots();
        line.parseKeywords(headerNames);
        Vector lineFields;
        // Too few positional fields aborts before any field is set, so the exception carries a
        // null name.
        if ((lineFields = this.line.getPositionalParameters()).size() < minFields) {
            throw new FeatureLicenseException(-505,
                    4001, this.fileName,
                    this.lineNumber, this.keyword, this.name);
        }
        int fieldIndex;
        // Each positional field is found through its index in names; e.g. names [Keyword, Name,
        // Vendor] reads Name from position 1. A name that is missing from the list, or an index
        // past the fields actually read, leaves that field unset.
        if ((fieldIndex = names.indexOf("Name")) >= 0) {
            if (fieldIndex < lineFields.size()) {
                this.name = (String) lineFields.elementAt(fieldIndex);
            }
        }
        if ((fieldIndex = names.indexOf("Vendor")) >= 0) {
            if (fieldIndex < lineFields.size()) {
                this.vendor = (String) lineFields.elementAt(fieldIndex);
            }
        }
        if ((fieldIndex = names.indexOf("Version")) >= 0) {
            if (fieldIndex < lineFields.size()) {
                this.version = new VersionNumber((String) lineFields.elementAt(fieldIndex));
            }
        }
        if ((fieldIndex = names.indexOf("FromVersion")) >= 0) {
            if (fieldIndex < lineFields.size()) {
                this.fromVersion = new VersionNumber((String) lineFields.elementAt(fieldIndex));
            }
        }
        if ((fieldIndex = names.indexOf("Expiration")) >= 0) {
            if (fieldIndex < lineFields.size()) {
                try {
                    // Date errors keep their error and detail codes but are rethrown with this
                    // line's file, line and keyword.
                    this.expiration = new ExpiryDate((String) lineFields.elementAt(fieldIndex), new Boolean[]{});
                } catch (FeatureLicenseException e) {
                    throw new FeatureLicenseException(e.getErrorCode(), e.getDetailCode(), this.fileName,
                            this.lineNumber, this.keyword, this.name);
                }
            }
        }
        if ((fieldIndex = names.indexOf("Count")) >= 0) {
            if (fieldIndex < lineFields.size()) {
                String cnt;
                // "uncounted" in any case gives 0, the same value as a literal "0"; non-numeric
                // text fails with detail 4002 and a negative number with 4003.
                if ((cnt = (String) lineFields.elementAt(fieldIndex)).equalsIgnoreCase("uncounted")) {
                    this.count = 0;
                } else {
                    try {
                        this.count = Integer.parseInt(cnt);
                    } catch (NumberFormatException e) {
                        throw new FeatureLicenseException(-502,
                                4002,
                                this.fileName, this.lineNumber, this.keyword, this.name);
                    }
                    if (this.count < 0) {
                        throw new FeatureLicenseException(-502,
                                4003,
                                this.fileName, this.lineNumber, this.keyword, this.name);
                    }
                }
            }
        }
        if ((fieldIndex = names.indexOf("Code")) >= 0) {
            if (fieldIndex < lineFields.size()) {
                this.code = (String) lineFields.elementAt(fieldIndex);
            }
        }
        if ((fieldIndex = names.indexOf("VENDOR_STRING")) >= 0) {
            if (fieldIndex < lineFields.size()) {
                this.vendorString = (String) lineFields.elementAt(fieldIndex);
            }
        }
        if ((fieldIndex = names.indexOf("HOSTID")) >= 0) {
            if (fieldIndex < lineFields.size()) {
                // HostId.fromText returning null means the text could not be parsed and fails the
                // line with detail 4022; a keyword HOSTID further down replaces this value.
                if ((this.hostId =
                        HostId.fromText(
                        (String) lineFields.elementAt(fieldIndex), this.context)) == null) {
                    throw new FeatureLicenseException(-503,
                            4022,
                            this.fileName, this.lineNumber, this.keyword, this.name);
                }
            }
        }
        // Only kind 4 lines test the Keyword field: FEATURE sets featureLine, and any other
        // keyword leaves it false.
        if (lineKind == 4) {
            String lineKeyword =
                    (String) lineFields.elementAt(names.indexOf("Keyword"));
            if (lineKeyword.equals("FEATURE")) {
                featureLine = true;
            }
        }
        Hashtable attrs;
        // A line without keyword attributes stops here, leaving every attribute field at its
        // default of null, false or 0.
        if ((attrs = line.getKeywordParameters()) == null) {
            return;
        }
        String tmp;
        if ((tmp = (String) attrs.get("SIGN")) != null) {
            // Empty values are ignored for text attributes, so SIGN="" leaves sign null and
            // verifySignature() treats it as absent.
            if (tmp.length() != 0) {
                this.sign = tmp;
            }
        }
        if ((tmp = (String) attrs.get("SIGN2")) != null) {
            if (tmp.length() != 0) {
                this.sign2 = tmp;
            }
        }
        if ((tmp = (String) attrs.get("AUTH")) != null) {
            if (tmp.length() != 0) {
                this.auth = tmp;
            }
        }

        // The AUTH value has to contain both "{" and "}", or substring throws
        // StringIndexOutOfBoundsException. The extracted text keeps the opening brace and drops
        // the closing one, which the block pattern does not need. Example: {s1=(a=1) s2=(b="x")}
        // yields s1 → {a=1} and s2 → {b=x}.
        if (this.auth != null) {
            // Parse the {...} block of AUTH into named entries
            String signBlock = this.auth.substring(this.auth.indexOf("{"), this.auth.lastIndexOf("}"));

            Matcher block_m = authBlockPattern.matcher(signBlock);

            while (block_m.find()) {
                String signKey = block_m.group(1);
                String signVal = block_m.group(2);

                Map entryMap = new HashMap();
                // Parse out key-value pairs for each individual auth block
                Matcher entry_m = authEntryPattern.matcher(signVal);
                while (entry_m.find()) {
                    // A key repeated inside one block keeps its last value.
                    entryMap.put(entry_m.group(1), entry_m.group(3).replaceAll("\"", ""));
                }
                // A block name used twice replaces the earlier block's map.
                this.authEntries.put(signKey, entryMap);
            }
        }

        if ((tmp = (String) attrs.get("HOSTID")) != null) {
            if (tmp.length() != 0) {
                if ((this.hostId =
                        HostId.fromText(tmp, this.context)) == null) {
                    throw new FeatureLicenseException(-503,
                            4023,
                            this.fileName, this.lineNumber, this.keyword, this.name);
                }
            }
        }
        if ((tmp = (String) attrs.get("VENDOR_STRING")) != null) {
            if (tmp.length() != 0) {
                this.vendorString = tmp;
            }
        }
        if ((tmp = (String) attrs.get("NOTICE")) != null) {
            if (tmp.length() != 0) {
                this.notice = tmp;
            }
        }
        if ((tmp = (String) attrs.get("SN")) != null) {
            if (tmp.length() != 0) {
                this.serialNumber = tmp;
            }
        }
        if ((tmp = (String) attrs.get("ISSUER")) != null) {
            if (tmp.length() != 0) {
                this.issuer = tmp;
            }
        }
        if ((tmp = (String) attrs.get("START")) != null) {
            if (tmp.length() != 0) {
                // Unlike the positional expiration, a bad START date propagates the ExpiryDate
                // exception as is, without this line's location.
                this.start = new ExpiryDate(tmp, new Boolean[]{});
            }
        }
        if ((tmp = (String) attrs.get("ISSUED")) != null) {
            if (tmp.length() != 0) {
                this.issued = new ExpiryDate(tmp, true);
            }
        }
        if ((tmp = (String) attrs.get("DUP_GROUP")) != null) {
            if (tmp.length() != 0) {
                this.dupGroup = new DupGroup(tmp);
            }
        }
        if ((tmp = (String) attrs.get("SUITE_DUP_GROUP")) != null) {
            if (tmp.length() != 0) {
                this.suiteDupGroup = new DupGroup(tmp);
            }
        }
        if ((tmp = (String) attrs.get("SUPERSEDE")) != null) {
            // Presence alone sets supersede; only a non-empty value fills supersededNames, split
            // on whitespace.
            this.supersede = true;
            if (tmp.length() != 0) {
                this.supersededNames = splitTokens(tmp);
            }
        }
        if ((tmp = (String) attrs.get("HOST_BASED")) != null) {
            this.hostBased = true;
            if (tmp.length() != 0) {
                try {
                    this.hostCount = Integer.parseInt(tmp);
                } catch (NumberFormatException e) {
                    throw new FeatureLicenseException(-501,
                            4004,
                            this.fileName, this.lineNumber, this.keyword, this.name);
                }
            } else {
                // Falls back to count, which the positional fields set earlier; e.g. count 5 with
                // a bare HOST_BASED gives hostCount 5, and an uncounted line gives 0.
                this.hostCount = this.count;
            }
        }
        if ((tmp = (String) attrs.get("USER_BASED")) != null) {
            this.userBased = true;
            if (tmp.length() != 0) {
                try {
                    this.userCount = Integer.parseInt(tmp);
                } catch (NumberFormatException e) {
                    throw new FeatureLicenseException(-501,
                            4005, this.fileName, this.lineNumber, this.keyword,
                            this.name);
                }
            } else {
                this.userCount = this.count;
            }
        }
        // TS_OK, ONE_TS_OK and CAPACITY are flags set by presence; their values are never read.
        if ((tmp = (String) attrs.get("TS_OK")) != null) {
            this.tsOk = true;
        }
        if ((tmp = (String) attrs.get("ONE_TS_OK")) != null) {
            this.oneTsOk = true;
        }
        // A bare BORROW means 168 hours; a non-numeric value fails with detail 4006.
        if ((tmp = (String) attrs.get("BORROW")) != null) {
            this.borrowable = true;
            if (tmp.length() != 0) {
                try {
                    this.borrowHours = Integer.parseInt(tmp);
                } catch (NumberFormatException e) {
                    throw new FeatureLicenseException(-501,
                            4006, this.fileName, this.lineNumber, this.keyword,
                            this.name);
                }
            } else {
                this.borrowHours = 168;
            }
        }
        if ((tmp = (String) attrs.get("CAPACITY")) != null) {
            this.capacity = true;
        }
        if ((tmp = (String) attrs.get("FLOAT_OK")) != null) {
            // A non-empty value is parsed into floatHostId; floatOk is set whenever the attribute
            // is present, even with an empty value.
            if (tmp.length() != 0) {
                 this.floatHostId =
                        HostId.fromText(tmp, this.context);
                if ( this.hostId == null) {
                    throw new FeatureLicenseException(-503,
                            4024,
                            this.fileName, this.lineNumber, this.keyword, this.name);
                }
            }
            this.floatOk = true;
        }
        // MINIMUM and OVERDRAFT stay 0 when absent, and 0 is treated as "not set" both by the TYPE
        // bits and by the signing data.
        if ((tmp = (String) attrs.get("MINIMUM")) != null) {
            if (tmp.length() != 0) {
                try {
                    this.minimum = Integer.parseInt(tmp);
                } catch (NumberFormatException e) {
                    throw new FeatureLicenseException(-501,
                            4008, this.fileName, this.lineNumber, this.keyword,
                            this.name);
                }
            }
        }
        if ((tmp = (String) attrs.get("OVERDRAFT")) != null) {
            if (tmp.length() != 0) {
                try {
                    this.overdraft = Integer.parseInt(tmp);
                } catch (NumberFormatException e) {
                    throw new FeatureLicenseException(-501,
                            4009,
                            this.fileName, this.lineNumber, this.keyword, this.name);
                }
            }
        }
        if ((tmp = (String) attrs.get("PLATFORMS")) != null) {
            if (tmp.length() != 0) {
                // Split on whitespace; each element is later written to the signing data on its
                // own, in the order given.
                this.platforms = splitTokens(tmp);
            }
        }

        if ((tmp = (String) attrs.get("TZ")) != null) {
            if (tmp.length() != 0) {
                this.timezones = splitTokens(tmp);
            }
        }
        if ((tmp = (String) attrs.get("VM_PLATFORMS")) != null) {
            if (tmp.length() != 0) {
                this.vmPlatforms = tmp;
            }
        }
          // Kept as raw text; only the exact values SUITE and SUITE_RESERVED change the PKGOPT
          // bits.
          if ((tmp = (String) attrs.get("OPTIONS")) != null) {
            if (tmp.length() > 0) {
                this.options = tmp;
            }
        }
        // The raw text goes into the signing data, while each whitespace-separated token becomes a
        // FeatureSpec; a token that fails is reported with code -82 and the FeatureSpec's detail
        // code.
        if ((tmp = (String) attrs.get("COMPONENTS")) != null) {
            if (tmp.length() > 0) {
                this.componentsText = tmp;
                String[] fields = splitTokens(tmp);
                this.components = new FeatureSpec[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    try {
                        this.components[i] = new FeatureSpec(fields[i]);
                    } catch (LicenseException e) {
                        throw new FeatureLicenseException(-82, e.getDetailCode(),
                                this.fileName, this.lineNumber, this.keyword, this.name);
                    }
                }
            }
        }

        // These attributes are looked up by their exact lowercase keys, since Hashtable.get
        // compares keys with equals.
        if ((tmp = (String) attrs.get("asset_info")) != null) {
            if (tmp.length() != 0) {
                this.assetInfo = tmp;
            }
        }
        if ((tmp = (String) attrs.get("dist_info")) != null) {
            if (tmp.length() != 0) {
                this.distInfo = tmp;
            }
        }
        if ((tmp = (String) attrs.get("user_info")) != null) {
            if (tmp.length() != 0) {
                this.userInfo = tmp;
            }
        }
        if ((tmp = (String) attrs.get("vendor_info")) != null) {
            if (tmp.length() != 0) {
                this.vendorInfo = tmp;
            }
        }

        if ((tmp = (String) attrs.get("ck")) != null) {
            if (tmp.length() != 0) {
                try {
                    this.checkInterval = Integer.parseInt(tmp);
                } catch (NumberFormatException e) {
                    throw new FeatureLicenseException(-501,
                            4010, this.fileName, this.lineNumber, this.keyword,
                            this.name);
                }
            }
        }
        // Example: "first" gives 1, "LAST" gives 200, "50" gives 50, and "mid" fails with detail
        // 4025.
        if ((tmp = (String) attrs.get("sort")) != null) {
            if (tmp.length() != 0) {
                try {
                    if (tmp.equalsIgnoreCase("first")) {
                        this.sortOrder = 1;
                    } else if (tmp.equalsIgnoreCase("last")) {
                        this.sortOrder = 200;
                    } else {
                        this.sortOrder = Integer.parseInt(tmp);
                    }

                } catch (NumberFormatException e) {
                    throw new FeatureLicenseException(-501,
                            4025, this.fileName, this.lineNumber, this.keyword,
                            this.name);
                }
            }
        }
        // The w_ and W_LIC_LOSS attributes are only stored; numeric ones fail with their own
        // detail codes 4075 to 4077.
        if ((tmp = (String) attrs.get("w_binary")) != null) {
            if (tmp.length() != 0) {
                this.binaryName = tmp;
            }
        }
        if ((tmp = (String) attrs.get("w_argv")) != null) {
            if (tmp.length() != 0) {
                this.argv = tmp;
            }
        }
        if ((tmp = (String) attrs.get("w_queue")) != null) {
            if (tmp.length() != 0) {
                try {
                    this.queueLength = Integer.parseInt(tmp);
                } catch (NumberFormatException e) {
                    throw new FeatureLicenseException(-501,
                            4075, this.fileName, this.lineNumber, this.keyword,
                            this.name);
                }
            }
        }
        if ((tmp = (String) attrs.get("w_term_signal")) != null) {
            if (tmp.length() != 0) {
                try {
                    this.termSignal = Integer.parseInt(tmp);
                } catch (NumberFormatException e) {
                    throw new FeatureLicenseException(-501,
                            4076, this.fileName, this.lineNumber,
                            this.keyword, this.name);
                }
            }
        }
        if ((tmp = (String) attrs.get("W_LIC_LOSS")) != null) {
            if (tmp.length() != 0) {
                try {
                    this.licenseLossTime = Integer.parseInt(tmp);
                } catch (NumberFormatException e) {
                    throw new FeatureLicenseException(-501,
                            4077, this.fileName, this.lineNumber,
                            this.keyword, this.name);
                }
            }
        }
    }

    /**
     * Requires at least one of SIGN and SIGN2 (otherwise -516/4035). SIGN2 is tried first, and
     * SIGN only when SIGN2 is absent or fails. verified and checked are recorded before the
     * -8/4048 failure is thrown, so callers can inspect them afterwards.
     */
    final void verifySignature() throws FeatureLicenseException {
        // Built from the current field values, so any setter call after parse, such as setName,
        // changes what is verified.
        byte[] signingData = buildSigningData();

        boolean useSecondSign = sign2 != null;
        boolean useFirstSign = sign != null;

        if (!useFirstSign && !useSecondSign) {
            throw new FeatureLicenseException(-516,
                    4035, this.fileName,
                    this.lineNumber, this.keyword, this.name);
        }

        /* try to locate the Zalmerix EccpressoAll.jar through
         * TellenixPublisher.properties; if it is not configured,
         * the code below falls back to the built-in
         * verification code
         */
        boolean ok = false;
        try {
            // The lookup runs only while no jar is cached and the loader is still enabled. It
            // reads the properties resource through the system class loader and appends a fixed
            // jar file name to the configured directory.
            if (jarUrls == null && jarLoaderEnabled) {
                String fileName;
                String jarPath = null;
                Properties properties = new Properties();
                InputStream inputStream;
                if ((inputStream =
                        ClassLoader.getSystemResourceAsStream("TellenixPublisher.properties")) != null) {
                    properties.load(inputStream);
                    if ((jarPath =
                            properties.getProperty("ZalmerixJarPath")) != null) {
                        fileName = jarPath + "/EccpressoAll.jar";
                        jarUrls = new URL[]{(new File(fileName)).toURL()};
                    }
                }
            }
        } catch (NullPointerException ne) {
        } catch (MalformedURLException me) {
        } catch (IOException ie) {
        }

        // A cached jar means the reflective verifier loaded from it; otherwise the built-in
        // verifier is used, and the flag is cleared so the lookup is not retried.
        if (jarUrls != null) {
            jarLoaderEnabled = true;

            if (useSecondSign) {
                //Use the reflected Zalmerix code and validate signature2
                ok = ReflectEcdsaVerifier.verify(signingData,
                        hexToBytes(this.sign2), this.context, this.contextId, jarUrls);
            }
            if (!ok && useFirstSign) {
                //Use the reflected Zalmerix code and validate signature1
                ok = ReflectEcdsaVerifier.verify(signingData,
                        hexToBytes(this.sign), this.context, this.contextId, jarUrls);
            }
        } else {
            jarLoaderEnabled = false;

            if (useSecondSign) {
                //Use the static Zalmerix code and validate signature2
                ok = EcdsaVerifier.verify(signingData,
                        hexToBytes(this.sign2), this.context, this.contextId);
            }
            if (!ok && useFirstSign) {
                //Use the static Zalmerix code and validate signature1
                ok = EcdsaVerifier.verify(signingData,
                        hexToBytes(this.sign), this.context, this.contextId);
            }
        }

        // Both fields are set before any throw, so a failed check still leaves checked true and
        // verified false.
        this.verified = ok;
        this.checked = true;
        if (!ok) {
            throw new FeatureLicenseException(-8,
                    4048, this.fileName,
                    this.lineNumber, this.keyword, this.name);
        }
    }

    /**
     * Builds the byte sequence the signatures are checked against, in this order: host id, a
     * marker for the line kind, count, server host ids, name, version, vendor string, components
     * and expiration. A fixed marker follows, then optional named values, the TYPE and PKGOPT
     * groups, issuer, issued date, notice, serial number and START. Last come the remaining
     * keyword attributes, sorted by key. Any change of order or format changes these bytes, so
     * existing signatures would stop matching.
     */
    private byte[] buildSigningData() {
        // The fresh array is all zeros, so encodeInt's XOR into it works as a plain write; every
        // encoder writes straight into this fixed 5200-byte buffer.
        byte[] data = new byte[5200];
        int idx = 0;
        idx = encodeHostId(data, idx, this.hostId);
        // Only kinds 3, 4 (non-FEATURE) and 5 add a marker, and kind 5 follows it with the
        // from-version major and normalized minor; FEATURE lines and other kinds add nothing here.
        if (this.lineKind == 4 && !this.featureLine) {
            idx = encodeInt(data, idx, 0xD00128EF);
        } else if (this.lineKind == 3) {
            idx = encodeInt(data, idx, 0x038DDEED);
        } else if (this.lineKind == 5) {
            idx = encodeInt(data, idx, 0x11052F73);
            idx = encodeInt(data, idx, this.fromVersion.getMajor());
            idx = encodeInt(data, idx,
                    this.fromVersion.getNormalizedMinor());
        }
        idx = encodeInt(data, idx, this.count);
        LinkedList vendorLines;
        // Server host ids are folded in only for counted features; an uncounted line (count 0)
        // skips them.
        if (this.count > 0) {
            if ((vendorLines = this.featureList.getVendorLines()).size() > 0) {
                ListIterator vli = vendorLines.listIterator(0);
                HostId[] hostIds =
                        new HostId[vendorLines.size()];
                HostId[] vdhHostIds =
                        new HostId[vendorLines.size()];
                int count = 0;
                int vcount = 0;
                // Non-VDH host ids fill hostIds from the front, and VDH ones are appended after
                // them in file order. Servers without a host id are skipped but still count toward
                // the array length, so trailing entries stay null, and encodeHostId writes nothing
                // for those. Example: servers A(VDH), B and one with no id give [B, A, null].
                while (vli.hasNext()) {
                    HostId vendorHostId;
                    if ((vendorHostId =
                            ((ServerLine) vli.next()).getHostId()) != null) {
                        if (vendorHostId.getName() != null
                                && vendorHostId.getName().equals("VDH")) {
                            vdhHostIds[vcount++] = vendorHostId;
                        } else {
                            hostIds[count++] = vendorHostId;
                        }
                    }
                }
                for (int i = 0; i < vcount; i++) {
                    hostIds[count + i] = vdhHostIds[i];
                }
                // Only the non-VDH prefix is sorted, so VDH ids keep file order; Arrays.sort needs
                // the HostId elements to be mutually Comparable.
                if (count > 1) {
                    Arrays.sort(hostIds, 0, count);
                }
                for (int j = 0; j < hostIds.length; j++) {
                    idx = encodeHostId(data, idx, hostIds[j]);
                }
            }
        }

        idx = encodeString(data, idx, null, this.name);
        // version must be set by this point, because its major and minor are read without a null
        // check.
        idx = encodeInt(data, idx, this.version.getMajor());
        idx = encodeInt(data, idx, this.version.getNormalizedMinor());
        idx = encodeString(data, idx, null, this.vendorString);
        idx = encodeString(data, idx, null, this.componentsText);
        // encodeDate writes nothing for a null date, so a line without an expiration simply leaves
        // it out.
        idx = encodeDate(data, idx, this.expiration);
        /* fixed 4-byte marker */
        idx = encodeInt(data, idx, 0x73D0C587);
        // Named values are written as KEY=value text; e.g. overdraft 3 adds the bytes of
        // "OVERDRAFT=3".
        if (this.dupGroup != null) {
            idx = encodeString(data, idx, "DUP_GROUP", this.dupGroup.getSpec());
        }
        if (this.suiteDupGroup != null) {
            idx = encodeString(data, idx, "SUITE_DUP_GROUP",
                    this.suiteDupGroup.getSpec());
        }
        if (this.overdraft != 0) {
            idx = encodeNamedInt(data, idx, "OVERDRAFT", this.overdraft);
        }

        /*
         * TYPE and PKGOPT
         */
        int type, pkgopt;
        // The TYPE group is written only when at least one TYPE bit is set, and its members follow
        // their flags. CAPACITY, FLOAT_OK, TS_OK and ONE_TS_OK add only their bits, with no value
        // of their own.
        if ((type = computeTypeFlags()) != 0) {
            idx = encodeNamedInt(data, idx, "TYPE", type);

            if (this.userBased) {
                idx = encodeNamedInt(data, idx, "USER_BASED", this.userCount);
            }
            if (this.hostBased) {
                idx =
                        encodeNamedInt(data, idx, "HOST_BASED",
                                this.hostCount);
            }

            if (this.minimum != 0) {
                idx = encodeNamedInt(data, idx, "MINIMUM", this.minimum);
            }

            if (this.platforms != null) {
                for (int i = 0; i < this.platforms.length; i++) {
                    idx = encodeString(data, idx, "PLATFORMS",
                            this.platforms[i]);
                }
            }
            if (this.vmPlatforms != null) {
                idx = encodeString(data, idx, "VM_PLATFORMS",
                        this.vmPlatforms);
            }
            if (this.timezones != null) {
                for (int i = 0; i < this.timezones.length; i++) {
                    idx = encodeString(data, idx, "TIMEZONES",
                            this.timezones[i]);
                }
            }

            if (this.borrowable) {
                idx =
                        encodeNamedInt(data, idx, "BORROW",
                                this.borrowHours);
            }
        }
        // PKGOPT is written when its bits are non-zero, followed by each superseded name as
        // SUPERSEDE=name; a bare SUPERSEDE adds only the bit.
        if ((pkgopt = computePkgFlags()) != 0) {
            idx = encodeNamedInt(data, idx, "PKGOPT", pkgopt);

            if (this.supersededNames != null) {
                for (int i = 0; i < this.supersededNames.length; i++) {
                    idx =
                            encodeString(data, idx, "SUPERSEDE",
                                    this.supersededNames[i]);
                }
            }
        }

        // Each of these is skipped when null, because encodeString and encodeDate return the index
        // unchanged.
        idx = encodeString(data, idx, "ISSUER", this.issuer);
        idx = encodeDate(data, idx, this.issued);
        idx = encodeString(data, idx, "NOTICE", this.notice);
        idx = encodeString(data, idx, "SN", this.serialNumber);
        // The literal word START goes in front of the start date so that it cannot be confused
        // with the issued date encoded just before.
        if (this.start != null) {
            idx = encodeString(data, idx, null, "START");
            idx = encodeDate(data, idx, this.start);
        }

        Hashtable hashit = this.line.getNoXerKeywordParameters();
        // Keys are sorted so that the Hashtable's iteration order does not affect the bytes; no
        // keyword parameters means no entries.
        List elements = hashit == null ? new ArrayList() : Collections.list(hashit.keys());
        Collections.sort(elements);

        for (Iterator i = elements.iterator(); i.hasNext();) {
            String elt = (String) i.next();
            String value = (String) hashit.get(elt);

            // LICA_ attributes are not part of the signed data
            if (elt.toUpperCase().startsWith("LICA_")) {
                continue;
            }
            // signature attributes are not part of the signed data
            if (elt.startsWith("SIGN")) {
                continue;
            }

            if (value != "") {
                idx = encodeString(data, idx, elt, value);
            } else if ((elt.length() == 12 || elt.length() == 20) && !elt.matches("^[0-9a-fA-F]+$")) {
                idx = encodeString(data, idx, null, elt);
            }
        }

        // copy the signing data contents into a new, exactly sized array
        byte[] signingBytes = new byte[idx];
        System.arraycopy(data, 0, signingBytes, 0, signingBytes.length);

        return signingBytes;
    }

    /**
     * Each set flag ORs in its own bit; e.g. capacity, platforms and borrow give 0x01 | 0x20 |
     * 0x100 = 0x121. The result is both the TYPE value and the gate for the TYPE group in the
     * signing data.
     */
    private int computeTypeFlags() {
        /* TYPE bits */
        int type;
        type = 0;
        // for a capacity license, type = 0x01
        if (this.capacity) {
            type = 0x01;
        }

        if (this.hostBased) {
            type = type | 0x04;
        }
        if (this.userBased) {
            type = type | 0x08;
        }
        if (this.minimum != 0) {
            type = type | 0x10;
        }
        if (this.platforms != null) {
            type = type | 0x20;
        }
        if (this.borrowable) {
            type = type | 0x100;
        }
        if (this.floatOk) {
            type = type | 0x40;
        }
        if (this.tsOk) {
            type = type | 0x80;
        }
        if (this.oneTsOk) {
            type = type | 0x200;
        }
        if (this.timezones != null) {
            type = type | 0x800;
        }
        if (this.vmPlatforms != null) {
            type = type | 0x1000;
        }
        return type;
    }

    /**
     * Example: OPTIONS=SUITE with SUPERSEDE gives 1 | 0x02 = 3; SUITE_RESERVED alone gives 16, and
     * any other OPTIONS value gives 0.
     */
    private int computePkgFlags() {
        int pkgopt = 0;
        if (this.options != null) {
            if (this.options.equals("SUITE")) {
                pkgopt = 1;
            } else  if (this.options.equals("SUITE_RESERVED")) {
                pkgopt = 16;
            }
        }
        if (this.supersede) {
            pkgopt = pkgopt | 0x02;
        }
        return pkgopt;
    }

    /**
     * The string getters pass stored text through convertEncoding, and a null field stays null.
     */
    public String getName() {
        return (convertEncoding(this.name));
    }

    public final void setName(String value) {
        this.name = value;
    }

    public boolean isFeatureLine() {
        return this.featureLine;
    }

    public boolean isNotFeatureLine() {
        return !this.isFeatureLine();
    }

    public String getVendor() {
        return (convertEncoding(this.vendor));
    }

    public final String getFromVersionString() {
        if (this.fromVersion == null) {
            return "";
        }
        return (convertEncoding(this.fromVersion.toString()));
    }

    public final String getVersionString() {
        if (this.version == null) {
            return "";
        }
        return (convertEncoding(this.version.toString()));
    }

    public final VersionNumber getVersion() {
        return this.version;
    }

    public String getExpirationString() {
        // Needs an expiration; a line without one makes this call throw NullPointerException.
        return (convertEncoding(this.expiration.toString()));
    }

    public final ExpiryDate getExpiration() {
        return this.expiration;
    }

    public int getCount() {
        return this.count;
    }

    public String getCountString() {
        // Inverse of parse's "uncounted" rule: 0 prints as "uncounted", and every other count
        // prints in decimal.
        if (this.count == 0) {
            return "uncounted";
        }
        return Integer.toString(this.count);
    }

    public String getCode() {
        return (convertEncoding(this.code));
    }

    public String getSign() {
        return (convertEncoding(this.sign));
    }

    public String getSign2() {
        return (convertEncoding(this.sign2));
    }

    /**
     * Takes code if present, otherwise sign, otherwise sign2, cut to its first 20 characters; e.g.
     * a 64-character sign gives its first 20 characters, and no value at all gives "".
     */
    public final String getCodeSnippet() {
        String tmp = null;
        if (this.code != null) {
            tmp = this.code;
        } else {
            if (this.sign != null) {
                tmp = this.sign;
            } else {
                if (this.sign2 != null) {
                    tmp = this.sign2;
                }
            }
        }
        String result = "";
        if (tmp != null) {
            result = tmp.substring(0, tmp.length() < 20 ? tmp.length() : 20);
        }
        return (convertEncoding(result));
    }

    public HostId getHostId() {
        return this.hostId;
    }

    public String getIssuer() {
        return (convertEncoding(this.issuer));
    }

    public String getSerialNumber() {
        return (convertEncoding(this.serialNumber));
    }

    public final ExpiryDate getStart() {
        return this.start;
    }

    public String getIssuedString() {
        if (this.issued == null) {
            return null;
        }
        return (convertEncoding(this.issued.toString()));
    }

    public final ExpiryDate getIssued() {
        return this.issued;
    }

    public String[] getSupersedes() {
        return this.supersededNames;
    }

    /**
     * Joins the names with single spaces inside double quotes, e.g. {"a","b"} gives "\"a b\""; no
     * SUPERSEDE names gives null.
     */
    public final String getSupersedesString() {
        String[] tmp;
        if ((tmp = this.getSupersedes()) == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < tmp.length; i++) {
            buffer.append(tmp[i] + " ");
        }
        return (convertEncoding(
                "\"" + new String(buffer).trim() + "\""));
    }

    public String[] getPlatforms() {
        return this.platforms;
    }

    /** UTILITY METHODS *****************************************************
     */
    private static String[] splitTokens(String string) {
        if (string == null) {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(string);
        int nTokens = tokenizer.countTokens();
        if (nTokens <= 0) {
            return null;
        }
        String tokens[] = new String[nTokens];
        for (int i = 0; i < nTokens; i++) {
            tokens[i] = tokenizer.nextToken();
        }

        return tokens;
    }

    /**
     * Given an integer, encodes (xors) into the following bytes.  Uses variable
     * length encoding (1 to 4 bytes, depending on the magnitude of the value).
     *
     * @return the index to next free byte.
     */
    private static int encodeInt(byte[] data, int dataIndex, int intVal) {
        data[dataIndex++] ^= (byte) (intVal);
        if ((intVal > 255) || (intVal < -256)) {
            data[dataIndex++] ^= (byte) (intVal >> 8);
        }
        if ((intVal > 32000) || (intVal < -32000)) {
            data[dataIndex++] ^= (byte) (intVal >> 16);
        }
        if ((intVal > 16000000) || (intVal < -16000000)) {
            data[dataIndex++] ^= (byte) (intVal >>> 24);
        }
        return dataIndex;
    }

    /**
     * A null host id writes nothing. A non-zero signature is written first, XORed with the type
     * code when that code is 1000 or more. The value is then written according to its runtime
     * type: text, Integer, byte[], int[] or nested HostId[] (handled recursively); any other type
     * throws RuntimeException.
     */
    private int encodeHostId(byte[] data, int dataIndex, HostId hostId) {
        if (hostId == null) {
            return dataIndex;
        }
        // Get the 'signature' identifier of this particular HostId
        int signature = hostId.getSignature();
        int hostIdType = hostId.getCode();
        // Encode that signature if it's non-zero
        if (signature != 0) {
            if (hostIdType >= 1000) {
                signature = signature ^ hostIdType;
            }
            dataIndex = encodeInt(data, dataIndex, signature);
        }

        Object replace;
        // Get the value for this HostId
        if ((replace = hostId.getValue()) != null) {
            String name = hostId.getName();
            if (replace instanceof String) {
                // For type codes 51 and 52 the text becomes name-value, and for 301, 502 and 503
                // it becomes name=value; e.g. code 52 with name X and value abc writes "X-ABC"
                // once encodeString has upper-cased it.
                if (hostIdType == 52 || hostIdType == 51) {
                    replace = (name + "-" + (String) replace);
                } else if (hostIdType == 502 || hostIdType == 503
                        || hostIdType == 301) {
                    replace = (name + "=" + (String) replace);
                }
                dataIndex = encodeString(data, dataIndex, null, (String)replace);
            } else if (replace instanceof Integer) {
                dataIndex = encodeInt(data, dataIndex, ((Integer) replace).intValue());
            } else if (replace instanceof byte[]) {
                dataIndex = encodeBytes(data, dataIndex, (byte[]) replace);
            } else if (replace instanceof int[]) {
                int ints[] = (int[]) replace;
                for (int i = 0; i < ints.length; i++) {
                    dataIndex = encodeInt(data, dataIndex, ints[i]);
                }
            } else if (replace instanceof HostId[]) {
                HostId hosts[] = (HostId[]) replace;
                for (int i = 0; i < hosts.length; i++) {
                    dataIndex = encodeHostId(data, dataIndex, hosts[i]);
                }
            } else {
                throw new RuntimeException(
                        "unknown type returned from HostId.getValue() (HostId ="
                        + hostId.toString() + ")");
            }
        }
        return dataIndex;
    }

    /**
     * A null str writes nothing. Otherwise the text is KEY=str, stripped of all whitespace and
     * upper-cased byte by byte; e.g. keyword NOTICE with "my co" writes "NOTICE=MYCO".
     */
    private static int encodeString(byte[] data, int dataIndex,
            String keyword, String str) {
        if (str == null) {
            return dataIndex;
        }
        String encoded;

        if (keyword != null) {
            encoded = keyword + "=" + str;
        } else {
            encoded = str;
        }
        encoded = normalize(encoded, false);

        // map to upper case, including the Latin-1 letters
        byte[] strBytes;
        byte[] strUpBytes = null;
        try {
            // Characters outside ISO-8859-1 turn into '?' here, as String.getBytes does for
            // unmappable characters, so they all sign as the same byte.
            strBytes = encoded.getBytes("ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException on ISO-8859-1");
        }
        if (strBytes != null && strBytes.length > 0) {
            strUpBytes = new byte[strBytes.length];
            for (int i = 0; i < strUpBytes.length; i++) {
                // ASCII bytes go through Character.toUpperCase, e.g. 'a' becomes 'A', and digits
                // and punctuation stay unchanged.
                if ((strBytes[i] & 0x80) == 0) {
                    strUpBytes[i] = (byte) Character.toUpperCase((char) strBytes[i]);
                } else {
                    // Each listed lowercase byte is replaced by the uppercase byte the table
                    // gives, e.g. 0xE9 becomes 0xC9; high bytes that are not listed pass through
                    // unchanged.
                    switch (strBytes[i]) {
                        case (byte) 0xE0:
                            strBytes[i] = (byte) 0xC0;
                            break;
                        case (byte) 0xE1:
                            strBytes[i] = (byte) 0xC1;
                            break;
                        case (byte) 0xE2:
                            strBytes[i] = (byte) 0xC2;
                            break;
                        case (byte) 0xE3:
                            strBytes[i] = (byte) 0xC3;
                            break;
                        case (byte) 0xE4:
                            strBytes[i] = (byte) 0xC4;
                            break;
                        case (byte) 0xE5:
                            strBytes[i] = (byte) 0xC5;
                            break;
                        case (byte) 0xE6:
                            strBytes[i] = (byte) 0xC6;
                            break;
                        case (byte) 0xE7:
                            strBytes[i] = (byte) 0xC7;
                            break;
                        case (byte) 0xE8:
                            strBytes[i] = (byte) 0xC8;
                            break;
                        case (byte) 0xE9:
                            strBytes[i] = (byte) 0xC9;
                            break;
                        case (byte) 0xEA:
                            strBytes[i] = (byte) 0xCA;
                            break;
                        case (byte) 0xEB:
                            strBytes[i] = (byte) 0xCB;
                            break;
                        case (byte) 0xEC:
                            strBytes[i] = (byte) 0xCC;
                            break;
                        case (byte) 0xED:
                            strBytes[i] = (byte) 0xCD;
                            break;
                        case (byte) 0xEE:
                            strBytes[i] = (byte) 0xCE;
                            break;
                        case (byte) 0xEF:
                            strBytes[i] = (byte) 0xCF;
                            break;
                        case (byte) 0xF0:
                            strBytes[i] = (byte) 0xD0;
                            break;
                        case (byte) 0xF1:
                            strBytes[i] = (byte) 0xD1;
                            break;
                        case (byte) 0xF2:
                            strBytes[i] = (byte) 0xD2;
                            break;
                        case (byte) 0xF3:
                            strBytes[i] = (byte) 0xD3;
                            break;
                        case (byte) 0xF4:
                            strBytes[i] = (byte) 0xD4;
                            break;
                        case (byte) 0xF5:
                            strBytes[i] = (byte) 0xD5;
                            break;
                        case (byte) 0xF6:
                            strBytes[i] = (byte) 0xD6;
                            break;
                        case (byte) 0xF8:
                            strBytes[i] = (byte) 0xD8;
                            break;
                        case (byte) 0xF9:
                            strBytes[i] = (byte) 0xD9;
                            break;
                        case (byte) 0xFA:
                            strBytes[i] = (byte) 0xDA;
                            break;
                        case (byte) 0xFB:
                            strBytes[i] = (byte) 0xDB;
                            break;
                        case (byte) 0xFC:
                            strBytes[i] = (byte) 0xDC;
                            break;
                        case (byte) 0xFD:
                            strBytes[i] = (byte) 0xDD;
                            break;
                        case (byte) 0xFE:
                            strBytes[i] = (byte) 0xDE;
                            break;
                        case (byte) 0xFF:
                            strBytes[i] = (byte) 0x9F;
                            break;
                        case (byte) 0x9A:
                            strBytes[i] = (byte) 0x8A;
                            break;
                        case (byte) 0x9C:
                            strBytes[i] = (byte) 0x8C;
                            break;
                        case (byte) 0x9E:
                            strBytes[i] = (byte) 0x8E;
                            break;
                        case (byte) 0x83:
                            strBytes[i] = (byte) 0x83;
                            break;
                        case (byte) 0xDF:
                            strBytes[i] = (byte) 0xDF;
                            break;
                    }
                    strUpBytes[i] = strBytes[i];
                }
            }
        }
        return encodeBytes(data, dataIndex, strUpBytes);
    }

    /**
     * Copies the bytes as they are and overwrites, unlike encodeInt, which XORs; the returned
     * index points just past the last byte copied.
     */
    private static int encodeBytes(byte[] data, int dataIndex, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            data[dataIndex++] = bytes[i];
        }
        return dataIndex;
    }

    /**
     * Writes day, then year, then month text: years after 1900 are reduced by 1900 (e.g. 2030
     * gives 130), while 1900 or earlier are written unchanged. The month goes in as its name or
     * its number string, following numericMonth, with the platform default charset.
     */
    private static int encodeDate(byte[] data, int dataIndex,
            ExpiryDate dateVal) {
        if (dateVal == null) {
            return dataIndex;
        }

        dataIndex = encodeInt(data, dataIndex, dateVal.getDay());
        int year = dateVal.getYear();
        if (year > 1900) {
            year -= 1900;
        }
        dataIndex = encodeInt(data, dataIndex, year);
        if (dateVal.numericMonth == false) {
            dataIndex =
                    encodeBytes(data, dataIndex, dateVal.getMonth().getBytes());
        } else if (dateVal.numericMonth == true) {
            dataIndex =
                    encodeBytes(data, dataIndex,
                            dateVal.getMonthNumber().getBytes());
        }
        return dataIndex;
    }

    private static int encodeNamedInt(byte[] data, int dataIndex, String key,
            int value) {
        // Decimal text in the platform default charset, neither upper-cased nor stripped of
        // whitespace; e.g. "BORROW=168".
        String v = key + "=" + value;
        return (encodeBytes(data, dataIndex, new String(v).getBytes()));
    }

    /**
     * With blanks false every whitespace character is removed; with blanks true each run becomes a
     * single space. E.g. "a  b\tc" gives "abc" or "a b c", and a leading run keeps one leading
     * space. Null and "" are returned as they are.
     */
    public static String normalize(String str, boolean blanks) {
        if (str == null || str.length() <= 0) {
            return str;
        }
        char chars[] = str.toCharArray();

        // drop whitespace, or collapse each run of it to a single blank when blanks is set
        char cleaned[] = new char[chars.length];
        boolean eatIt = false;
        int nextIndex = 0;

        for (int i = 0; i < chars.length; i++) {
            if (Character.isWhitespace(chars[i])) {
                if (blanks) {
                    if (!eatIt) {
                        eatIt = true;
                        cleaned[nextIndex++] = ' ';
                    }
                }
            } else {
                cleaned[nextIndex++] = chars[i];
                eatIt = false;
            }
        }
        return new String(cleaned).substring(0, nextIndex);
    }

    /**
     * Reads pairs of hex digits and skips spaces and double quotes, e.g. "\"0A 1b\"" gives {0x0A,
     * 0x1B}. A last unpaired digit is dropped, a non-hex pair throws NumberFormatException, and
     * the result is trimmed to the pairs actually read.
     */
    private static byte[] hexToBytes(String str) {
        byte[] sign = new byte[2];

        byte[] bytes = new byte[(str.length() / 2) + 1];
        int j = 0;
        int k = 0;
        for (int i = 0; i < str.length(); i++) {
            char c;

            if ((c = str.charAt(i)) != ' ' && c != '"') {
                sign[j++] = (byte) c;
                if (j == 2) {
                    j = 0;
                    int hex = Integer.parseInt(new String(sign), 16);
                    bytes[k++] = (byte) hex;
                }
            }
        }
        if (k < bytes.length) {
            byte[] newbytes = new byte[k];
            System.arraycopy(bytes, 0, newbytes, 0, newbytes.length);
            bytes = newbytes;
        }
        return bytes;
    }

    /**
     * Supersede logic calculation: removes from the list every feature that is
     * superseded by a newer feature of the list.
     *
     * @param featureList the features to check
     */
    public static void removeSuperseded(LinkedList featureList) {

        if (featureList == null || featureList.size() <= 0) {
            return;
        }
        // A shallow copy used only for the candidate scan: the Feature objects are shared, so
        // supersededBy marks set through it show up in the outer loop, and featureList is not
        // modified while it is being iterated.
        LinkedList flistCopy = (LinkedList) featureList.clone();

        ListIterator featureIterator = featureList.listIterator();
        Feature feature;
        LinkedList removed = new LinkedList();
        while (featureIterator.hasNext()) {
            feature = (Feature) featureIterator.next();
            // Marks are set during the scan, so the result depends on list order: a feature
            // processed before it is itself marked may already have superseded others.
            if (feature.supersededBy != null) { // it is already deleted
                continue;
            }
            if (feature.supersede) {
                String[] superseded;
                if (feature.supersededNames == null) {
                    superseded = new String[1];
                    superseded[0] = feature.name;
                } else {
                    superseded = feature.supersededNames;
                }
                for (int i = 0; i < superseded.length; i++) {
                    ListIterator candidateIterator = flistCopy.listIterator();
                    while (candidateIterator.hasNext()) {
                        Feature cand = (Feature) candidateIterator.next();
                        // Names must match exactly, including case; a feature never supersedes
                        // itself, and a candidate that is already marked is not marked again.
                        if (superseded[i].equals(cand.name)
                                && !feature.equals(cand)
                                && cand.supersededBy == null) {
                            Feature older;
                            ExpiryDate ndate, cdate;
                            // Each side's date is ISSUED when present, otherwise START. A dated
                            // replacer needs a strictly later date, so equal dates keep the
                            // candidate, while an undated candidate is always replaced.
                            if (feature.issued != null) {
                                ndate = feature.issued;
                            } else {
                                ndate = feature.start;
                            }
                            if (cand.issued != null) {
                                cdate = cand.issued;
                            } else {
                                cdate = cand.start;
                            }
                            if (cdate == null) {
                                // no date at all, older -- it gets removed
                                older = cand;
                            } else if (ndate == null) {
                                // feature has no date, cannot replace cand
                                continue;
                            } else if (ndate.isAfter(cdate)) {
                                // feature has date later, it replaces
                                older = cand;
                            } else {
                                // feature is not newer, cand stays
                                continue;
                            }
                            // Every branch that reaches here has set older to cand, so the
                            // candidate is both marked and queued for removal.
                            cand.supersededBy = feature;
                            removed.add(older);
                        }
                    }
                }
            }
        }
        // Removal waits until the scan is finished; LinkedList.remove(Object) drops the first
        // element equal to each queued feature.
        if (removed.size() > 0) {
            ListIterator removing = removed.listIterator();
            while (removing.hasNext()) {
                featureList.remove(removing.next());
            }
        }
    }

    /**
     * Tries the fully upper-case key, then the fully lower-case key, so a mixed-case stored key
     * such as "Sort" is not found.
     */
    public static String getCaseInsensitive(Hashtable table, String key) {
        String value;
        if ((value = (String) table.get(key.toUpperCase())) == null) {
            value = (String) table.get(key.toLowerCase());
        }
        return value;
    }

    /**
     * Reinterprets each character as an ISO-8859-1 byte and decodes the bytes as UTF-8; e.g. the
     * two characters 0xC3 0xA9 become 'é'. Invalid UTF-8 sequences turn into replacement
     * characters.
     */
    private static String convertEncoding(String str) {
        if (str == null) {
            return null;
        }
        try {
            return new String(str.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("convertEncoding: UnsupportedEncodingException.");
        }
    }
};
