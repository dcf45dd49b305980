/*
 * Flags a string as a likely SQL injection by URL-decoding it and running it through regex stages
 * in a fixed order, returning true at the first match. The stages are comment markers, two
 * whole-word keyword lists, the raw-form pattern list, and finally a form with block comments and
 * all whitespace removed, checked against a second list. Every pattern is a static compiled
 * Pattern, and the class holds no other state, so one instance can serve any number of calls.
 */
package tech.evronor.nif.web.sql;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import org.nutz.lang.Strings;

public class SqlInjectionChecker {
    /**
     * Word-bounded and case-insensitive, so a value that is just "select" already trips it, while
     * "selection" does not.
     */
    private static final Pattern SQL_KEYWORD_PATTERN_A = Pattern.compile(
            "\\b(SELECT|INSERT|UPDATE|DELETE|DROP|CREATE|ALTER|EXEC|EXECUTE|UNION|TRUNCATE|GRANT|REVOKE|DECLARE|FETCH)\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SQL_KEYWORD_PATTERN_B =
            Pattern.compile("\\b(MERGE|CALL|XOR|SLEEP|PG_SLEEP|LOAD_FILE|INTO|OUTFILE|DUMPFILE|UPDATEXML|EXTRACTVALUE|CONCAT|SHUTDOWN)\\b",
                    Pattern.CASE_INSENSITIVE);
    /**
     * A bare # or -- anywhere is enough, so values such as "#1" or "a--b" are reported with no
     * keyword present.
     */
    private static final Pattern COMMENT_PATTERN =
            Pattern.compile("(--|#|/\\*)", Pattern.CASE_INSENSITIVE);
    /**
     * Applied to the decoded text as is; the OR and AND entries only need the word followed later
     * by a comparison sign, so "this or that = 1" matches.
     */
    private static final List<Pattern> SQL_INJECTION_PATTERNS = List.of(
            Pattern.compile("(\\bOR\\b.+[=<>]+)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(\\bOR\\b.+(LIKE|RLIKE|REGEXP))", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(\\bXOR\\b.+[=<>])", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(\\bAND\\b.+[=<>]+)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(UNION\\s+SELECT)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("('\\s*(OR|AND)\\s*')", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(;\\s*(DROP|DELETE|UPDATE|INSERT))", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(information_schema|sysobjects|syscolumns)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(EXEC\\s*\\(|EXECUTE\\s*\\()", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(WAITFOR\\s+DELAY)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(BENCHMARK\\s*\\()", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(SLEEP\\s*\\()", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(PG_SLEEP\\s*\\()", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(LOAD_FILE\\s*\\()", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(INTO\\s+(OUTFILE|DUMPFILE))", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(UPDATEXML\\s*\\()", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(EXTRACTVALUE\\s*\\()", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(CONCAT\\s*\\()", Pattern.CASE_INSENSITIVE)
    );
    /**
     * Written for text whose whitespace is gone, so words arrive glued together: "or 1=1" becomes
     * "or1=1", which the lookbehind entry matches only when no letter comes right before OR, and
     * "union all select" becomes "unionallselect" for UNION\w*SELECT.
     */
    private static final List<Pattern> NORMALIZED_PATTERNS = List.of(
            Pattern.compile("(?:SLEEP|PG_SLEEP|LOAD_FILE|UPDATEXML|EXTRACTVALUE|CONCAT|BENCHMARK|EXEC|EXECUTE)\\s*\\(", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(?<![a-z])(?:OR|AND|XOR)\\d*[=<>]", Pattern.CASE_INSENSITIVE),
            Pattern.compile("UNION\\w*SELECT", Pattern.CASE_INSENSITIVE),
            Pattern.compile(";(?:DROP|DELETE|UPDATE|INSERT|ALTER|TRUNCATE)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(?:SELECT|INSERT|UPDATE|DELETE|DROP|ALTER|CREATE|TRUNCATE)\\s*[*(]", Pattern.CASE_INSENSITIVE),
            Pattern.compile("INTO\\s*(?:OUTFILE|DUMPFILE)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("WAITFOR\\s*DELAY", Pattern.CASE_INSENSITIVE),
            Pattern.compile("information_schema|sysobjects|syscolumns", Pattern.CASE_INSENSITIVE)
    );


    /**
     * Checks if a string contains SQL injection patterns
     *
     * @param value Value to check
     * @return true if SQL injection detected
     */
    public boolean containsSqlInjection(String value) {
        // Null, empty and whitespace-only values are never reported.
        if (Strings.isBlank(value)) {
            return false;
        }

        // URL decode to handle encoded injection attempts
        String decoded = urlDecode(value);

        if (COMMENT_PATTERN.matcher(decoded).find()) {
            return true;
        }

        if (containsSqlKeyword(decoded)) {
            return true;
        }

        // Any single match decides, so the order of the list changes only how soon the loop
        // returns, not the result.
        for (Pattern pattern : SQL_INJECTION_PATTERNS) {
            if (pattern.matcher(decoded).find()) {
                return true;
            }
        }

        // Normalize: remove comments and whitespace to catch obfuscated attacks
        String normalized = stripComments(decoded).replaceAll("\\s+", "");
        // Decoded text can be blank even when the input was not: "%20" decodes to one space,
        // strips to "", and returns false here.
        if (Strings.isBlank(normalized)) {
            return false;
        }

        // Check normalized form for dangerous SQL constructs
        for (Pattern pattern : NORMALIZED_PATTERNS) {
            if (pattern.matcher(normalized).find()) {
                return true;
            }
        }

        return false;
    }

    private boolean containsSqlKeyword(String value) {
        return SQL_KEYWORD_PATTERN_A.matcher(value).find()
                || SQL_KEYWORD_PATTERN_B.matcher(value).find();
    }

    /**
     * Turns + into a space and %XX sequences into characters; a malformed sequence such as a
     * trailing "%" makes URLDecoder throw IllegalArgumentException, and the undecoded value is
     * checked instead.
     */
    private String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    private String stripComments(String value) {
        return value.replaceAll("/\\*.*?\\*/", "");
    }
}
