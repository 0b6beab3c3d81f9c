/*
 * Reads a license file one stanza at a time from a shared LineNumberReader and turns each stanza
 * into tokens and parameters. A caller builds an instance at the reader's current position and
 * calls parseLine, or readNext, which classifies with the instance itself. When hasLine is true,
 * the caller then calls parseKeywords with the keyword list for that stanza type. parseLine
 * consumes exactly one stanza and pushes back the line that ends it, so the next instance starts
 * there. Only stanzas of types other than 0 and 8 get tokens, and parseKeywords needs them.
 */
package com.tellenix.feature;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One stanza of a license file, read from a reader shared with the stanzas that follow. parseLine
 * joins its lines and splits the text into tokens. parseKeywords then splits those tokens into
 * positional and keyword parameters.
 */
public class LicenseLine
{
    /**text of a license line*/
    private String line = "";
    /** Raw text of the line as read, including continuation lines and line separators.*/
    private String rawText = null;
    /**Classifies the lines that are read.*/
    private LicenseLine classifier;
    private int lineNumber;
    /**
     * Type the classifier gave the first line read; 0 on a fresh object.
     */
    protected int lineType;
    private LineNumberReader reader;
    /**
     * Null until parseLine tokenizes a stanza of a type other than 0 or 8; parseKeywords and
     * findKeywordIndex read it without a null check.
     */
    private Vector tokens;
    private String fileName;
    /**
     * Rebuilt by every parseKeywords call; each entry has been through Feature.normalize.
     */
    private Vector positionalParams;
    /**
     * Maps a listed keyword, as written in the file, to its normalized value, or to "" when it has
     * no =.
     */
    private Hashtable keywordParams;
    /**
     * Gets the keywords that parseKeywords reaches with useNoXer set; null until parseKeywords
     * finds a keyword.
     */
    private Hashtable noXerKeywordParams;
    /**
     * Appended to each raw line, so rawText uses the platform separator whatever separator the
     * file used.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Set by findKeywordIndex and read by parseKeywords for the keyword just found. A value of 1
     * puts that keyword in noXerKeywordParams, and the field then goes back to 0.
     */
    private int useNoXer;
    protected LicenseLine(final LineNumberReader reader, final String fileName)
    {
        // LineNumberReader counts the lines already read, so this is the count before the stanza.
        // For example, it is 4 when the stanza starts on the fifth line.
        lineNumber = reader.getLineNumber();
        this.fileName = fileName;
        this.reader = reader;
        // Starting at 0 sends the first keyword to keywordParams unless findKeywordIndex sets the
        // flag.
        useNoXer = 0;
    }

