/*
 * Prints its first argument, or else a padded default text, after trimming it through
 * lib.Vuln.bad.
 */
package app;

public class Main {

    public static void main(String[] args) {
        System.out.println(clean(args.length > 0 ? args[0] : " text "));
    }

    static String clean(String text) {
        return lib.Vuln.bad(text);
    }
}
