package org.lorlerix.utils.logger;

import ch.qos.logback.classic.Level;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers that load a logback template resource, write it to a temp folder and build log
 * file names; not instantiable.
 */
public class LoggerConfiguration {

    private LoggerConfiguration(){
        // Hide Constructor
    }

    // Parameters
    public static final String PARAM_LOG_CONSOLE_LEVEL             = "logConsoleLevel";
    public static final String PARAM_LOG_FILE_MAX_COUNT            = "logFileMaxCount";
    public static final String PARAM_LOG_FILE_MAX_SIZE             = "logFileMaxSize";
    public static final String PARAM_LOG_FILE_LEVEL                = "logFileLevel";
    public static final String PARAM_LOG_FILE_PATH                 = "logFilePath";

    // Logback configuration
    public static final String LOGBACK_CONFIG_FILE_TEMPLATE        = "/logback-FSA-Template.xml"; // Process Resource
    public static final String LOGBACK_CONFIG_FILE_RUNTIME         = "logback-FSA-Runtime.xml"; // Runtime Resource
    /**
     * Default rolling limits; the unit of the size is decided by whatever consumes this value.
     */
    public static final int    LOGBACK_DEFAULT_MAX_FILE_SIZE       = 10;
    public static final int    LOGBACK_DEFAULT_MAX_FILE_COUNT      = 3;
    public static final String LOGBACK_DEFAULT_LOG_LEVEL           = Level.DEBUG.levelStr;
    /**
     * Relative to the working directory and already ending in a separator, so getLogFileName
     * leaves it as is.
     */
    public static final String LOGBACK_DEFAULT_LOCATION             = "." + File.separator + "scanner" + File.separator;

    /**
     * Captured once at class load, so every log file name in this run gets the same timestamp.
     */
    private static final Date currentDate = new Date();

    /**
     * Read the Java resource that's passed and return it as string.
     * @param fileName - file name to read
     * @return returns the file contends as string, or an empty string if it could not be read
     */
    public static String readLoggerConfigFile(String fileName) {
        // A name starting with "/" is resolved from the classpath root; a missing resource yields
        // a null stream, which ends up in the catch below.
        try (InputStream inputStream =  LoggerConfiguration.class.getResourceAsStream(fileName))
        {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }catch (Exception ex){
            System.err.println("LoggerConfiguration - Could not read the logger configuration file: "+fileName+" , Error: "+ex.getMessage());
        }
        // An empty result means the read failed; callers must check for it.
        return "";
    }

    /**
     * Gets the configuration file contents,
     *  Create temp folder
     *  Create file in the temp folder with the given contents
     *
     * @param fileName  - name of the file to write
     * @param fileContent - File contents to write
     * @return - the path to the configuration file, or an empty string if writing failed.
     */
    public static String writeLoggerConfigFileToTempFolder(String fileName, String fileContent){
        // All config files share one "scanner" folder under the system temp directory, so equal
        // names overwrite each other.
        String tempFolder = System.getProperty("java.io.tmpdir") +
                File.separator + "scanner" + File.separator;
        File fullPathFolder = new File(tempFolder);
        // Create the folder in the temporary directory
        fullPathFolder.mkdirs();
        // Mark the folder for deletion on exit
        fullPathFolder.deleteOnExit();

        // Create logback configuration file
        String fullPath = tempFolder + fileName;
        // The folder is marked for deletion before the file; deleteOnExit runs in reverse order,
        // so the file goes first and the folder can then be removed if empty.
        File fullPathFile = new File(fullPath);
        fullPathFile.deleteOnExit();

        // FileWriter uses the platform default charset, not the UTF-8 the template was read with.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fullPath))) {
            writer.write(fileContent);
            writer.flush();
            return fullPath;
        }catch (Exception ex){
            System.err.println("LoggerConfiguration - Could not write to the logger configuration file: "+fullPath+" , Error: "+ex.getMessage());
        }
        // An empty path means the write failed.
        return "";
    }

    /**
     * Get the full path for the log file.
     * If the path is empty the default location is used
     * @param logFilePath - folder of the log file.
     * @return the full path of the log file
     */
    public static String getLogFileName(String logFilePath){
        // Throws on null; only the empty string falls back to the default location.
        if (logFilePath.isEmpty()){
            logFilePath = LOGBACK_DEFAULT_LOCATION;
        }

        if (! logFilePath.endsWith(File.separator)){
            logFilePath = logFilePath.concat(File.separator);
        }

        // Locale.ENGLISH keeps day and month names fixed across platforms; "kk" is hour 1-24, so
        // midnight shows as 24. Example: Tue-Mar-05-2024-24.15.09.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-kk.mm.ss", Locale.ENGLISH);
        String stringDate= simpleDateFormat.format(currentDate);

        // Returns a name without an extension, appended directly to the folder.
        return logFilePath + stringDate;
    }
}
