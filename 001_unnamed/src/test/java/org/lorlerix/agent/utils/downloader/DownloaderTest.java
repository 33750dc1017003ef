/*
 * Tests downloading over a local HTTP server, started for each test, that serves one text file and
 * answers 404 for any other path.
 */
package org.lorlerix.agent.utils.downloader;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;

import static org.junit.Assert.*;

public class DownloaderTest {

    /**
     * Mixed CRLF and LF endings with a trailing newline, to show how getUrlContent treats lines.
     */
    private static final byte[] BODY = "line one\r\nline two\n".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/lib-1.0.txt");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(BODY);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsIntoAUniqueFolderAndReadsContent() throws Exception {
        Downloader downloader = new Downloader(new DependencyInfo(), base + "lib-1.0.txt");
        assertEquals(200, downloader.downloadResource().getStatus());
        File saved = new File(downloader.getResourcePath());
        assertEquals("lib-1.0.txt", saved.getName());
        assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));

        // A second download of the same URL, with no DependencyInfo, must land in a different
        // folder.
        Downloader again = new Downloader(null, base + "lib-1.0.txt");
        again.downloadResource();
        assertNotEquals(saved.getParent(), new File(again.getResourcePath()).getParent());

        File copy = new File(tmp.getRoot(), "copy.txt");
        // The content comes back with lines joined by \n and no trailing newline, while the copy
        // keeps the exact bytes.
        assertEquals("line one\nline two", downloader.getUrlContent(copy.getPath()));
        assertArrayEquals(BODY, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void missingFileGivesItsStatusAndNoContent() {
        Downloader downloader = new Downloader(null, base + "missing.txt");
        assertEquals(404, downloader.downloadResource().getStatus());
        // No path is given, and a missing file yields an empty string rather than null.
        assertEquals("", downloader.getUrlContent(null));
    }
}
