package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Masks the values of a MongoDB command's text (the JSON form of its BSON) so that commands
 * differing only in their values look the same and no data shows in snapshots: string values,
 * numbers and booleans become "?", while keys, operators ("$gt"), structure and the value of the
 * command's first key (its collection, e.g. {"find": "users"}) stay; the arguments of a value's
 * constructor (ObjectId("..."), ISODate("...")) are masked too. A digit run longer than
 * maxNumberLength is masked in pieces of at most that length.
 */
@Singleton
public class MongoMasker {

    @Inject
    public MongoMasker() {
    }

    public String generalizeQueryText(String text, int maxNumberLength) {
        if (text == null) {
            return null;
        }
        // A limit of zero or less means a digit run is never split.
        int maxDigits = maxNumberLength <= 0 ? Integer.MAX_VALUE : maxNumberLength;
        StringBuilder out = new StringBuilder(text.length());
        // true for an array, false for an object; a value is expected after ':' in an object and
        // anywhere in an array
        Deque<Boolean> containers = new ArrayDeque<Boolean>();
        boolean expectValue = false;
        boolean commandValueSeen = false;
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            // push and peek both work on the head of the deque, so peek gives the innermost
            // container.
            boolean inArray = !containers.isEmpty() && containers.peek();
            boolean valuePosition = expectValue || inArray;
            if (c == '"' || c == '\'') {
                int end = endOfString(text, i);
                // A value string is kept only if it is the first quoted value directly in the
                // outermost object. For example, {"find": "users", "filter": {"name": "bob"}}
                // becomes {"find": "users", "filter": {"name": ?}}.
                boolean keepCommandValue = valuePosition && !commandValueSeen && containers.size() == 1 && !inArray;
                // A masked string is written as a bare ?, without quotes. Keys and strings outside
                // value positions are copied as they are.
                out.append(valuePosition && !keepCommandValue ? "?" : text.substring(i, end));
                // This is set by any quoted value at the top level, kept or masked, so later
                // top-level strings are masked.
                if (valuePosition && containers.size() == 1) {
                    commandValueSeen = true;
                }
                expectValue = false;
                i = end;
            } else if (valuePosition && (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(text.charAt(i + 1))))) {
                int start = i++;
                // The run stops after maxDigits characters, counting the sign, '.', 'e' and 'E'.
                // With a limit of 3, 1234567 becomes ???.
                while (i < n && i - start < maxDigits && isNumberChar(text.charAt(i))) {
                    i++;
                }
                out.append('?');
                // Only a run cut off right before another digit leaves expectValue set, so the
                // rest is masked as a further piece.
                if (!(i < n && Character.isDigit(text.charAt(i)))) {
                    expectValue = false;
                    if (containers.size() == 1) {
                        commandValueSeen = true;
                    }
                }
            } else if (valuePosition && (text.startsWith("true", i) || text.startsWith("false", i))) {
                out.append('?');
                i += text.startsWith("true", i) ? 4 : 5;
                expectValue = false;
            } else {
                if (c == '{' || c == '[' || c == '(') {
                    // the arguments of a constructor such as ObjectId("...") are values, like an array's
                    containers.push(c != '{');
                    expectValue = false;
                } else if (c == '}' || c == ']' || c == ')') {
                    // A closer with no open container is copied without failing.
                    if (!containers.isEmpty()) {
                        containers.pop();
                    }
                    expectValue = false;
                } else if (c == ':') {
                    expectValue = true;
                } else if (!Character.isWhitespace(c) && c != ',') {
                    // a bare word value (null, ObjectId(...), ...) ends the expected value
                    expectValue = false;
                }
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isNumberChar(char c) {
        // Once a number has started, '.', 'e' and 'E' continue it, so 1.5e3 is masked as one
        // value.
        return Character.isDigit(c) || c == '.' || c == 'e' || c == 'E';
    }

    /**
     * This returns the index just past the closing quote. A backslash skips the next character, so
     * an escaped quote does not end the string. An unterminated string runs to the end of the
     * text.
     */
    private static int endOfString(String text, int start) {
        char quote = text.charAt(start);
        int i = start + 1;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\') {
                i += 2;
                continue;
            }
            if (c == quote) {
                return i + 1;
            }
            i++;
        }
        return text.length();
    }
}