    /**
    Reads the next stanza from the reader, joining continuation lines, and
    breaks it into tokens.
    @param classifier Classifies each line that is read.*/
    protected final void parseLine(final LicenseLine classifier) throws IOException {
        // A stanza is a first line of any type but 0 or 8, followed by lines of type 0. It ends at
        // a line of another type, a blank line or the end of input, and that stopping line is
        // pushed back for the next stanza. A first line of type 0 or 8 is a stanza on its own.
        this.classifier = classifier;
        // Set this to true after we read a line that specifies what kind of
        // stanza this will be.
        boolean lineSaved = false;
        StringBuffer tmpLine = new StringBuffer();
        StringBuffer tmpText = new StringBuffer();  // all read lines with their separators
        while (true) {
            // reset works only while no more than 10000 characters have been read since the mark,
            // so a pushed-back line must fit within that.
            if (lineSaved) {
                // Don't mark the position before reading the first line, only check to see if more
                // than one line will show up in this stanza.
                reader.mark(10000);
            }
            // The mark set just before this read is what reset returns to when this line turns out
            // to start the next stanza.
            final String nextLine = reader.readLine();
            String rawNextLine = nextLine + LINE_SEPARATOR;
            // line and rawText are set again below from what was gathered, so a stanza cut off by
            // the end of input is still returned. Both stay null only when nothing was read.
            if (nextLine == null) { // stop at EOF regardless
                line = null;
                rawText = null;
                break;
            }
            // Check to see what kind of line this is.
            final int type = classifier.classifyLine(nextLine);
            // Blank lines classify as 0 too, so nextIsContinuation alone does not tell a blank
            // line from a continuation.
            final boolean nextIsContinuation = (type == 0);
            // A comment line after the first line also ends the stanza, because only type 0
            // continues it.
            if (lineSaved && !nextIsContinuation) {
                // This line can be recognized, so stop so this can be handled in the main loop.
                reader.reset();
                break;
            } else if (lineSaved && (nextLine.trim().length() == 0)) {
                // This line is a blank line so stop so this can be handled in the main loop.
                reader.reset();
                break;
            } else if (!lineSaved && nextIsContinuation) {
                // A single line of type 0 stands alone.
                lineType = type;
                // A blank first line also ends here with nothing added to tmpLine, so line keeps
                // its earlier value ("" on a fresh object) and hasLine stays true.
                tmpLine.append(nextLine);
                tmpText.append(rawNextLine);
                break;
            } else if (type == 8) {
                // A line of type 8 stands alone.
                lineType = type;
                // Reached only for a first line, since a later comment line has already ended the
                // stanza above.
                tmpLine.append(nextLine);
                tmpText.append(rawNextLine);
                break;
            } else {
                // Gets every first line whose type is neither 0 nor 8, and every later non-blank
                // line of type 0.
                if (lineSaved == false) {
                    // Only the first line defines the stanza type.
                    lineType = type;
                    lineSaved = true;
                }
                // Continuation lines are trimmed and joined with one space. For example,
                // "INCREMENT f v \" followed by "  1.0" gives "INCREMENT f v 1.0".
                String trimmedLine = nextLine.trim();
                // Drop a trailing line continuation character.
                if (trimmedLine.endsWith("\\")) {
                    // A line joins the stanza by its type alone, with or without a trailing
                    // backslash.
                    trimmedLine = trimmedLine.substring(0, trimmedLine.length() - 1).trim();
                }
                tmpLine.append(" " + trimmedLine);
                tmpText.append(rawNextLine);
            }
        }
        // Finished building either the actual line or the RAW text.
        if (tmpLine.length() > 0) {
            // trim drops the space put before the first line.
            line = new String(tmpLine).trim();
            // Lines of type 0 and 8 are not broken into tokens.
            if (lineType != 8 && lineType != 0) {
                // Break the line into tokens; key=value gives the key, "=" and the value.
                final Vector tokenList = new Vector();
                // Delimiters are returned as tokens. Spaces and tabs are then dropped, and a quote
                // starts a quoted value.
                final String delimiters = " \"\t\r\n\f";
                final String quoteDelimiters = "\"\\";
                // With returnDelims true, each delimiter character comes back as a token of its
                // own, and the quote handling below relies on that.
                final StringTokenizer st = new StringTokenizer(line, delimiters, true);
                // Starts at -2 so the quote rule below cannot match before any key=value token has
                // been seen.
                int lastKeyValueIndex = -2;
                // Counts outer tokens only; characters read inside quotes or braces do not advance
                // it.
                int tokenIndex = -1;
                while (st.hasMoreTokens()) {
                    tokenIndex++;
                    // Naming the delimiters on every call restores them after a quoted value
                    // switched to quoteDelimiters.
                    final String token = st.nextToken(delimiters);
                    if (!isDelimiter(token, delimiters)) {
                        // Tokens here hold no space, tab or quote, so a key=value written without
                        // spaces arrives as one token.
                        final int equalsIndex = token.indexOf('=');
                        final int braceIndex = token.indexOf('{');
                        // Only text before the first '=' is split off as a key; a token starting
                        // with '=' stays whole. key=value gives "key", "=" and "value", while key=
                        // gives an empty value.
                        if (equalsIndex > 0) {
                            tokenList.add(token.substring(0, equalsIndex));
                            tokenList.add("=");
                            // A value starting with { takes the following tokens, delimiters
                            // included, so spaces inside the braces are kept; without a closing
                            // brace it runs to the end of the line.
                            if (braceIndex == equalsIndex + 1) {
                                // Gather a braced value up to the token holding the closing brace.
                                final StringBuffer braced = new StringBuffer("{");
                                boolean closed = false;
                                while (st.hasMoreTokens() && !closed) {
                                    final String part = st.nextToken(delimiters);
                                    braced.append(part);
                                    if (part.indexOf('}') >= 0) {
                                        closed = true;
                                    }
                                }
                                tokenList.add(braced.toString());
                            } else {
                                tokenList.add(token.substring(equalsIndex + 1));
                            }
                            // Lets the quote rule below see that this key= token came immediately
                            // before.
                            lastKeyValueIndex = tokenIndex;
                            continue;
                        }
                        // Plain words and a lone = are added whole, so k = v with spaces also
                        // yields k, = and v, the same tokens as k=v.
                        tokenList.add(token);
                        continue;
                    }
                    // For k="a b" the tokens so far are "k", "=" and "". The quote that follows at
                    // once replaces the "" with "a b".
                    if (token.equals("\"")) {
                        // A quoted value right after "key=" replaces the empty value.
                        if (tokenIndex == lastKeyValueIndex + 1
                                && ((String) tokenList.elementAt(tokenList.size() - 1)).equals("")) {
                            // With a space before the quote, as in k= "a b", the index test fails
                            // and the tokens become k, =, "" and a b.
                            tokenList.removeElementAt(tokenList.size() - 1);
                        }
                        final StringBuffer quoted = new StringBuffer();
                        boolean ended = false;
                        while (st.hasMoreTokens()) {
                            // Inside quotes only the quote and the backslash delimit, so spaces
                            // stay in the value.
                            final String part = st.nextToken(quoteDelimiters);
                            if (!isDelimiter(part, quoteDelimiters)) {
                                quoted.append(part);
                                continue;
                            }
                            if (!part.equals("\\")) {
                                // Closing quote.
                                tokenList.add(new String(quoted));
                                ended = true;
                                break;
                            }
                            // A backslash escapes a following quote.
                            final String escaped = st.nextToken(quoteDelimiters);
                            if (escaped.equals("\"")) {
                                quoted.append(escaped);
                                continue;
                            }
                            // Any other text after a backslash keeps the backslash, so a\b inside
                            // quotes stays a\b.
                            quoted.append(part);
                            quoted.append(escaped);
                        }
                        // An unclosed quote takes the rest of the line as its value.
                        if (!ended) {
                            tokenList.add(new String(quoted));
                        }
                    }
                }
                tokens = tokenList;
            }
        }
        if (tmpText.length() > 0) {
            // The line that ended the stanza was pushed back before being appended, so rawText
            // covers only this stanza's lines.
            rawText = new String(tmpText);
        }
    }

