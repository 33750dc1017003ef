/*
 * bad returns its input trimmed and throws on null, while good returns it unchanged.
 */
package lib;

public class Vuln {

    public static String bad(String input) {
        return input.trim();
    }

    public static String good(String input) {
        return input;
    }
}
