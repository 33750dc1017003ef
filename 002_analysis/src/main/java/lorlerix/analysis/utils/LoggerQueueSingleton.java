/*
 * Single shared logger that appends text lines to a size-capped log file under a temp folder and
 * writes JSON dumps to a data subfolder beside it. The error form that takes a MessageCode always
 * writes, keeps the message in a list and sets an error flag. The other text paths go through
 * infoWithDebug and write only when debug is on. getFilename picks the current log file on every
 * write and starts a new timestamp-named file once the current one passes 2,000,000 bytes.
 */
package lorlerix.analysis.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lorlerix.analysis.rhino.babel.parser.Parser;

public enum LoggerQueueSingleton {

    INSTANCE;
    private static final String DATA = "data";
    /**
     * getFilename checks this byte limit and replaces a file only after it has grown past it, so a
     * file can end up slightly larger.
     */
    private static final int FILE_SIZE_2MB = 2000000;
    /**
     * Set by the MessageCode form of error and never cleared in this class.
     */
    boolean hasErrors;
    /**
     * Guards appends in writeToFile so lines written by different threads do not interleave.
     */
    Object objectLock = new Object();
    /**
     * Shared by every caller of the singleton; DateTimeFormatter is thread-safe.
     */
    DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * Time-of-day prefix for debug lines; hh is the 12-hour clock with no AM/PM marker, so 01:00
     * and 13:00 print alike.
     */
    DateTimeFormatter messagesDateFormat = DateTimeFormatter.ofPattern("hh:mm:ss");
    /**
     * Root folder for logs; setNewTempPath replaces it, and the change affects only later writes.
     */
    Path tempLocation = new TempPathProvider().getTempPath();
    /**
     * Names have the form log_yyyyMMdd_HHmmss.txt and change when getFilename rolls over.
     */
    private String logName;
    private boolean debug;
    /**
     * Every error logged with a MessageCode, in order; copy-on-write lets readers iterate while
     * other threads add.
     */
    private CopyOnWriteArrayList<ViaMessage> messages = new CopyOnWriteArrayList<>();

    LoggerQueueSingleton() {
        logName = getNewLogName();
    }

    public static LoggerQueueSingleton getInstance() {
        return INSTANCE;
    }

    private String getNewLogName() {
        return "log_" + dateFormat.format(LocalDateTime.now()) + ".txt";
    }

    public boolean isDebug() {
        return debug;
    }
    
    public void setDebug(boolean enabled) {
        debug = enabled;
    }

    public void setNewTempPath(Path newTempPath){
        tempLocation = newTempPath;
    }
    
    public Path getFilename() {
        Path path = Paths.get(getLorlerixPath().toString(),logName);
        // File.length gives 0 for a file not yet created, so the first write keeps the current
        // name.
        long len = path.toFile().length();
        if (len > FILE_SIZE_2MB) {
            logName = getNewLogName();
            path = Paths.get(getLorlerixPath().toString(),logName);
        }
        return path;
    }

    public Path getLorlerixPath() {
        return tempLocation;
    }

    public CopyOnWriteArrayList<ViaMessage> getMessages() {
        return messages;
    }