    /**
    Reads the next stanza, with this line as its classifier.
    @return false at the end of input*/
    final boolean readNext() throws IOException {
        // Classifying with this object lets a subclass's classifyLine decide where stanzas begin
        // and end.
        parseLine(this);
        return hasLine();
    }

    /**
    Gives the type of a line by its first word: 1 SERVER, 2 DAEMON or VENDOR, 3 PACKAGE, 4 FEATURE
    or INCREMENT, 5 UPGRADE, 6 USE_SERVER, 8 a comment, 0 a blank line, a continuation or
    anything else.*/
    protected int classifyLine(final String text) {
        // Matching is case-sensitive after trimming: FEATURE gives 4, feature gives 0, and a line
        // of spaces followed by # gives 8.
        final String trimmed = text.trim();
        if (trimmed.startsWith("#")) {
            return 8;
        }
        final StringTokenizer st = new StringTokenizer(trimmed);
        final String first = st.hasMoreTokens() ? st.nextToken() : "";
        if (first.equals("SERVER")) {
            return 1;
        } else if (first.equals("DAEMON") || first.equals("VENDOR")) {
            return 2;
        } else if (first.equals("PACKAGE")) {
            return 3;
        } else if (first.equals("FEATURE") || first.equals("INCREMENT")) {
            return 4;
        } else if (first.equals("UPGRADE")) {
            return 5;
        } else if (first.equals("USE_SERVER")) {
            return 6;
        }
        return 0;
    }

    /**@return the name of this line's type*/
    protected String getTypeName() {
        // Types 0 and 7 and any unknown number give OTHER; toString asks the classifier for this
        // name, so a line parsed with another classifier prints that object's type.
        switch (lineType) {
            case 1: return "SERVER";
            case 2: return "VENDOR";
            case 3: return "PACKAGE";
            case 4: return "FEATURE";
            case 5: return "UPGRADE";
            case 6: return "USE_SERVER";
            case 8: return "COMMENT";
            default: return "OTHER";
        }
    }

    /**@return the line text*/
    protected final String getLine() {
        return line;
    }

    protected final String getRawText() {
        return rawText;
    }

    /**Gives the line number of the license line at which
    this object lies on
    @return line number*/
    protected final int getLineNumber() {
        return lineNumber;
    }

    /**Indicates what type of line this is.
    @return the type the classifier gave the first line*/
    protected final int getLineType() {
        return lineType;
    }

    /**@return The name of the license file that this object came from.*/
    protected final String getFileName() {
        return fileName;
    }
    /**
    Determines if a line exists.
    @return true if line exists*/
    protected final boolean hasLine() {
        // False only when the end of input was reached before any line of the stanza was read.
        if (line != null) {
            return true;
        }
        else {
            return false;
        }
    }

