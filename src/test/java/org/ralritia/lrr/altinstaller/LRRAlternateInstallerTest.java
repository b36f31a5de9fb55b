/*
 * Tests the installer end to end by launching its main class in a separate JVM, with one folder
 * taken as the only CD drive and a temporary folder as the user's home. Each test calls run, which
 * captures the child's combined output, and most then use tree to snapshot the install folder as a
 * map from relative path to content. The cases are a full install, a repeated run, two failing
 * discs and an empty drive.
 */
package org.ralritia.lrr.altinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the installer's main in a child JVM as the README starts it here, with the stand-ins of stubs/. */
class LRRAlternateInstallerTest {

    /**
     * The folder is not empty, so the agent reports its name, ROCKRAIDERS, as the disc label.
     */
    static final Path DISC = Paths.get("src/test/resources/ROCKRAIDERS").toAbsolutePath();

    /**
     * A fresh folder per test, passed to the child as user.home, so installs from one test never
     * reach another.
     */
    @TempDir
    Path home;

    Path installed() {
        return home.resolve("Desktop").resolve("Lego Rock Raiders (Alt install)");
    }

    /** Runs main with the given folder standing for a CD drive, and returns what it printed. */
    String run(Path drive) throws Exception {
        File log = File.createTempFile("installer", ".log");
        log.deleteOnExit();
        // The child uses this JVM's java binary and class path, and the agent receives the single
        // drive, so File.listRoots in the child returns only that folder.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-javaagent:stubs/target/cd-drives.jar=" + drive, "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), LRRAlternateInstaller.class.getName());
        // Putting the stubs folder first on PATH makes commands the installer runs by name resolve
        // there before any system copy.
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        // Writing output to a file means no unread pipe can fill up and stall the child before
        // waitFor returns.
        Process process = pb.redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "installer did not finish");
        return new String(Files.readAllBytes(log.toPath()));
    }

    /** Every file and folder under root by relative path, files with their text, folders with "/". */
    static Map<String, String> tree(Path root) throws IOException {
        // A TreeMap keeps keys sorted, so a failed assertEquals prints both trees in the same
        // order.
        Map<String, String> tree = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            // skip(1) drops root itself, which Files.walk yields first; the cast lets the stream's
            // iterator feed a for-each loop.
            for (Path p : (Iterable<Path>) paths.skip(1)::iterator) {
                tree.put(root.relativize(p).toString(), Files.isDirectory(p) ? "/" : read(p));
            }
        }
        return tree;
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file));
    }

    @Test
    void installsTheGameFromTheDisc() throws Exception {
        String out = run(DISC);

        // trim removes the trailing line break after the last message.
        assertTrue(out.trim().endsWith("Done."), out);
        Map<String, String> expected = new TreeMap<>();
        expected.put("Data", "/");
        // This text comes from extracting the cabinet, not from a copied disc file.
        expected.put("Data/Lego.cfg", "Lego config from the cabinet\n");
        expected.put("Data/Sounds", "/");
        expected.put("Data/Sounds/drill.wav", read(DISC.resolve("Data/Sounds/drill.wav")));
        expected.put("Data/AVI", "/");
        expected.put("Data/AVI/intro.avi", read(DISC.resolve("Data/AVI/intro.avi")));
        // Files from the disc's EXE folder land at the top of the install.
        expected.put("LegoRR.exe", read(DISC.resolve("EXE/LegoRR.exe")));
        expected.put("LegoRR.icd", read(DISC.resolve("EXE/LegoRR.icd")));
        expected.put("d3drm.dll", read(Paths.get("stubs/bundled/d3drm.dll")));
        expected.put("WadTool.jar", read(Paths.get("stubs/bundled/WadTool.jar")));
        assertEquals(expected, tree(installed()));
    }

    @Test
    void aSecondRunLeavesTheEarlierInstallAlone() throws Exception {
        run(DISC);
        Map<String, String> before = tree(installed());

        String out = run(DISC);

        assertTrue(out.contains("The game has already been extracted!"), out);
        // Equal trees show the second run rewrote or removed nothing.
        assertEquals(before, tree(installed()));
    }

    @Test
    void aFailedInstallLeavesNoFolderBehind(@TempDir Path discs) throws Exception {
        Path drive = Files.createDirectory(discs.resolve("ROCKRAIDERS"));
        Files.copy(DISC.resolve("data1.hdr"), drive.resolve("data1.hdr"));

        String out = run(drive); // no EXE folder on the disc
        assertTrue(out.contains("The disk has no EXE folder!"), out);
        assertFalse(Files.exists(installed()), out);

        Files.createDirectory(drive.resolve("EXE"));
        // With an EXE folder present, the run gets past the earlier check.
        out = run(drive); // no data1.cab beside the header, so the extraction fails
        assertFalse(out.contains("Done."), out);
        assertFalse(Files.exists(installed()), out);
    }

    @Test
    void anEmptyDriveIsSkipped(@TempDir Path drive) throws Exception {
        String out = run(drive);

        String nl = System.lineSeparator();
        // The child's println uses the platform line separator, and the two messages must appear
        // on consecutive lines.
        assertTrue(out.contains("No disk inserted (probably)" + nl + "No installation candidates found."), out);
        assertFalse(Files.exists(home.resolve("Desktop")));
    }
}
