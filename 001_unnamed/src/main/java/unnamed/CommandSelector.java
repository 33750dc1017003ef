package unnamed;

import java.io.File;

/**
 * Picks, of two names of a command, the one that can be run here.
 */
public final class CommandSelector {

    private CommandSelector() {
    }

    /** first when a program of that name is on the PATH, else second. */
    public static String select(String first, String second) {
        String path = System.getenv("PATH");
        for (String dir : (path == null ? "" : path).split(File.pathSeparator)) {
            if (new File(dir, first).canExecute() || new File(dir, first + ".exe").canExecute()) {
                return first;
            }
        }
        return second;
    }
}
