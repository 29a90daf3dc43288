/*
 * Tests Main's static update steps against a TestWebServer serving version 1.4: the version check,
 * fetching autoupdater.jar, reading update.xml, downloading the listed files, installing them with
 * backup and rollback, progress events and proxy use. One server is shared through static fields,
 * while local is a fresh program folder for each test, and folders are passed with a trailing
 * separator. Main keeps state between calls (the latest version, the names readXML loaded, its
 * listeners), so readXML must come before getFiles and copyFiles, and the test that loads a
 * hostile update.xml is ordered last.
 */
package NORDEREX;

import static org.junit.jupiter.api.Assertions.*;

import NORDEREX.ProgressEvent.DownloadEvent;
import NORDEREX.ProgressEvent.IDownloadListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Unannotated tests run before the one marked Order(Integer.MAX_VALUE), with no fixed order among
 * themselves.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    static final String SEP = File.separator;
    static TestWebServer server;
    static String web;

    @TempDir
    Path local;

    @BeforeAll
    static void startServer(@TempDir Path root) throws IOException {
        server = new TestWebServer(root);
        web = server.url("web");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void checkVersionIsTrueOnlyForAnotherVersionThanTheServedOne() throws Exception {
        assertTrue(Main.checkVersion("1.3", web, null));
        assertFalse(Main.checkVersion("1.4", web, null));
        // checkVersion also keeps the served version, which getLatestVersion returns afterwards.
        assertEquals("1.4", Main.getLatestVersion());
    }

    @Test
    void getAutoUpdaterReplacesTheLocalCopy() throws Exception {
        // A three-byte placeholder proves an existing copy is overwritten rather than kept, since
        // the served jar is 50000 bytes.
        Files.writeString(local.resolve("autoupdater.jar"), "old");
        Main.getAutoUpdater(web, local + SEP);
        assertEquals(50000, Files.size(local.resolve("autoupdater.jar")));
    }

    // Installed files, as UniUpdater calls Main: readXML, getFiles into update_<date>/, then copyFiles.
    private Path installedAndDownloaded() throws Exception {
        Files.writeString(local.resolve("readme.txt"), "old readme");
        Files.createDirectory(local.resolve("conf"));
        Files.writeString(local.resolve("conf").resolve("settings.txt"), "old settings");
        Path update = Files.createDirectory(local.resolve("update_20261217"));
        // readXML loads the list (readme.txt to the root, settings.txt into conf) that getFiles
        // then downloads flat into the update folder.
        Main.readXML(web, null);
        Main.getFiles(web, update + SEP, null);
        return update;
    }

    @Test
    void copyFilesReplacesTheInstalledFilesAndRemovesTheWorkFolders() throws Exception {
        Path update = installedAndDownloaded();
        Main.copyFiles(update + SEP, local + SEP);
        assertInstalledAndCleanedUp("new", update);
    }

    @Test
    void copyFilesMakesADestFolderThatIsNotThereYet() throws Exception {
        Path update = installedAndDownloaded();
        // With conf gone, copyFiles has to create it before placing settings.txt.
        Files.delete(local.resolve("conf").resolve("settings.txt"));
        Files.delete(local.resolve("conf"));
        Main.copyFiles(update + SEP, local + SEP);
        assertInstalledAndCleanedUp("new", update);
    }

    @Test
    void copyFilesPutsTheBackupBackOnAFailure() throws Exception {
        Path update = installedAndDownloaded();
        // With settings.txt missing from the download, copying fails partway, so the old readme
        // must come back from Backup.
        Files.delete(update.resolve("settings.txt"));
        Exception e = assertThrows(Exception.class, () -> Main.copyFiles(update + SEP, local + SEP));
        assertTrue(e.getMessage().contains("Reverting to Backup"));
        assertInstalledAndCleanedUp("old", update);
    }

    /**
     * Both after success and after rollback, the Backup folder and the update folder must be gone.
     */
    private void assertInstalledAndCleanedUp(String which, Path update) throws IOException {
        assertEquals(which + " readme", Files.readString(local.resolve("readme.txt")));
        assertEquals(which + " settings", Files.readString(local.resolve("conf").resolve("settings.txt")));
        assertFalse(Files.exists(local.resolve("Backup")));
        assertFalse(Files.exists(update));
    }

    @Test
    void listenerSeesStartProgressAndEndUntilRemoved() throws Exception {
        List<DownloadEvent> events = new ArrayList<>();
        IDownloadListener listener = events::add;
        Main.addDownloadEventListener(listener);
        Main.getAutoUpdater(web, local + SEP);
        Main.removeDownloadEventListener(listener);

        // The expected sequence is one type 0 event, then type 1 events with strictly rising byte
        // counts ending at 50000, then one type 2 event whose total and received counts are both
        // 50000.
        assertEquals(0, events.get(0).getType());
        assertEquals("autoupdater.jar", events.get(0).getFileName());
        DownloadEvent last = events.get(events.size() - 1);
        assertEquals(2, last.getType());
        assertEquals(50000, last.getTotalSize());
        assertEquals(50000, last.getAlreadyDownloaded());
        int received = 0;
        for (DownloadEvent e : events.subList(1, events.size() - 1)) {
            assertEquals(1, e.getType());
            assertTrue(e.getAlreadyDownloaded() > received);
            received = e.getAlreadyDownloaded();
        }
        assertEquals(50000, received);

        // A second download after removal must add no events, which proves the listener was
        // detached.
        events.clear();
        Main.getAutoUpdater(web, local + SEP);
        assertTrue(events.isEmpty());
    }

    @Test
    void requestsGoThroughTheProxyWithItsCredentials() throws Exception {
        // The JVM-wide proxy properties are saved and put back afterwards, so a proxy set by this
        // call cannot reach later tests.
        String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
        try {
            String[] proxy = {"127.0.0.1", String.valueOf(server.port()), "user", "secret"};
            // The host updates.invalid never resolves, so the request can only succeed through the
            // proxy, which sees the absolute URI and the Basic header for user:secret.
            assertTrue(Main.checkVersion("1.3", "http://updates.invalid/web/", proxy));
            assertEquals("http://updates.invalid/web/update.xml", server.lastUri);
            assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes()), server.lastProxyAuthorization);
        } finally {
            restore("http.proxyHost", host);
            restore("http.proxyPort", port);
        }
    }

    /**
     * A null value is cleared instead, since System.setProperty rejects null.
     */
    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    // Last: Main keeps the names that getFiles read for the rest of the process, as UniUpdater makes one update a run.
    @Test
    @Order(Integer.MAX_VALUE)
    void aNameThatLeavesTheFolderIsRefused() throws Exception {
        // A second served folder whose update.xml names ../x, a file that really exists one level
        // above it on the server.
        Path evil = Files.createDirectory(server.root.resolve("evil"));
        Files.writeString(evil.resolve("update.xml"), "<update><version>2</version><file name=\"../x\" dest=\"\"/></update>");
        Files.writeString(server.root.resolve("x"), "outside");
        Path update = Files.createDirectory(local.resolve("update"));
        Main.readXML(server.url("evil"), null);
        // update/../x would land at local/x, so getFiles must refuse the name before anything is
        // written there.
        IOException e = assertThrows(IOException.class, () -> Main.getFiles(server.url("evil"), update + SEP, null));
        assertEquals("Invalid file name: ../x", e.getMessage());
        assertFalse(Files.exists(local.resolve("x")));
    }
}
