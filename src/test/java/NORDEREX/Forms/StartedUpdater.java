/*
 * Builds in memory a runnable jar whose only class is this one, so a test can serve it as the
 * updater and then check what it was started with.
 */
package NORDEREX.Forms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

// The autoupdater.jar that the splash tests serve: it writes the arguments it was started with
// to started.txt in the folder it was started in.
public class StartedUpdater {

    public static void main(String[] args) throws IOException {
        // Writing under a temporary name and then moving it gives started.txt its watched name
        // only after the write has finished, so a test polling for it never reads a half-written
        // list.
        Files.move(Files.write(Path.of("started.tmp"), List.of(args)), Path.of("started.txt"));
    }

    static byte[] jar() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The Main-Class entry lets the jar run on its own with this main.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, StartedUpdater.class.getName());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest);
                InputStream in = StartedUpdater.class.getResourceAsStream("StartedUpdater.class")) {
            // The entry path mirrors the package, NORDEREX/Forms/StartedUpdater.class, so a class
            // loader finds it under its binary name, and its bytes are the compiled class read
            // from the classpath.
            jar.putNextEntry(new JarEntry(StartedUpdater.class.getName().replace('.', '/') + ".class"));
            in.transferTo(jar);
        }
        return bytes.toByteArray();
    }
}