    /**
     * Does nothing unless debug is on; each line is prefixed with the time of day.
     */
    public void infoWithDebug(String message, Class callingClass) {
        if (debug) {
            ViaMessage viaMessage = new ViaMessage("", message, callingClass);
            try {
                String line = messagesDateFormat.format(LocalDateTime.now()) + " " + viaMessage.toString();
                writeToFile(line, getFilename().toAbsolutePath().toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void writeJsonStream(Object message,Class objectClass, String fileName, ExclusionStrategy strategy) throws IOException {
        Path logPath = this.getFilename().toAbsolutePath();
        // The JSON file goes in a data folder next to the current log file and is overwritten, not
        // appended.
        Path fsaPath = Paths.get(logPath.getParent().toString(), DATA,  fileName);
        createFileIfNotExists(fsaPath.toFile());
        // When an exclusion strategy is given, it drops matching fields from the output.
        Gson gson = (strategy != null) ? new GsonBuilder().addSerializationExclusionStrategy(strategy).create() : new Gson();
        try (OutputStream out = new FileOutputStream(fsaPath.toString()); JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"))) {
            writer.setIndent("  ");
            gson.toJson(message, objectClass, writer);
        }
    }

    public void infoInNewFile(Object message, String fileName, Class objectClass) throws IOException {
        writeJsonStream(message, objectClass, fileName, null);
    }

    public void infoInNewFile(Object message, String fileName, Class objectClass, ExclusionStrategy strategy) throws IOException {
        writeJsonStream(message, objectClass, fileName, strategy);
    }

    /**
     * Writes even when debug is off. If the write fails, the failure is printed, but the message
     * is still recorded and the error flag is set.
     */
    public void error(MessageCode messageCode, String metadata, String message, Class callingClass) {
        ViaMessage viaMessage = new ViaMessage("", message, callingClass, messageCode, metadata);
        try {
            writeToFile(viaMessage.toString(), getFilename().toAbsolutePath().toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        messages.add(viaMessage);
        hasErrors = true;
    }

    private void writeToFile(String text, String outPutFile) throws IOException {
        File fout = new File(outPutFile);
        // The file is created outside the lock; the lock covers only the append.
        createFileIfNotExists(fout);
        synchronized (objectLock) {
            // Opened in append mode; each call adds the text and one line separator.
            try (FileOutputStream fos = new FileOutputStream(fout, true);
                 OutputStreamWriter out = new OutputStreamWriter(fos);
                 BufferedWriter bw = new BufferedWriter(out)) {
                bw.write(text);
                bw.newLine();
            }
        }
    }

    private void createFileIfNotExists(File fout) throws IOException {
        if (!fout.exists()) {
            // Missing parent folders are created first so that createNewFile can succeed.
            if (fout.getParentFile() != null && !fout.getParentFile().exists()) {
                fout.getParentFile().mkdirs();
            }
            fout.createNewFile();
        }
    }

    public boolean hasErrors() {
        return hasErrors;
    }

    /**
     * Writes the text with a level prefix, only when debug is on.
     */
    public void debug(String error, Object... args) {
        writeLogs(error, "      debug -> ");
    }

    public void error(String error, Object... args) {
        writeLogs(error, "      error -> ");
    }

    public void warn(String error, Object... args) {
        writeLogs(error, "      warn -> ");
    }

    private void writeLogs(String error, String errorLevel) {
        // Every such line is attributed to Parser, whatever the real caller.
        infoWithDebug(errorLevel + error, Parser.class);
    }

    public void safeLogInfo(String logMessage, Class clazz) {
        infoWithDebug(logMessage, clazz);
    }

    /**
     * Serialization runs on another thread with a one-minute limit. A timeout or any thrown error
     * is logged as a debug line instead of being passed on.
     */
    public void safeLogInfo(Object toGsonify, String logMessage, Class clazz) {
        try {
            runWithTimeout(() -> serializeAndWrite(toGsonify, logMessage, clazz));
        } catch (Throwable t) {
            String msg = logMessage + " : Caught throwable in json serialization: " + t.getMessage();
            infoWithDebug(msg, clazz);
            return;
        }
    }

    private void runWithTimeout(Callable<Void> task) throws InterruptedException, ExecutionException, TimeoutException {
        // A new pool is made for each call. Shutdown in finally lets its thread end once the task
        // finishes, whether or not get returned in time.
        ExecutorService executor = Executors.newCachedThreadPool();
        Future<Void> future = executor.submit(task);
        try {
            future.get(1, TimeUnit.MINUTES);
        } finally {
            executor.shutdown();
        }
    }

    private Void serializeAndWrite(Object toGsonify, String logMessage, Class clazz) {
        String msg = logMessage + new Gson().toJson(toGsonify);
        infoWithDebug(msg, clazz);
        return null;
    }

    /**
     * Works like the timed form but serializes on the caller's thread with no time limit, skipping
     * the fields the strategy excludes.
     */
    public void safeLogInfo(Object toGsonify, String logMessage, Class clazz, ExclusionStrategy strategy ) {
        try {
            Gson gson =  new GsonBuilder().addSerializationExclusionStrategy(strategy).create();
            String msg = logMessage + gson.toJson(toGsonify);
            infoWithDebug(msg, clazz);
        } catch( Throwable t ) {
            String msg = logMessage + " : Caught throwable in json serialization: " + t.getMessage();
            infoWithDebug(msg, clazz);
            return;
        }
    }
}
