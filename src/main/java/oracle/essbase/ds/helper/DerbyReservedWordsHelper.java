/*
 * Keeps a static set of reserved words and one static conversion that checks a name against it
 * before the name is used as an identifier in Derby SQL.
 */
package oracle.essbase.ds.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns a name into an identifier Derby accepts: a plain identifier that is not a reserved word is
 * returned as given, any other name is double-quoted. A name already quoted is returned unchanged,
 * so the conversion can be applied again to its own result.
 */
public class DerbyReservedWordsHelper {

    /**
     * Stored in upper case; lookups upper-case the name first, so a match ignores case.
     */
    private static final Set<String> RESERVED_WORDS = new HashSet<String>(Arrays.asList(
        "ADD", "ALL", "ALLOCATE", "ALTER", "AND", "ANY", "ARE", "AS", "ASC", "ASSERTION", "AT",
        "AUTHORIZATION", "AVG", "BEGIN", "BETWEEN", "BIGINT", "BIT", "BOOLEAN", "BOTH", "BY", "CALL",
        "CASCADE", "CASCADED", "CASE", "CAST", "CHAR", "CHARACTER", "CHARACTER_LENGTH", "CHAR_LENGTH",
        "CHECK", "CLOSE", "COALESCE", "COLLATE", "COLLATION", "COLUMN", "COMMIT", "CONNECT",
        "CONNECTION", "CONSTRAINT", "CONSTRAINTS", "CONTINUE", "CONVERT", "CORRESPONDING", "CREATE",
        "CROSS", "CURRENT", "CURRENT_DATE", "CURRENT_ROLE", "CURRENT_TIME", "CURRENT_TIMESTAMP",
        "CURRENT_USER", "CURSOR", "DEALLOCATE", "DEC", "DECIMAL", "DECLARE", "DEFAULT", "DEFERRABLE",
        "DEFERRED", "DELETE", "DESC", "DESCRIBE", "DIAGNOSTICS", "DISCONNECT", "DISTINCT", "DOUBLE",
        "DROP", "ELSE", "END", "ESCAPE", "EXCEPT", "EXCEPTION", "EXEC", "EXECUTE", "EXISTS",
        "EXPLAIN", "EXTERNAL", "FALSE", "FETCH", "FIRST", "FLOAT", "FOR", "FOREIGN", "FOUND", "FROM",
        "FULL", "FUNCTION", "GET", "GETCURRENTCONNECTION", "GLOBAL", "GO", "GOTO", "GRANT", "GROUP",
        "HAVING", "HOUR", "IDENTITY", "IMMEDIATE", "IN", "INDICATOR", "INITIALLY", "INNER", "INOUT",
        "INPUT", "INSENSITIVE", "INSERT", "INT", "INTEGER", "INTERSECT", "INTO", "IS", "ISOLATION",
        "JOIN", "KEY", "LAST", "LEFT", "LIKE", "LOWER", "LTRIM", "MATCH", "MAX", "MIN", "MINUTE",
        "NATIONAL", "NATURAL", "NCHAR", "NVARCHAR", "NEXT", "NO", "NONE", "NOT", "NULL", "NULLIF",
        "NUMERIC", "OF", "ON", "ONLY", "OPEN", "OPTION", "OR", "ORDER", "OUTER", "OUTPUT", "OVERLAPS",
        "PAD", "PARTIAL", "PREPARE", "PRESERVE", "PRIMARY", "PRIOR", "PRIVILEGES", "PROCEDURE",
        "PUBLIC", "READ", "REAL", "REFERENCES", "RELATIVE", "RESTRICT", "REVOKE", "RIGHT",
        "ROLLBACK", "ROWS", "ROW_NUMBER", "RTRIM", "SCHEMA", "SCROLL", "SECOND", "SELECT",
        "SESSION_USER", "SET", "SMALLINT", "SOME", "SPACE", "SQL", "SQLCODE", "SQLERROR", "SQLSTATE",
        "SUBSTR", "SUBSTRING", "SUM", "SYSTEM_USER", "TABLE", "TEMPORARY", "TIMEZONE_HOUR",
        "TIMEZONE_MINUTE", "TO", "TRANSACTION", "TRANSLATE", "TRANSLATION", "TRIM", "TRUE", "UNION",
        "UNIQUE", "UNKNOWN", "UPDATE", "UPPER", "USER", "USING", "VALUES", "VARCHAR", "VARYING",
        "VIEW", "WHENEVER", "WHERE", "WITH", "WORK", "WRITE", "XML", "XMLEXISTS", "XMLPARSE",
        "XMLQUERY", "XMLSERIALIZE", "YEAR"));

    /**
     * Private because the helper has only static members and is never instantiated.
     */
    private DerbyReservedWordsHelper() {
    }

    public static String getValidDerbyName(String name) {
        // Null and empty names come back unchanged rather than as an empty quoted identifier.
        if (name == null || name.isEmpty()) {
            return name;
        }
        // The length check keeps a lone double quote, which both starts and ends with a quote,
        // from counting as already quoted; it falls through and comes back as four quotes.
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            return name;
        }
        // A letter followed by letters, digits or underscores passes: Sales_2 is returned as is,
        // while 2Sales and Net Sales fail the pattern and select fails because SELECT is in the
        // set.
        if (name.matches("[A-Za-z][A-Za-z0-9_]*") && !RESERVED_WORDS.contains(name.toUpperCase())) {
            return name;
        }
        // Embedded double quotes are doubled inside the new quotes, so a"b becomes "a""b" and Net
        // Sales becomes "Net Sales". Quoting keeps the name's exact case, whereas Derby folds a
        // plain identifier to upper case, so the same letters can name different objects depending
        // on which branch they took.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
