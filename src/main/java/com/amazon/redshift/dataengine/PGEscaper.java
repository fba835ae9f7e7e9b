package com.amazon.redshift.dataengine;

import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.EscapeTypes;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PGJDBC-specific escaper for JDBC escape sequences and parameter markers.
 */
public class PGEscaper
{
    // Group numbers in the type escape regex
    private static final int RETYPE_NAME = 1;
    /**
     * These group numbers follow s_re_type. s_re_unloadType adds two backslash groups after the
     * value, so from LIMIT on its numbers are two higher.
     */
    private static final int RETYPE_VALUE = 2;
    private static final int RETYPE_LIMIT = 3;
    private static final int RETYPE_OFFSET = 4;
    private static final int RETYPE_FNAME = 5;
    private static final int RETYPE_ARGIND = 6;
    private static final int RETYPE_LAST = 6;

    /**
     * This is the first group examined in an s_re_likeEscape match, and it is also used below as a
     * minimum capture length.
     */
    private static final int LIKEESCAPE_PATTERN = 2;

    private static final String WS = " \\s* ";
    private static final String QWORD = "\\[ [^\\]]* \\] ";
    private static final String QNUM = "\\? | \\d+";
    private static final String CCB = "[}]";
    private static final String ARGIND = "[(] |[}]";
    private static final String CONVERT = "convert";
    private static final String LIKE = "like";
    private static final String ESCAPE = "escape";
    /**
     * With COMMENTS, spaces in these patterns are only layout and '#' starts a comment, so literal
     * whitespace must be written as \s. MULTILINE lets $ end a line comment at each newline.
     */
    private static final int flags = Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.MULTILINE;

    // Regex to scan the input for escape sequences
    private static final Pattern s_re_scan =
        Pattern.compile(
            "(?:"
          + "           \" [^\"]* \" | (?<! \\b E ) \" [^\"]*   (?<!\\\\{1})\"" // Allow escape double quotes
          + " | "
          + "     \\b E   ' (?: \\\\.  |  [^'] )* ' | (?<! \\b E ) ' [^']*   (?<!\\\\{1})'" // Allow escape single quotes
          + " |(?<!\\\\{1})'[^']*(?<!\\\\{1})'?"
          + "|  \\[ [^\\]]* \\] "
          + "| -- [^\\n]*   $"
          + "| /[*]  (?: [^/] | (?<= [^*]) / )*  \\*/"
          + "| (?! \\b ( CONVERT \\( | LIKE \\b) ) [^$,{?}()] | [^$,{?}()] ){0,1000}", flags);

    // Regex to match the start of a type escape
    private static final Pattern s_re_type = Pattern.compile(" \\s* (  (?: " +
        "   (?: d | " + ESCAPE + " | guid | interval | ts | t ) \\s*" +
        "     ( (?: - \\s* )?" +
        "      ' [^']* '" +
        "      [-().,:/\\s\\w]*" +
        "    )" +
        "  ) \\s* "+ CCB+"| (?:limit \\s* ("+ QNUM +")"+
        " (?:  \\s*  offset  \\s*  ("+ QNUM +") )? ) \\s* "+ CCB+"| oj "+
        "| (?: call | fn | [?] \\s* = \\s* call )"+ " \\s*   ( " +
        "[\\w.]+   | \" [^\"]* \"    | \\[ [^\\]]* \\]  (?:  \\s* [.] \\s* \\[ [^\\]]* \\]  )*  )" +
        " \\s*   ( " + ARGIND+ " ))" + " \\s* ", flags);

    /**
     * Accepts both LIKE x ESCAPE y and LIKE x {ESCAPE y}. Operands are quoted strings, '?' or
     * double-quoted names.
     */
    private static final Pattern s_re_likeEscape = Pattern.compile("(LIKE(\\s)*((?:'[^']*')+|\\?|(?:(\\s)+\"[^\"]*\")+))((?:(\\s)+ESCAPE(\\s)+((?:'[^']*')+|\\?|(?:(\\s)+\"[^\"]*\")+))|(\\s)*\\{(\\s)*ESCAPE(\\s)+((?:'[^']*')+|\\?|(?:(\\s)+\"[^\"]*\")+)(\\s)*\\})", flags);

    // Unload
    private static final Pattern s_re_unloadType = Pattern.compile(" \\s* (  (?: " +
    "   (?: d | " + ESCAPE + " | guid | interval | ts | t ) \\s*" +
    "     ( (?: - \\s* )?" +
    "      (\\\\)*' [^']* (\\\\)*'" +
    "      [-().,:/\\s\\w]*" +
    "    )" +
    "  ) \\s* "+ CCB+"| (?:limit \\s* ("+ QNUM +")"+
    " (?:  \\s*  offset  \\s*  ("+ QNUM +") )? ) \\s* "+ CCB+"| oj "+
    "| (?: call | fn | [?] \\s* = \\s* call )"+ " \\s*   ( " +
    "[\\w.]+ |\"[^\"]*\"  " + "| \\[ [^\\]]* \\]  (?:  \\s* [.] \\s* \\[ [^\\]]* \\]  )*  )" +
    " \\s*   ( " + ARGIND+ " ))" + " \\s* ", flags);