    protected final Vector getPositionalParameters() {
        // Null until parseKeywords runs.
        return positionalParams;
    }

    protected final Hashtable getKeywordParameters() {
        // Null until a parseKeywords call finds a keyword.
        return keywordParams;
    }

    protected final Hashtable getNoXerKeywordParameters() {
        // Only non-null if parseKeywords() was previously called and there were keywords parsed.
        return noXerKeywordParams;
    }

    /**Splits the tokens into positional parameters and keyword-value pairs.*/
    protected final void parseKeywords(final String[] keywords) {
        // Figure out how many positionals there are by finding out where the first keyword is.
        int keywordIndex = findKeywordIndex(keywords, 0);

        // If no keywords, then no keyword parameters.
        if (keywordIndex == -1) {
            // With a null keyword list the index is -1, so every token is positional and the
            // keyword tables keep their previous contents.
            parsePositional(tokens != null ? tokens.size() : 0);
            return;
        }
        // Determine positional parameters.
        parsePositional(keywordIndex);

        // Both tables are replaced on each call that finds a keyword.
        keywordParams = new Hashtable();
        noXerKeywordParams = new Hashtable();
        int keyIndex = keywordIndex; // starting index

        // Now, parse the keywords and store them in order.
        do {
            // Set up the appropriate Hashtable for the line type.
            Hashtable ht;
            // Example: in FEATURE f v 1.0 x 0 HOSTID=foo k=v with only k listed, HOSTID is past
            // the limit, unlisted and not hex. It therefore arrives with useNoXer 1, so HOSTID=foo
            // goes to noXerKeywordParams while k=v goes to keywordParams.
            if (useNoXer != 0) {
                ht = noXerKeywordParams;
                useNoXer = 0;
            } else {
                ht = keywordParams;
            }
            // For k1 k2=v, the token after k1 is not =, so k1 gets "" and the next search starts
            // at k2.
            final String afterKey = tokenAfter(keyIndex);
            // A keyword that is the last token gets an empty value and ends parsing.
            if (afterKey == null) {
                // There is a keyword with no value.
                ht.put(tokens.elementAt(keyIndex), "");
                // This is the last token.
                return;
            } else if (afterKey.equals("=")) {
                // There is a keyword-value pair.
                final String keyValue = tokenAfter(keyIndex + 1);

                // A "key =" pair as the last two tokens has no value to store.
                if (keyValue == null) {
                    throw new RuntimeException("bad tokens:\n" + this.toString());
                }

                // Keys are stored as written, so hostid=x found through the listed HOSTID is keyed
                // by hostid; a repeated keyword overwrites the earlier value.
                ht.put(tokens.elementAt(keyIndex),
                        Feature.normalize(keyValue, true));
                // keyIndex now points at the value, so the next search starts just past it.
                keyIndex += 2;
            } else {
                // There is a keyword with no value.
                ht.put(tokens.elementAt(keyIndex), "");
            }
        } while ((keyIndex = findKeywordIndex(keywords, keyIndex + 1)) != -1);
    }

    // Returns true if test is found in delimiters.
    private static boolean isDelimiter(final String test, final String delimiters)
    {
        // Tokens are either one delimiter character or text containing none, so a substring test
        // is enough.
        if (delimiters.indexOf(test) != -1) {
            return true;
        }
        return false;
    }

    private String tokenAfter(final int index) {
        // Gives null when index is the last token or beyond, which parseKeywords reads as a
        // keyword without a value.
        if ((index + 1) < tokens.size()) {
            return (String) tokens.elementAt(index + 1);
        } else {
            return null;
        }
    }

