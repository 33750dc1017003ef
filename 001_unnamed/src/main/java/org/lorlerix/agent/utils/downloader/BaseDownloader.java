/*
 * Fetches a dependency's resource from a URL, either as a file saved into a temporary download
 * folder through a Jersey client or as text through HttpURLConnection. Subclasses supply
 * resolveResourceHash to derive a hash from a downloaded file. downloadResource records where the
 * file was saved in resourcePath, so getResourcePath is only set after a call that got a response;
 * getUrlContent leaves it untouched. Both methods catch and log errors around the request instead
 * of passing them to the caller.
 */
package org.lorlerix.agent.utils.downloader;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.spi.service.ServiceConfigurationError;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Abstract downloader for downloading file from URL. Provides the ability to download using REST
 * client and to download file content.
 *
 */

public abstract class BaseDownloader {

    /* --- Static members --- */

    public static final int CONNECT_TIMEOUT = 5000;
    /**
     * Both timeouts are in milliseconds, as Jersey Client and HttpURLConnection take them: 5
     * seconds to connect, 30 seconds to read.
     */
    public static final int READ_TIMEOUT = 30000;
    private final Logger logger = LoggerFactory.getLogger(Downloader.class);

    /* --- Members --- */

    protected DependencyInfo dependencyInfo;

    /**
     * downloadResource skips the request when this is null or empty, and getUrlContent returns ""
     * when it cannot be parsed as a URL.
     */
    private String url;

    /**
     * Null until downloadResource gets a response, then the path the downloaded file was renamed
     * to.
     */
    private String resourcePath;

    /* --- Constructors --- */

    public BaseDownloader(DependencyInfo dependencyInfo, String url) {
        this.dependencyInfo = dependencyInfo;
        this.url = url;
    }

    /* --- Abstract methods --- */

    public abstract <T> T resolveResourceHash(File file);

    /* --- Public methods --- */

    public ClientResponse downloadResource() {
        ClientResponse response = null;
        // The temporary folder is created even when url is empty and no request is made.
        String resourcesTempFolder = new FilesUtils().createTmpFolder(false, TempFolders.UNIQUE_DOWNLOAD_RESOURCES_FOLDER);
        File resourcesFolder = new File(resourcesTempFolder);
        if (StringUtils.isNotEmpty(url)) {
            Client client = null;
            try {
                client = Client.create();
                client.setReadTimeout(READ_TIMEOUT);
                client.setConnectTimeout(CONNECT_TIMEOUT);
                WebResource resource = client.resource(url);
                // The Accept header lists JSON, HTML, XHTML and XML; the body is read later as a
                // File.
                response = resource.accept("application/json,text/html,application/xhtml+xml,application/xml").get(ClientResponse.class);

                // A status outside 200 to 299 is only logged; the response is still returned and
                // its body is still saved to disk below.
                if (response.getStatus() < 200 || response.getStatus() >= 300) {
                    logger.debug("Got {} status code from url {}.", response.getStatus(), url);
                }
            } catch (Exception | ServiceConfigurationError e) {
                logger.warn("Could not reach the file located in: {}. Got an error: {}", url, e.getMessage());
                logger.debug("Detailed error:", e);
            } finally {
                // Destroying the client in finally releases it whether the request succeeded or
                // threw.
                if (client != null) {
                    client.destroy();
                }
            }
        }
        if (response != null) {
            // The body is saved as a File and renamed into the temporary folder under the last
            // path segment of url, e.g. a url ending in "/lib-1.0.jar" yields the folder path plus
            // "/lib-1.0.jar".
            resourcePath = FilesUtils.changeDownloadTemporaryName(response.getEntity(File.class), resourcesFolder + File.separator + FilenameUtils.getName(url)).toString();
        }
        return response;
    }

    /**
     * Returns "" for any status other than 200 or on any exception. Lines are joined with "\n", so
     * line endings become "\n" and there is no trailing newline. A non-null targetFile also gets a
     * copy of the content.
     */
    public String getUrlContent(String targetFile) {
        String urlData = "";
        HttpURLConnection conn = null;
        try {
            URL requestedUrl = new URL(url);
            conn = (HttpURLConnection) requestedUrl.openConnection();
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (InputStream in = conn.getInputStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    urlData = reader.lines().collect(Collectors.joining("\n"));
                }

                if (targetFile != null) {
                    File file = new File(targetFile);
                    // The copy makes a second request to the same URL, with the same timeouts,
                    // instead of writing the text already read above.
                    FileUtils.copyURLToFile(requestedUrl, file, CONNECT_TIMEOUT, READ_TIMEOUT);
                }
            }

        } catch (Exception e) {
            logger.warn("Could not reach the file located in: {}. Got an error: {}", url, e.getMessage());
        } finally {
            if (conn != null) {
                // Disconnecting in finally releases the connection whether or not reading
                // succeeded.
                conn.disconnect();
            }
        }
        return urlData;
    }

    /* --- Getters / Setters --- */

    public DependencyInfo getDependencyInfo() {
        return dependencyInfo;
    }

    public void setDependencyInfo(DependencyInfo dependencyInfo) {
        this.dependencyInfo = dependencyInfo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

}
