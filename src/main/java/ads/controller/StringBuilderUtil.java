/*
 * Creates a new StringBuilder that starts with the given string's contents.
 */
package ads.controller;

public abstract class StringBuilderUtil {
    public static StringBuilder newStringBuilder(String s) {
        return new StringBuilder().append(s);
    }
}