    /**
     * Holds the parameter count, which is reset by each non-empty apply(String).
     */
    private PGReplacer m_re_replacer = new PGReplacer();

    /**
     * Compiled without flags, hence case-sensitive. The lookbehind keeps "unload" from matching
     * after a comment opener or inside a longer word.
     */
    private static final Pattern s_re_unloadQuery = Pattern.compile("(?:(?<!--|/\\*|#|\\w)(unload)(.*)(\\s)*\\(')(.*)(?:'\\))");
    private static final Pattern s_re_unloadScan =
            Pattern.compile(
                    "(?:"
                            +"\"[^\"]*\"|"
                            +"\\bE'(?:\\\\.|[^'])*'|"
                            +"(?<!\\bE)\\\\'[^']*\\\\'|"
                            +"\\[ [^\\]]* \\] |"
                            +"--[^\\n]*$|"
                            +"/[*](?:[^/]|(?<= [^*])/)*\\*/|"
                            +"(?!\\b(CONVERT\\(|LIKE\\b))[^$,{?}()]|"
                            +"[^$,{?}()])*", flags);
    /**
     * Matches a backslash followed by a quote, unless that backslash is itself preceded by one.
     */
    private static final Pattern s_re_escapeQuote = Pattern.compile("(?<!\\\\)(\\\\{1}')|(?<!\\\\)(\\\\{1}\")", flags);


    /**
     * Holds one entry per placeholder in left-to-right order: 0 for a single quote, 1 for a double
     * quote.
     */
    private ArrayList<Integer> m_escapedQuotesEncoded;
    // Regex used to detect parameters within the input query
    private static final Pattern s_re_parameters = Pattern.compile("(?<!')\\?|\\\\{1}'\\?", flags);

    private static final Pattern s_re_queryAsParameter =
            Pattern.compile("(?:(([^{])(\\s)*([^f][^n])(\\s)*(\\w*\\(')))(.*'\\))", flags);

    // Comment, when parameter check within a comment
    public static final Pattern s_re_comment = Pattern.compile(
        "(?:" + "-- [^\\n]*   $" + "| /[*]  (?: [^/] | (?<= [^*]) / )*  \\*/" + ")", flags);

    // To check if we are within a string before validating a parameter
    private static final Pattern s_re_string = Pattern.compile(
        "(?: \" [^\"]* \" | (?<! \\b E ) \" [^\"]*  (?<!\\\\{1})\"" // Allow escape double quotes
        + " | "
        + "     \\b E   ' (?: \\\\.  |  [^'] )* ' | (?<! \\b E ) ' [^']* (?<!\\\\{1})'" // Allow escape single quotes
        + " |(?<!\\\\{1})'[^']*(?<!\\\\{1})'" + "| \\[ [^\\]]* \\]  " + ")", flags);

    /**
     * This variant is for text inside an unload literal, where inner quotes are preceded by
     * backslashes.
     */
    private static final Pattern s_re_unloadString = Pattern.compile(
            "(?: \" [^\"]* \" | (?<! \\b E ) \" [^\"]*  (?<!\\\\{1})\"" // Allow escape double quotes
                    + " | "
                    + "     \\b E   ' (?: \\\\.  |  [^'] )* ' | (?<! \\b E ) \\\\'[^']* (?<!\\\\{2})'" // Allow escape single quotes
                    + " |(?<!\\\\{2})'[^']*(?<!\\\\{2})'" + "| \\[ [^\\]]* \\]  " + ")", flags);

    // To check if we are within convert/like clauses () before validating a parameter
    private static final Pattern s_re_inlineFunc = Pattern.compile(
        "(?:(\\b ( " +
            "CONVERT" +
            " \\( | " +
            "LIKE" +
            " \\b) ) [^$,{?}()] )", flags);
    
    // Junk and signs
    private static final Pattern s_re_sign = Pattern.compile("(?:[^$,{?}()] )*", flags);
    
    // Query string
    private String m_query;

    private Matcher typeMatcher;
    private Matcher likeMatcher;
    // Whether the query is an unload statement
    private boolean m_queryAsParameterFlag;
    // Matches '?' in the query
    private Matcher parameterMatcher;
    private Matcher commentMatcher;
    private Matcher stringMatcher;
    private Matcher inlineFuncMatcher;
    private Matcher signMatcher;

    /**
     * Stands in for each backslash-escaped quote while the query is scanned, so the string and
     * comment patterns never see such a quote. It is later compiled as a regex, so it must hold no
     * regex metacharacters. It must also not occur in real query text, or putEscapedQuotesBack
     * would find more placeholders than recorded kinds.
     */
    private static final String s_replaceEscapedQuote = "\u2122\u00a8\u203a\u203a\u2122\u00a8\u203a\u203a\u2122\u00a8\u203a\u203a\u2122\u00a8\u203a\u203a\u2122\u00a8\u203a\u203a";

