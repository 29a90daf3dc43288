/*
 * Covers the splash's outcomes: a matching version closes it quietly, an older one asks, and an
 * unreachable folder shows an error, with each test waiting for the splash to hide. The Yes path
 * ends the process, so it runs this class's main in a child JVM on the test classpath and reads
 * the file StartedUpdater leaves in the program folder. One server is started for all tests, while
 * local is a fresh folder for each test, passed with a trailing separator.
 */
package NORDEREX.Forms;

import static NORDEREX.Forms.Windows.*;
import static org.junit.jupiter.api.Assertions.*;

import NORDEREX.TestWebServer;

import java.awt.Dialog;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The splash as Tester starts it, against a web folder that serves version 1.4.
class UniSplashTest {

    static TestWebServer server;

    @TempDir
    Path local;

    @BeforeAll
    static void startServer(@TempDir Path root) throws Exception {
        server = new TestWebServer(root);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    // Run by the Yes test below in a process of its own, as the splash ends it: the splash of a program
    // with a proxy (arguments: web folder, program folder, proxy), answered Yes.
    public static void main(String[] args) throws Exception {
        // The proxy string is split with empty fields kept, as SettingsTester does, and the part
        // of the title before ~ is the name the updater later receives.
        new UniSplash(null, "UniJack~Version 1.3", args[0], args[1], args[2].split("~", -1), "1.3").setVisible(true);
        press(showingOptionPane("Unibase Updater"), "Yes");
    }

    private UniSplash start(String webPath, String versionID) {
        // A null proxy makes the splash connect directly to the test server.
        UniSplash si = new UniSplash(null, "UniJack~Version " + versionID, webPath, local + File.separator, null, versionID);
        si.setVisible(true);
        return si;
    }

    @Test
    void theServedVersionClosesTheSplashWithoutAsking() throws Exception {
        // 1.4 matches the served update.xml, so no question appears.
        UniSplash si = start(server.url("web"), "1.4");
        waitFor("the splash to close", () -> !si.isVisible());
    }

    @Test
    void anOlderVersionAsksAndNoClosesTheSplashWithNothingFetched() throws Exception {
        UniSplash si = start(server.url("web"), "1.3");
        Dialog question = showingOptionPane("Unibase Updater");
        assertEquals("Update found, do you want to update now?", message(question));
        press(question, "No");
        waitFor("the splash to close", () -> !si.isVisible());
        // Answering No must leave the program folder without a fetched updater.
        assertFalse(Files.exists(local.resolve("autoupdater.jar")));
    }

    @Test
    void anUnreachableFolderShowsTheErrorThenClosesTheSplash() throws Exception {
        int closedPort;
        // Binding port 0 picks a free loopback port, and closing the socket leaves nothing
        // listening there, so the splash reaches its error path.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        UniSplash si = start("http://127.0.0.1:" + closedPort + "/web/", "1.3");
        Dialog error = showingOptionPane("error");
        press(error, "OK");
        waitFor("the splash to close", () -> !si.isVisible());
    }

    @Test
    void yesStartsTheFetchedUpdaterInTheProgramsFolderWithItsArgumentsAndExits(@TempDir Path elsewhere) throws Exception {
        // A real runnable jar replaces the served 50000-byte placeholder, so the fetched updater
        // can actually start.
        Files.write(server.root.resolve("web").resolve("autoupdater.jar"), StartedUpdater.jar());
        // The test server doubles as the proxy, and the space in the password shows the value
        // reaches the updater as a single argument.
        String proxy = "127.0.0.1~" + server.port() + "~bob~pass word";
        // The child's working directory is elsewhere, so started.txt appearing in local proves the
        // updater ran in the program's folder and not the splash's.
        Process splash = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), UniSplashTest.class.getName(),
                server.url("web"), local + File.separator, proxy).directory(elsewhere.toFile()).inheritIO().start();
        try {
            // The child must end on its own within 20 seconds with status 0.
            assertTrue(splash.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, splash.exitValue());
            // The updater may still be running after the splash has exited, so its file is polled
            // for.
            waitFor("the updater to start", () -> Files.exists(local.resolve("started.txt")));
            assertEquals(List.of(server.url("web"), "UniJack", proxy), Files.readAllLines(local.resolve("started.txt")));
        } finally {
            // Without this, a failed assertion would leave the child running.
            splash.destroy();
        }
    }
}
