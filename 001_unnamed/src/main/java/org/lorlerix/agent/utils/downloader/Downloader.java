package org.lorlerix.agent.utils.downloader;

import java.io.File;

import lombok.SneakyThrows;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Downloads a dependency's file from its URL; the resource hash is the file's SHA-1.
 */
public class Downloader extends BaseDownloader {

    public Downloader(DependencyInfo dependencyInfo, String url) {
        super(dependencyInfo, url);
    }

    @Override
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public <T> T resolveResourceHash(File file) {
        // Reads the whole file into memory before hashing. @SneakyThrows lets I/O errors escape
        // unchecked. The unchecked cast means callers must expect a String.
        return (T) DigestUtils.sha1Hex(FileUtils.readFileToByteArray(file));
    }
}
