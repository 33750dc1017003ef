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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import unnamed.ThreadTargetMap;
import unnamed.EuaErrorCode;
import unnamed.TempDirectories;
import unnamed.ErrorInfo;

@SuppressWarnings({"unchecked"})
public enum LoggerQueueSingleton {
    INSTANCE;

    boolean hashErrors;
    Object objectLock = new Object();
    // SimpleDateFormat is not thread-safe; these instances are shared by every caller and are used
    // outside objectLock.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    SimpleDateFormat messagesDateFormat = new SimpleDateFormat("hh:mm:ss");
    Path tempLocation;
    private String logName;
    private boolean debug;
    private CopyOnWriteArrayList<ErrorInfo> messages;
    private static final String DATA = "data";
    // The threshold is 2,000,000 bytes, so a log rolls over at about 2 MB, not 20 MB.
    private static final int FILE_SIZE_20MB = 2000000;

    LoggerQueueSingleton() {
        new TempDirectories();
        tempLocation = TempDirectories.createTempDirectory();
        messages = new CopyOnWriteArrayList<>();
        logName = getNewLogName();
    }

    public static LoggerQueueSingleton getInstance() {

        return INSTANCE;
    }

    private String getNewLogName() {
        return "log_" + dateFormat.format(new Date()) + ".txt";
    }

    public final boolean isDebug() {
        return debug;
    }

    public final void setDebug(boolean debug) {
        this.debug = debug;
    }

    public final void setNewTempPath(Path tempLocation) {
        this.tempLocation = tempLocation;
    }

    // Rolls to a new log name once the current file exceeds the threshold. Names have second
    // resolution, so a roll within the same second reuses the same full file. A missing file
    // reports length 0 and is kept.
    public final Path getFilename() {
        Path logPath = Paths.get(getLorlerixPath().toString(), logName);
        File file = logPath.toFile();
        long fileSize = file.length();
        if (fileSize > FILE_SIZE_20MB) {
            logName = getNewLogName();
            logPath = Paths.get(getLorlerixPath().toString(), logName);
        }

        return logPath;
    }

    public final Path getLorlerixPath() {

        return tempLocation;
    }


    public final CopyOnWriteArrayList<ErrorInfo> getMessages() {
        return messages;
    }

    // Writes nothing unless debug is on. A write failure is printed and swallowed, so logging
    // never throws to the caller.
    public final void infoWithDebug(String message, Class classType) {
        if (!debug) {
            return;
        }
        ErrorInfo errorInfo = new ErrorInfo("", message, classType);

        try {
            String timeAndErrorInfo = messagesDateFormat.format(new Date()) + " " + errorInfo.toString();
            writeToFile(timeAndErrorInfo, getFilename().toAbsolutePath().toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SneakyThrows
    private void writeJsonStream(Object response, Class classType, String fileName, ExclusionStrategy exclusionStrategy) {
        // JSON dumps go to a "data" folder beside the current log file, so they follow
        // setNewTempPath and log rollover.
        Path sourceFiles = Paths.get(getFilename().toAbsolutePath().getParent().toString(), DATA, fileName);
        File file = sourceFiles.toFile();
        createFileIfNotExists(file);
        String filepath = sourceFiles.toString();
        Gson gson;
        if (exclusionStrategy == null) {
            gson = new Gson();
        } else {
            gson = new GsonBuilder().addSerializationExclusionStrategy(exclusionStrategy).create();
        }


        // Opens without append, so each call replaces any earlier file with the same name.
        try (OutputStream outputStream = new FileOutputStream(filepath);
             JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));) {
            writer.setIndent("  ");
            gson.toJson(response, classType, writer);
        }
    }

    public final void infoInNewFile(Object response, String fileName, Class classType) {
        writeJsonStream(response, classType, fileName, null);
    }

    public final void infoInNewFile(Object response, String fileName, Class classType, ExclusionStrategy exclusionStrategy) {
        writeJsonStream(response, classType, fileName, exclusionStrategy);
    }


    // The file write is tried first, but the message is recorded and the error flag set even when
    // that write fails.
    public final void error(EuaErrorCode address, String targetName, String error, Class classType) {
        ErrorInfo errorInfo = new ErrorInfo("", error, classType, address, targetName);
        try {
            writeToFile(errorInfo.toString(), getFilename().toAbsolutePath().toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        messages.add(errorInfo);
        hashErrors = true;
    }

    private void writeToFile(String errorInfo, String filepath) throws IOException {
        File file = new File(filepath);
        createFileIfNotExists(file);
        // Appends are serialized on one lock so concurrent lines do not interleave. File creation
        // happens before the lock is taken.
        synchronized (objectLock) {
            try (OutputStream outputStream = new FileOutputStream(file, true);
                 OutputStreamWriter writer = new OutputStreamWriter(outputStream);
                 BufferedWriter buff = new BufferedWriter(writer)) {
                buff.write(errorInfo);
                buff.newLine();
            }
        }
    }

    // The results of mkdirs and createNewFile are ignored; a failure shows up only when the stream
    // is opened.
    private void createFileIfNotExists(File file) throws IOException {
        if (!file.exists()) {
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        }
    }


    public final boolean hasErrors() {
        return hashErrors;
    }

    // The varargs objects are ignored; only the message is logged, and only in debug mode.
    public final void debug(String message, Object... objects) {
        writeLogs(message, "      debug -> ");
    }

    public final void error(String message, Object... objects) {
        writeLogs(message, "      error -> ");
    }

    public final void warn(String message, Object... objects) {
        writeLogs(message, "      warn -> ");
    }

    private void writeLogs(String message, String type) {
        infoWithDebug(type + message, ThreadTargetMap.class);
    }

    public final void safeLogInfo(String s, Class classType) {
        infoWithDebug(s, classType);
    }

    // Serialization runs on another thread with a one-minute limit, so a slow or cyclic object
    // cannot block the caller indefinitely. Any failure, including a timeout, is logged as a debug
    // line.
    public final void safeLogInfo(Object o, String s, Class classType) {
        try {
            runWithTimeout(() -> {
                serializeAndWrite(o,s,classType);
                return null;
            });

        } catch (Throwable throwable) {
            infoWithDebug(s + " : Caught throwable in json serialization: " + throwable.getMessage(), classType);
        }
    }

    // Waits at most one minute for the task to finish
    private void runWithTimeout(Callable<Void> targetFunction) throws InterruptedException, ExecutionException, TimeoutException {
        // A new pool is created on each call. On timeout or failure, shutdown is skipped and the
        // task keeps running.
        ExecutorService executor = Executors.newCachedThreadPool();
        Future<Void> future = executor.submit(targetFunction);
        future.get(1L, TimeUnit.MINUTES);
        executor.shutdown();
    }

    private Void serializeAndWrite(Object o, String s, Class classType) {
        String response = s + new Gson().toJson(o);
        infoWithDebug(response, classType);
        return null;
    }

    // Unlike the overload above, this one serializes on the calling thread with no time limit.
    public final void safeLogInfo(Object o, String s, Class classType, ExclusionStrategy exclusionStrategy) {
        try {
            Gson gson = new GsonBuilder().addSerializationExclusionStrategy(exclusionStrategy).create();
            String response = s + gson.toJson(o);
            infoWithDebug(response, classType);
        } catch (Throwable throwable) {
            infoWithDebug(s + " : Caught throwable in json serialization: " + throwable.getMessage(), classType);
        }
    }
}
