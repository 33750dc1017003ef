/*
 * Enumerates analysis message codes, each pairing a three-digit code with an optional description.
 * Callers get the display text from toString, which formats the code field rather than the
 * constant name, and adds the description only when it has visible text.
 */
package lorlerix.analysis.utils;

import org.apache.commons.lang3.StringUtils;

public enum MessageCode {
    EUA010("010", "A dependency filename was not found or is possibly corrupted"),
    EUA020("020", "Check connectivity and verify that the wss url parameter in the File System Agent configuration is set correctly"),
    EUA025("025", "EUA is not enabled for the organization"),
    /**
     * An empty description makes toString print only the bracketed code, for example "[EUA030]".
     */
    EUA030("030", ""),
    EUA040("040", ""),
    EUA050("050", ""),
    EUA060("060", ""),
    EUA070("070", ""),
    EUA090("090", ""),
    EUA080("080", ""),
    EUA100("100", ""),
    EUA810("810", ""),
    EUA110("110", ""),
    EUA115("115", ""),
    EUA120("120", ""),
    EUA130("130", ""),
    EUA140("140", ""),
    EUA145("145", "Effective Usage Analysis will not run if the jdk bin folder is not specified in the PATH environment variable. Verify that PATH includes jdk bin folder (e.g., /jdk/bin)"),
    EUA147("147", ""),
    EUA150("150", ""),
    EUA160("160", ""),
    EUA170("170", ""),
    EUA180("180", "Effective Usage Analysis will not run if the -appPath parameter setting is invalid. Check that the -appPath setting does not contain white space characters."),
    EUA190("190", "Effective Usage Analysis will not run if the system cannot locate a valid analysis target."),
    EUA210("210", "Effective Usage Analysis will not run if node.js is unavailable."),
    EUA220("220", "Could not TranslatorToCAst"),
    EUA230("230", ""),
    EUA240("240", ""),
    EUA250("250", ""),
    EUA260("260", ""),
    EUA270("270", "");

    private final String errorCode;
    private final String description;

    MessageCode(String errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    @Override
    public String toString() {
        // For EUA025 this gives "[EUA025]", and the check below then appends ": EUA is not enabled
        // for the organization".
        String result = "[EUA" + errorCode + "]";
        // Null, empty and whitespace-only descriptions all count as blank and are left out.
        if (StringUtils.isNotBlank(description)) {
            result += ": " + description;
        }
        return result;
    }

}