    private static final String s_create = "CREATE";
    private static final String s_alter = "ALTER";
    private static final String s_drop = "DROP";
    private static final String s_truncate = "TRUNCATE";
    private static final String s_comment = "COMMENT";
    private static final String s_vacuum = "VACUUM";
    private static final String s_delete = "DELETE";
    private static final String s_insert = "INSERT";
    private static final String s_update = "UPDATE";
    private static final String s_copy = "COPY";
    private static final String s_grant = "GRANT";
    private static final String s_revoke = "REVOKE";
    /**
     * Matches SELECT later followed by INTO, with quoted sections allowed in between.
     */
    private static final Pattern s_selectInto = Pattern.compile("select[^'\"]*(([^']*'[^']*'[^']*)|([^\"]*\"[^\"]*\"[^\"]*))*[^'\"]*into", Pattern.CASE_INSENSITIVE);

    /**
     * Returns true if query is an unload statement
     * @return Boolean as flag for unload statement.
     */
    public boolean isUnloadStatement()
    {
        return this.m_queryAsParameterFlag;
    }

    /**
     * Function to find if query is an unload statement
     * @param query SQL Query string
     * @return Boolean as flag for unload statement.
     */
    public boolean isUnloadStatement(String query)
    {
        // s_re_unloadQuery is compiled without CASE_INSENSITIVE, so the query is lowercased first.
        Matcher inputMatcher = s_re_unloadQuery.matcher(query.toLowerCase());

        if (inputMatcher.find()) {
            m_queryAsParameterFlag = true;
        }
        // This only ever sets the flag. A true left by an earlier call or by apply() is returned
        // unchanged.
        return m_queryAsParameterFlag;
    }

    /**
     * Returns counter and total count of parameters in the processed query
     * @return Integer containing count of parameters in the query.
     */
    public int parameterCounter()
    {
        return m_re_replacer.getNumParams();
    }

    /**
     * Calculate the parameter mark counter in the query only.
     * @param query SQL Query string
     */
    public int parameterCounter(String query)
    {
        try {
            // Runs the full escaping only for the replacer's parameter count. It also replaces
            // m_query, the matchers and the unload flag of this instance.
            apply(query);
        } catch (ErrorException e) {
            // -1 marks a query the escaper could not process, distinct from a count of zero.
            return -1;
        }
        return m_re_replacer.getNumParams();
    }