    /**
     * At each index a listed keyword wins, except at index 1, so a name matching a keyword stays
     * positional. From the limit on, the first non-keyword token also ends the positionals. A
     * token of 12 or 20 hex digits stays positional and the keywords start after it; any other
     * token starts them itself with useNoXer 1. Later searches begin past the limit, so from there
     * every token starts a keyword. Example: "FEATURE f v 1.0 x 0 ABCDEF012345 k=v" returns 7.
     * Other stanza types have a limit of 10000.
     */
    private int findKeywordIndex(final String[] keywords, final int startIndex) {
        // From the specified starting index, find the index of the first keyword or end of
        // the list.
        int limit = 10000;
        // Example: PACKAGE p v 1.0 c k=1 with nothing listed reaches the limit of 4 at c, which is
        // not hex, so c becomes the first keyword with useNoXer 1.
        if (tokens.size() > 0) {
            // Get the type of stanza.
            if (((String)tokens.elementAt(0)).equals("FEATURE") ||
                ((String)tokens.elementAt(0)).equals("INCREMENT")) {
                limit = 6;
            } else if (((String)tokens.elementAt(0)).equals("UPGRADE")) {
                limit = 7;
            } else if (((String)tokens.elementAt(0)).equals("PACKAGE")) {
                limit = 4;
            }
        }

        // Null keywords, a start past the last token, or a stanza no longer than the limit with no
        // listed keyword all give -1.
        if (keywords != null && startIndex < tokens.size()) {
            for (int i = startIndex; i < tokens.size(); i++) {
                // First, see if it's in the list of keywords.
                for (int j = 0; j < keywords.length; j++) {
                    if (((String)tokens.elementAt(i)).equalsIgnoreCase(keywords[j])) {
                        // A keyword at index 1 is not taken as the start of the keywords.
                        if (i != 1) {
                            return i;
                        }
                    }
                }
                // Reached at or past the limit only when the token is not listed, so the first
                // such index always ends the search.
                if (i >= limit) {
                    final String token;
                    // Exactly 12 or 20 hex digits in any case: ABCDEF012345 qualifies, while the
                    // 11-digit ABCDEF01234 does not.
                    if (((token = (String)tokens.elementAt(i)).length() == 12 || token.length() == 20) &&
                        token.matches("^[0-9a-fA-F]+$")) {
                        // Hex string
                        useNoXer = 0;
                        // The hex token stays positional, and the next token is taken as the first
                        // keyword whatever it is.
                        return i + 1;
                    } else {
                        useNoXer = 1;
                        // Any other token at the limit is itself the first keyword and goes to
                        // noXerKeywordParams.
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * A "key = value" triple counts as three tokens but becomes the single positional "key=value".
     */
    private void parsePositional(final int numPositionals) {
        // Determine positional parameters.
        positionalParams = new Vector();
        // Example: tokens FEATURE f x = 1 v with 6 positionals give FEATURE, f, x=1 and v, because
        // the triple counts as three.
        int currentIndex = 0;

        while (currentIndex < numPositionals) {

            String thisToken = ((String)tokens.elementAt(currentIndex));

            // A key whose = is the last token has no value, so the key and the = become two
            // separate positionals.
            if (tokens.size() > currentIndex + 1) {
                // Check for keyword.
                if (((String)tokens.elementAt(currentIndex + 1)).equals("=") &&
                        tokens.size() > currentIndex + 2) {
                    // There is a keyword-value pair.
                    thisToken = thisToken
                                + "="
                                + ((String)tokens.elementAt(currentIndex + 2));
                    // A triple that starts just before numPositionals is still taken whole, so
                    // currentIndex can end past it.
                    currentIndex += 3;
                } else {
                    currentIndex++;
                }
            } else {
                currentIndex++;
            }
            // normalize is applied to the joined key=value text here, not to the value alone as in
            // parseKeywords.
            positionalParams.add(Feature.normalize(thisToken, true));
        }
    }

    /**@return text respresentaion of the line.*/
    @Override
    public String toString() {
        // Needs parseLine to have run first, since the classifier is set there.
        return "LicenseLine{\n" +
               "line=" + line + "\n" +
               "tokens=" + formatTokens(tokens) + "\n" +
               "lineNumber=" + lineNumber + "\n" +
               "filename=" + ((fileName == null) ? "null" : fileName) + "\n" +
               "type=" + classifier.getTypeName() + "\n" +
               "positionalParameters=" +
               ((positionalParams == null) ? "none" : formatTokens(positionalParams)) + "\n" +
               "keywordParameters=" +
               ((keywordParams == null) ? "none" : keywordParams.toString()) +
               "noXerKeywordParameters=" +
               ((noXerKeywordParams == null) ? "none" : noXerKeywordParams.toString()) +
               "\n}";
    }

    private static String formatTokens(final Vector tokens)
    {
        // Gives none for a null or empty list, and otherwise one token per line indented by two
        // spaces.
        if (tokens == null || tokens.size() == 0) {
            return "none";
        }
        final StringBuffer tempString = new StringBuffer();
        for (int ix = 0; ix < tokens.size(); ix++) {
            tempString.append("  " + (String) tokens.elementAt(ix) + "\n");
        }
        return new String(tempString);
    }
}
