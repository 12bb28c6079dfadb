/*
 * String building helpers the screens call: the text of two parts appended to a builder, and a
 * number after a prefix.
 */
package app.text;

public final class CountFormatter {

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String append(StringBuilder sb, String a, String b) {
        return concat(sb, a, b);
    }

    public static String appendAll(StringBuilder sb, String a, String b) {
        return concat(sb, a, b);
    }

    public static String build(StringBuilder sb, String a, String b) {
        return concat(sb, a, b);
    }

    public static String join(StringBuilder sb, String a, String b) {
        return concat(sb, a, b);
    }

    public static String concatStrings(StringBuilder sb, String a, String b) {
        return concat(sb, a, b);
    }

    public static String appendNumber(int n, String prefix) {
        return prefix + n;
    }

    public static String concatNumber(int n, String prefix) {
        return prefix + n;
    }

    public static void logWithValue(int value, String message, String tag) {
        androidx.media3.common.util.Log.w(tag, message + value);
    }
}
