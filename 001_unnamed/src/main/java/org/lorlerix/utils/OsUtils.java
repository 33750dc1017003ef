package org.lorlerix.utils;

import java.io.File;

public class OsUtils {

    public static final String SYS_FILE_SEPARATOR = File.separator;

    private OsUtils() {
    }
}