    /**
     * Function to reject queries that are DML, DDL or DCL
     * @param query SQL Query string
     */
    public void checkReadOnly(String query) throws ErrorException
    {
        // These are prefix checks on the upper-cased text, plus SELECT ... INTO anywhere. The
        // first match throws the read-only constraint error.
        if(isQueryDML(query) || isQueryDDL(query) || isQueryDCL(query)) {
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                    PGJDBCMessageKey.PG_READ_ONLY_CONSTRAINT_ERROR);
        }
    }

    /**
     * Function to check the query is Data Manipulation Language (DML)
     * @param query SQL Query string
     */
    public static boolean isQueryDML(String query)
    {
        String upperQuery = query.toUpperCase();
        return upperQuery.startsWith(s_delete) ||
                upperQuery.startsWith(s_insert) ||
                upperQuery.startsWith(s_update) ||
                upperQuery.startsWith(s_copy) ||
                s_selectInto.matcher(query).find();
    }

    /**
     * Function to check the query is Data Definition Language (DDL)
     * @param query SQL Query string
     */
    public static boolean isQueryDDL(String query)
    {
        query = query.toUpperCase();
        return query.startsWith(s_create) ||
                query.startsWith(s_drop) ||
                query.startsWith(s_alter) ||
                query.startsWith(s_truncate) ||
                query.startsWith(s_comment) ||
                query.startsWith(s_vacuum);
    }

    /**
     * Function to check the query is Data Control Language (DCL)
     * @param query SQL Query string
     */
    public static boolean isQueryDCL(String query)
    {
        query = query.toUpperCase();
        return query.startsWith(s_grant) ||
                query.startsWith(s_revoke);
    }


    /**
     * <p>
     * Find and replace type escapes, replacing any parameter markers.
     * </p>
     * @param query SQL Query string
     * @return String representing processed query
     * @throws ErrorException
     */
    public String apply(String query) throws ErrorException
    {
        if (null == query || query.isEmpty()) {
            // This returns before the replacer is reset, so parameterCounter() still reports the
            // previous query's count.
            return query;
        }

        assert m_re_replacer != null;
        m_re_replacer.resetReplacer();

        StringBuilder buf = new StringBuilder();

        m_query = query;

        // Reset the matchers every time apply() is called
        typeMatcher = null;
        likeMatcher = null;
        parameterMatcher = null;
        commentMatcher = null;
        stringMatcher = null;
        signMatcher = null;
        inlineFuncMatcher = null;

        Matcher regex = s_re_escapeQuote.matcher(query);
        StringBuilder queryEscaped = new StringBuilder(query);
        // 0 -> escaped single quote
        // 1 -> escaped double quote
        m_escapedQuotesEncoded = new ArrayList<Integer>();
        // Each pass replaces the two characters, backslash plus quote, with the placeholder. The
        // matcher then restarts from the beginning because the builder has changed length.
        // Placeholders never match again, so entries land in left-to-right order, which
        // putEscapedQuotesBack relies on.
        while (regex.find()) {
           int start = regex.start();
            // The match is exactly two characters, the backslash and the quote, so testing for a
            // single quote tells the two kinds apart.
            if (queryEscaped.substring(start, start + 2).contains("'")) {
                m_escapedQuotesEncoded.add(0);
            } else {
                m_escapedQuotesEncoded.add(1);
            }
            queryEscaped.delete(start, start + 2);
            queryEscaped.insert(start, s_replaceEscapedQuote);
            regex = s_re_escapeQuote.matcher(queryEscaped);
        }
        // Update query string only if matcher found escaped quotes
        if(!m_escapedQuotesEncoded.isEmpty()) {
            m_query = queryEscaped.toString();
        }

        // s_re_unloadQuery is case-sensitive and lowercase, so it runs on a lowercased copy.
        Matcher unloadMatcher = s_re_unloadQuery.matcher(m_query.toLowerCase());
        if (unloadMatcher.find()){

            m_queryAsParameterFlag = true;
            //need to change parameter marks if query is to be unload query
            m_re_replacer.setUnloadQuery(m_queryAsParameterFlag);
            // This is the position just after the "('" that opens the unload literal. Example: for
            // "unload ('select 1')" at offset 0, indexOf("('") is 7, so subStart is 9. Everything
            // before it is copied unchanged, and only the literal's content is escaped.
            final int subStart = unloadMatcher.start() + unloadMatcher.group().indexOf("('") + 2;

            buf.append(m_query.substring(0, subStart));
            m_query = query.substring(subStart);
            stringMatcher = s_re_unloadString.matcher(m_query);
            typeMatcher = s_re_unloadType.matcher(m_query.toLowerCase());
        }else {
            m_queryAsParameterFlag = false;
            stringMatcher = s_re_string.matcher(m_query);
            typeMatcher = s_re_type.matcher(m_query.toLowerCase());
        }
        likeMatcher = s_re_likeEscape.matcher(m_query.toUpperCase());
        parameterMatcher = s_re_parameters.matcher(m_query);
        commentMatcher = s_re_comment.matcher(m_query);
        signMatcher = s_re_sign.matcher(m_query);
        inlineFuncMatcher = s_re_inlineFunc.matcher(m_query.toUpperCase());
        apply(0, 0, buf);

        // Puts escaped quotes into query
        if(!m_escapedQuotesEncoded.isEmpty()) {
            return putEscapedQuotesBack(buf.toString());
        }
        return buf.toString();
    }

    /**
     * Scans the parameters type escape sequence within a query and returning its position
     * @param query SQL Query string
     * @param start Start position of the string
     * @param iDelim Delimiter characters to stop at
     * @return Position of next parameter type escape sequence in a query
     */
    public int scan(String query, int start, String iDelim)
    {
        // Uses the broad scan pattern and replaces m_query; null or empty input returns 0.
        if (query != null && !query.isEmpty()) {
            m_query = query;
            return scan(start, iDelim, s_re_scan.matcher(query));
        }
        return 0;
    }

    /**
     * <p>
     * Apply escape processing to a substring of the query starting at start.
     * </p>
     * <p>
     * If level == 0 this is the top-level call; nested escapes are processed
     * by calls with a higher level, which return the position after the
     * processed escape.
     * </p>
     * @param start starting position in the string
     * @param level to identify top-level
     * @param buf StringBuilder object for editing the string
     * @return Position after the processed part of the string
     * @throws ErrorException
     */
    private int apply(int start, int level, StringBuilder buf) throws ErrorException
    {
        assert m_re_replacer != null;
        assert stringMatcher != null;
        assert commentMatcher != null;
        assert inlineFuncMatcher != null;
        assert signMatcher != null;
        assert typeMatcher != null;
        assert m_query != null;

        // Scan for sequences, units and subunits
        String delimiters = "?{";
        EscapeTypes type = EscapeTypes.UNKNOWN;
        int begin = -1;
        int depth = 0;
        int ndx = 0;
        StringBuilder sub = new StringBuilder();
        ArrayList<StringBuilder> subs = new ArrayList<StringBuilder>();
        // Each iteration finds the nearest letter or current delimiter outside comments and string
        // literals. delimiters also encodes the state. "?{" means top level and ",)(}?{" means
        // inside a function argument list. "}?{" means inside an outer join. "}" means between the
        // argument list's closing paren and the closing brace.
        for (;;) {
            // Compute a set of marker positions
            int[] pos = new int[4];
            pos[0] = scan(start, delimiters, commentMatcher);
            pos[1] = scan(start, delimiters, stringMatcher);
            pos[2] = scan(start, delimiters, inlineFuncMatcher);
            pos[3] = scan(start, delimiters, signMatcher);

            // Find the earliest marker
            int earliest = Math.min(pos[0],
                    Math.min(pos[1],
                    Math.min(pos[2],
                    pos[3])));
            // Determine the most appropriate output stream, depending on
            // whether or not we are currently processing a subunit.
            StringBuilder tmp = "?{".equals(delimiters) ? buf :
                ("}".equals(delimiters) ? sub : subs.get(subs.size() - 1));
            // Pass the uninteresting content through unchanged.
            if (earliest > start) {
                tmp.append(m_query.substring(start, earliest));
            }

            if (earliest < m_query.length()) {
                // Something is happening
                char c = m_query.charAt(earliest);

                // Words: inline functions, LIKE clauses and plain text
                if (Character.isLetter(c)) {
                    if (delimiters.equals(",)(}?{")) {
                        // Word inside a function argument list
                        assert depth > 0;
                        try {
                            // A word inside an argument list is processed by a nested pass at the
                            // same level, writing into the current argument. Any failure there,
                            // assertion and index errors included, becomes a query-escaper error
                            // carrying the query.
                            earliest = apply(earliest, level, tmp);
                        } catch (Throwable e) {
                            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                                    PGJDBCMessageKey.PG_QUERY_ESCAPER_ERR, m_query);
                        }
                    } else if ('L' != c && 'l' != c && m_query.length() - earliest > 6 &&
                            m_query.substring(earliest, earliest + 7).equalsIgnoreCase(CONVERT)) {
                        start = earliest;
                        assert 0 == depth;

                        // This should be an inline convert function.
                        type = EscapeTypes.FN;

                        int nameEnd = m_query.indexOf("(", start);
                        for (ndx = nameEnd; Character.isSpaceChar(m_query.charAt(ndx - 1)); ndx--)
                            ;
                        subs.clear();
                        subs.add(new StringBuilder(m_query.substring(start, ndx)));
                        subs.add(new StringBuilder());
                        earliest = nameEnd + 1;
                        depth = 1;
                        // Marks an inline unit, which ends at its ')' as no brace closes it
                        begin = start;

                        delimiters = ",)(}?{";
                    } else if ((m_query.length() - earliest) > 6 &&
                            m_query.substring(earliest, earliest + 4).equalsIgnoreCase(LIKE) &&
                            !likeMatcher.find(earliest)) {
                        // LIKE without an escape clause
                        buf.append(LIKE.toUpperCase());
                        // The keyword is written upper-cased, and the operand that follows is
                        // scanned as usual.
                        earliest += 4;
                    } else if ((m_query.length() - earliest) > 10 &&
                            m_query.substring(earliest, earliest + 4).equalsIgnoreCase(LIKE) &&
                            m_query.toLowerCase().contains(ESCAPE)) {
                        // This branch is reached only after the LIKE branch above evaluated
                        // likeMatcher.find(earliest) and got true, since a length over 10 implies
                        // over 6. So the group positions used below belong to that match.
                        type = EscapeTypes.LIKE_ESCAPE;
                        int patternNo = LIKEESCAPE_PATTERN;
                        while (null == likeMatcher.group(patternNo)) {
                            patternNo++;
                        }
                        // Append the text before the first matched LIKE group
                        buf.append(m_query.substring(earliest, likeMatcher.start(patternNo)));
                        buf.append(" ");
                        subs.clear();

                        String likePattern = likeMatcher.group(patternNo);
                        patternNo++;
                        // Find the compared string
                        while (LIKEESCAPE_PATTERN > likePattern.length()) {
                            int st = likeMatcher.start(patternNo);
                            int en = likeMatcher.end(patternNo);
                            if (-1 != st && -1 != en) {
                                likePattern = m_query.substring(st, en);
                                patternNo++;
                            } else {
                                patternNo++;
                                continue;
                            }
                            if (likePattern.equals("?")) {
                                likePattern = m_re_replacer.replace(EscapeTypes.PARAM, subs);
                            }
                            // Reaching the last group ends the whole pass at the end of the query.
                            if (patternNo == likeMatcher.groupCount()) {
                                return m_query.length();
                            }

                        }
                        // Find the escape string
                        int i = -1;
                        // The escape string is the next group at least two characters long that
                        // does not itself contain ESCAPE. This rules out the group spanning the
                        // whole escape clause.
                        while (-1 == i) {
                            i = likeMatcher.start(patternNo);
                            if (null == likeMatcher.group(patternNo) || LIKEESCAPE_PATTERN > likeMatcher.group(patternNo).length()) {
                                i = -1;
                            }
                            // checking when "ESCAPE" keyword string is used as comparable string after like-escape clause
                            else if (likeMatcher.group(patternNo).toUpperCase().contains(ESCAPE.toUpperCase())) {
                                i = -1;
                            }

                            patternNo++;
                            if (patternNo == likeMatcher.groupCount()) {
                                return m_query.length();
                            }
                        }
                        // Undo the increment from the last pass so patternNo names the accepted
                        // group.
                        patternNo--;
                        String escapeString = m_query.substring(likeMatcher.start(patternNo), likeMatcher.end(patternNo));
                        if (escapeString.equals("?")) {
                            escapeString = m_re_replacer.replace(EscapeTypes.PARAM, subs);
                        }

                        // Creating subs based on like pattern to replace values in same order
                        subs.add(new StringBuilder(likePattern));
                        subs.add(new StringBuilder(escapeString));
                        // Full like-escape clause with replaced values appended in string
                        buf.append(m_re_replacer.replace(type, subs));
                        delimiters = "?{";
                        // Resume after the whole LIKE ... ESCAPE match, including the braced
                        // {ESCAPE ...} form.
                        earliest = likeMatcher.end(0);
                    } else {
                        // Plain word, copied up to and including the next space
                        int space = (m_query.indexOf(' ', earliest) + 1);
                        if (space > earliest) {
                            tmp.append(m_query.substring(earliest, space));
                            earliest = space;
                        } else {
                            tmp.append(m_query.substring(earliest++, earliest));
                        }
                    }
                } else {
                    // Escape sequence leaders (parens and sequence markers)
                    leaders:
                    switch (m_query.charAt(earliest++)) {
                        case '(':
                            depth++;
                            tmp.append('(');
                            break;

                        case ')':
                            // Only the ')' that closes the function's own argument list is left
                            // out. It switches to collecting text up to the closing brace; inner
                            // parentheses are copied.
                            if (--depth == 0 && ",)(}?{".equals(delimiters)) {
                                delimiters = "}";
                                if (-1 != begin) {
                                    buf.append(m_re_replacer.replace(type, subs));
                                    subs.clear();
                                    begin = -1;
                                    delimiters = "?{";
                                }
                            } else {
                                tmp.append(')');
                            }
                            break;

                        case ',':
                            // Only top-level commas of the argument list separate arguments.
                            // Commas inside nested parentheses stay in the current argument.
                            if (1 == depth) {
                                start = earliest;
                                subs.add(new StringBuilder());
                            } else {
                                tmp.append(',');
                            }
                            break;

                        case '?':
                            // A '?' at index 0 or 1 skips every check and is always numbered as a
                            // parameter by the else-if below. Example: "?=..." gives earliest 1,
                            // and 1 - 3 = -2. Otherwise the parameter pattern must match from two
                            // characters before the '?' for the literal and comment checks to run.
                            // If it does not, the '?' is copied unchanged.
                            if (-1 < earliest - 3 && parameterMatcher.find(earliest - 3)) {
                                // The search starts at 0 because the literal enclosing the '?' may
                                // begin before start. Each following literal is then tried until
                                // one reaches past the '?'.
                                boolean isInString = stringMatcher.find(0);
                                if (isInString && stringMatcher.start(0) < earliest - 1
                                        && stringMatcher.end(0) > earliest - 1) {
                                    // Parameter within single/double quotes not counted
                                    tmp.append('?');
                                    break;
                                } else {
                                    // Check the following strings for one containing the '?'
                                    boolean outsideStrings = true;
                                    while (isInString && -1 != stringMatcher.end(0)
                                            && stringMatcher.end(0) < earliest - 1) {
                                        int end = stringMatcher.end(0);
                                        isInString = stringMatcher.find(end);
                                        if (isInString && stringMatcher.start(0) < earliest - 1
                                                && stringMatcher.end(0) > earliest - 1) {
                                            // Parameter within single/double quotes not counted
                                            tmp.append('?');
                                            outsideStrings = false;
                                            isInString = false;
                                        }
                                    }
                                    if (!outsideStrings) {
                                        break;
                                    }
                                }
                                // Otherwise the first literal and comment at or after start
                                // decide. With neither, the '?' is a parameter. A literal that
                                // does not cover the '?' also gives a parameter, unless the first
                                // comment covers it.
                                isInString = stringMatcher.find(start);
                                boolean isInComment = commentMatcher.find(start);
                                if (!isInString && !isInComment) {
                                    // '?' is a parameter
                                    tmp.append(m_re_replacer.replace(EscapeTypes.PARAM, subs));
                                    break;
                                }
                                if (isInString && (stringMatcher.start(0) > (earliest - 1)
                                        || stringMatcher.end(0) < (earliest - 1))) {
                                    if (isInComment && !(commentMatcher.start(0) > (earliest - 1)
                                            || commentMatcher.end(0) < (earliest - 1))) {
                                        // Parameter within comment not counted
                                        tmp.append('?');
                                        break;
                                    }
                                    tmp.append(m_re_replacer.replace(EscapeTypes.PARAM, subs));
                                    break;
                                }
                                if (isInString) {
                                    // Parameter within single/double quotes not counted
                                    tmp.append('?');
                                    break;
                                }
                                // Walk comments forward until one ends at or after the '?'. The
                                // '?' counts as a parameter unless that comment spans it.
                                if (isInComment) {
                                    int commentStart = 0;
                                    while (isInComment && commentMatcher.end(0) < (earliest - 1)) {
                                        commentStart = commentMatcher.end(0) + 1;
                                        isInComment = commentMatcher.find(commentStart);
                                    }
                                    // Parameter outside of any comment is counted
                                    if ((isInComment && (commentMatcher.start(0) > (earliest - 1)
                                            || commentMatcher.end(0) < (earliest - 1)))
                                            || !isInComment) {
                                        tmp.append(m_re_replacer.replace(EscapeTypes.PARAM, subs));
                                        break;
                                    }
                                    // Parameter not counted within comment
                                    tmp.append('?');
                                    break;
                                }
                                tmp.append('?');
                                break;
                            } else if (0 > earliest - 3) {
                                tmp.append(m_re_replacer.replace(EscapeTypes.PARAM, subs));
                                break;
                            }
                            tmp.append('?');
                            break;

                        case '{':
                            if ("?{".equals(delimiters)) {
                                // Try to match start of type escape
                                assert 0 <= earliest && earliest <= m_query.length();
                                // find(earliest) plus the start check anchors the type escape
                                // directly after the '{'. typeMatcher runs on a lowercased copy,
                                // so "{D" or "{Fn" match too. Its positions are used on m_query.
                                if (typeMatcher.find(earliest) && (earliest == typeMatcher.start())) {
                                    // Determine type of escape sequence
                                    if (m_queryAsParameterFlag) {
                                        // The unload pattern numbers its groups differently, so
                                        // group 0 is used there.
                                        earliest = typeMatcher.start(0);
                                    } else {
                                        earliest = typeMatcher.start(1);
                                    }

                                    switch (Character.toLowerCase(m_query.charAt(earliest))) {
                                        case 'c':
                                            type = EscapeTypes.CALL;
                                            break;
                                        case '?':
                                            type = EscapeTypes.RESULT;
                                            break;
                                        case 'f':
                                            type = EscapeTypes.FN;
                                            break;
                                        case 'l':
                                            type = EscapeTypes.LIMIT_OFFSET;
                                            break;
                                        case 'o':
                                            type = EscapeTypes.OUTERJOIN;
                                            break;
                                        case 'd':
                                            type = EscapeTypes.DATE;
                                            break;
                                        case 't':
                                            type = 's' == Character.toLowerCase(m_query.charAt(earliest + 1)) ? EscapeTypes.TIMESTAMP : EscapeTypes.TIME;
                                            break;
                                        case 'g':
                                            type = EscapeTypes.GUID;
                                            break;
                                        case 'i':
                                            type = EscapeTypes.INTERVAL;
                                            break;
                                        case 'e':
                                            type = EscapeTypes.ESCAPE;
                                            break;
                                        default:
                                          break;
                                    }
                                    // Prepare for unit parsing
                                    subs.clear();
                                    switch (type)
                                    {
                                        case CALL:
                                        case RESULT:
                                        case FN:
                                            if (m_queryAsParameterFlag) {
                                                // Use the last matched group that is not the fn keyword
                                                int i = typeMatcher.groupCount() - 1;
                                                while (-1 < i) {
                                                    if (null != typeMatcher.group(i)) {
                                                        if (!typeMatcher.group(i).contains("fn")) {
                                                            subs.add(new StringBuilder(m_query.substring(typeMatcher.start(i), typeMatcher.end(i))));
                                                            earliest = typeMatcher.end(i);
                                                            break;
                                                        }
                                                    }
                                                    i--;
                                                }
                                            } else {
                                                subs.add(new StringBuilder(m_query.substring(typeMatcher.start(RETYPE_FNAME), typeMatcher.end(RETYPE_FNAME))));
                                                earliest = typeMatcher.start(RETYPE_ARGIND);
                                            }
                                            delimiters = ",)(}?{";
                                            // No argument list: continue at the closing brace
                                            if ('}' == m_query.charAt(earliest)) {
                                                break leaders;
                                            }
                                            // The type pattern consumed the '(', so depth starts
                                            // at 1 with an empty first argument.
                                            depth = 1;
                                            earliest = typeMatcher.end(0);
                                            subs.add(new StringBuilder());
                                            break;

                                        case OUTERJOIN:
                                            // Outer join content is collected until the closing brace
                                            delimiters = "}?{";
                                            earliest = typeMatcher.end(0);
                                            subs.add(new StringBuilder(""));
                                            break;

                                        case TIME:
                                        case DATE:
                                        case ESCAPE:
                                        case TIMESTAMP:
                                        case INTERVAL:
                                        case GUID:
                                            // Treat as a braced unit, limited to type value
                                            subs.add(new StringBuilder(m_query.substring(typeMatcher.start(RETYPE_VALUE), typeMatcher.end(RETYPE_VALUE))));
                                            int len = buf.length();
                                            // Separate the replacement from a preceding word
                                            if (len > 0 && Character.isLetterOrDigit(buf.charAt(len - 1))) {
                                                buf.append(" ");
                                            }
                                            buf.append(m_re_replacer.replace(type, subs));
                                            if (level > 0) {
                                                return typeMatcher.end(0);
                                            } else {
                                                subs.clear();
                                            }
                                            break;

                                        case LIMIT_OFFSET:
                                            // The unload pattern's two backslash groups move LIMIT and OFFSET two groups on
                                            int shift = m_queryAsParameterFlag ? 2 : 0;
                                            subs.add(new StringBuilder(m_query.substring(typeMatcher.start(RETYPE_LIMIT + shift), typeMatcher.end(RETYPE_LIMIT + shift))));
                                            // Offset is optional
                                            if (typeMatcher.start(RETYPE_OFFSET + shift) != -1) {
                                                subs.add(new StringBuilder(m_query.substring(typeMatcher.start(RETYPE_OFFSET + shift), typeMatcher.end(RETYPE_OFFSET + shift))));
                                            }
                                            buf.append(m_re_replacer.replace(type, subs));
                                            break;

                                        default:
                                            break;
                                    }
                                    // skip the end of the escape sequence
                                    earliest = typeMatcher.end(0);
                                } else {
                                    // Not a type escape: copy the '{' and the following character
                                    buf.append(m_query.substring(earliest - 1, ++earliest));
                                }
                            } else {
                                // Process a nested escape.
                                try {
                                    // A '{' inside a unit starts a nested pass at level + 1 from
                                    // the brace, writing into the current subunit. It returns the
                                    // position after that escape.
                                    earliest = apply(earliest - 1, level + 1, subs.get(subs.size() - 1));
                                } catch (Throwable e) {
                                    throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                                            PGJDBCMessageKey.PG_QUERY_ESCAPER_ERR, m_query);
                                }
                            }
                            break;

                        case '}':
                            assert !"?{".equals(delimiters);

                            // Trim any leading whitespace from the subunits
                            for (int i = 1; i < subs.size(); ++i) {
                                StringBuilder unit = subs.get(i);
                                while (0 != unit.length()) {
                                    char ch = unit.charAt(0);
                                    if (Character.isWhitespace(ch)) {
                                        unit.deleteCharAt(0);
                                    } else {
                                        break;
                                    }
                                }
                            }

                            // Separate the replacement from a preceding word
                            int length = buf.length();
                            if (length > 0 && Character.isLetterOrDigit(buf.charAt(length - 1))) {
                                buf.append(" ");
                            }
                            // sub holds the text between the argument list's ')' and the '}', and
                            // follows the replacement.
                            buf.append(m_re_replacer.replace(type, subs)).append(sub);
                            subs.clear();
                            sub = new StringBuilder();

                            // A nested pass ends at its own closing brace and hands the position
                            // back.
                            if (level > 0) {
                                return earliest;
                            }

                            start = earliest;
                            delimiters = "?{";
                            break;

                        default:
                          break;
                    }
                }
            } else {
                // Last chunk done
                return earliest;
            }

            // Every branch leaves earliest past what it consumed, so the scan always moves
            // forward.
            start = earliest;
        }
    }

    /**
     * <p>
     * Scan to the next escape sequence or parameter marker.
     * </p>
     * @param begin Start position of the string
     * @param delimiters Characters to stop at
     * @param matcher Matcher used to skip content
     * @return Position of the next letter or delimiter character
     */
    private int scan(int begin, String delimiters, Matcher matcher)
    {
        assert matcher != null;
        assert delimiters != null;
        assert begin >= 0 && begin <= m_query.length();

        for (;;) {
            // Find end of the next escape sequence
            int ndx = -1;
            // Patterns with groups report the start of group 1, so inlineFunc lands on the C or L.
            // Otherwise, or when group 1 did not take part, the end of the match is used. That is
            // just past the skipped literal, comment or run of ordinary characters.
            if (matcher.find(begin)) {
                if (matcher.groupCount() > 0) {
                    ndx = matcher.start(1);
                }

                if (-1 == ndx) {
                    ndx = matcher.end(0);
                }
                // A position at or past the end means no further marker.
                if (ndx == -1 || ndx >= m_query.length()) {
                    return m_query.length();
                }
            } else {
                // No more sequences
                return m_query.length();
            }

            // parameter-marker or a "matching" (i.e. begin subunit/unit)
            // character.
            char[] markers = delimiters.toCharArray();
            // Letters and delimiter characters stop the scan; anything else is stepped over by one
            // and the search repeats. Example: with s_re_sign, "a + ?" from 0 matches "a + ", and
            // 4 is returned at the '?'.
            char mark = m_query.charAt(ndx);
            if (Character.isLetter(mark)) {
                return ndx;
            } else {
                for (int i = 0; i < markers.length; i++) {
                    if (mark == markers[i]) {
                        return ndx;
                    }
                }
            }
            begin = ndx + 1;
        }
    }

    /**
     * Replace the placeholders with the escaped quotes they stand for.
     *
     * @param query query whose quotes has to put back
     * @return string with the quotes added back.
     */
    private String putEscapedQuotesBack(String query)
    {
        StringBuilder queryEscaped = new StringBuilder(query);
        Pattern escapedQuote = Pattern.compile(s_replaceEscapedQuote);
        String quote  = "";
        int index = 0;
        Matcher match = escapedQuote.matcher(query);
        // The nth placeholder gets the nth recorded kind. A fresh matcher is needed after each
        // edit because the two-character quote is shorter than the placeholder and shifts later
        // positions.
        while (match.find()){
            if (0 == m_escapedQuotesEncoded.get(index++)) { // it is single escaped quote
                quote = "\\'";
            } else {  // it is double escaped quotes
                quote = "\\\"";
            }
            int start = match.start();
            queryEscaped.delete(start, match.end());
            queryEscaped.insert(start, quote);
            match = escapedQuote.matcher(queryEscaped);
        }
        return queryEscaped.toString();
    }

}
