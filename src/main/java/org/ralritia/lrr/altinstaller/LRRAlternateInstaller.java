/*
 * Scans the root drives for an optical drive holding a matching disc and builds a playable copy of
 * its game in a folder on the user's desktop. main picks the drive and asks for confirmation when
 * the disc label does not match, then hands the drive's root to install. install extracts files
 * bundled in the jar and copies the cabinet and EXE files from the disc into a working folder. It
 * then runs the bundled extractor through cmd and prunes, moves and copies files into the final
 * layout. The helpers log or print their failures instead of throwing, so install keeps going
 * after a failed step.
 */
package org.ralritia.lrr.altinstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

public class LRRAlternateInstaller {

    /**
     * Platform path separator, placed between path parts by the path-building calls below.
     */
    static String fs = File.separator;

    public static void main(String[] args) {
        for (File f : File.listRoots()) {
            // The type description must equal "CD Drive" exactly, so roots described any other way
            // are skipped.
            if (FileSystemView.getFileSystemView().getSystemTypeDescription(f).equals("CD Drive")) {
                System.out.println("Found CD/DVD Drive: " + f);
                // A blank display name is taken to mean an empty drive.
                if (FileSystemView.getFileSystemView().getSystemDisplayName(f).trim().length() == 0) {
                    System.out.println("No disk inserted (probably)");
                } else {
                    String drivedesc = FileSystemView.getFileSystemView().getSystemDisplayName(f).trim();
                    System.out.println(drivedesc);
                    // Either label spelling counts as a match and installs without asking.
                    if (drivedesc.contains("ROCKRAIDERS") || drivedesc.contains("Rock Raiders")) {
                        System.out.println("Found Lego Rock Raiders disk. Proceding to phase two.");
                        install(f);
                    } else {
                        String message = "Continue with extractraction?  NOTE: THIS MAY FAIL HORRIBLY.";
                        // Only an explicit Yes installs; No or closing the dialog moves on to the
                        // next root.
                        int answer = JOptionPane.showConfirmDialog(null, message, "", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        if (answer == JOptionPane.YES_OPTION) {
                            install(f);
                        }
                    }
                }
            }
        }
        // Reached only when no install completed, since a completed install calls System.exit.
        System.out.println("No installation candidates found.");
    }

    static void install(File cdroot) {
        // exdir is both the marker checked below and the folder the extractor runs in.
        File exdir = new File(System.getProperty("user.home") + "/Desktop/Lego Rock Raiders (Alt install)/");
        File workdir = new File(exdir + fs + "working");

        // mkdirs below creates exdir, and only a failed install removes it again, so any run after a
        // finished install stops here rather than extracting over an earlier result.
        if (exdir.exists()) {
            System.out.println("The game has already been extracted!  If not, move the folder called \"Lego Rock Raiders (Alt install)\" somewhere else.");
            return; //Exit since we think we already ran
        }
        // mkdirs creates exdir and working in one call.
        workdir.mkdirs();

        //Extract files bundled in the jar.
        extractResource("d3drm.dll", workdir + fs + "d3drm.dll");
        // These three files sit in exdir because the command below runs there and calls i5comp.exe
        // by bare name.
        extractResource("i5comp.exe", exdir + fs + "i5comp.exe");
        extractResource("ZD51145.DLL", exdir + fs + "ZD51145.DLL");
        extractResource("WadTool.jar", exdir + fs + "WadTool.jar");

        // The command names working/data1.cab relative to exdir, so the cabinet and its header
        // must land in working first.
        copyFile(cdroot + fs + "data1.cab", workdir + fs + "data1.cab");
        copyFile(cdroot + fs + "data1.hdr", workdir + fs + "data1.hdr");

        // Without an EXE folder on the disc the half-made folder is removed, so a later run can try again.
        File[] exefiles = new File(cdroot + fs + "EXE").listFiles();
        if (exefiles == null) {
            System.out.println("The disk has no EXE folder!");
            deleteFolder(exdir);
            return;
        }
        // Copied into working so that the disc's LegoRR.exe and LegoRR.icd can later replace the
        // extracted copies deleted in the cleanup.
        for (File f : exefiles) {
            copyFile(f.getPath(), workdir + fs + f.getName());
        }

        try {
            //Extract the cab by having Windows CMD run i5comp.exe in the extraction directory.
            Process exec = new ProcessBuilder("cmd", "/c", "\""
                                                     + "cd " + exdir.getPath()
                                                     + " && i5comp.exe x working/data1.cab"
                                                     + "\"")
                    .directory(exdir).redirectErrorStream(true).start(); //Execute in the extraction dir

            // Closing the tool's stdin gives it end-of-input instead of leaving it waiting on the
            // console.
            exec.getOutputStream().close();
            InputStream is = exec.getInputStream();
            byte[] b = new byte[512];
            int n;
            //Echo the tool's output
            while ((n = is.read(b)) != -1) {
                // Masking with 0xFF maps each byte to a char in 0..255, so a byte of -1 prints as
                // char 255 rather than 0xFFFF.
                for (int i = 0; i < n; i++) {
                    System.out.print((char)(b[i] & 0xFF));
                }
            }
            is.close();
            // waitFor runs only after the output is drained, so the tool cannot stall on a full
            // output pipe.
            if (exec.waitFor() != 0) {
                // A nonzero exit becomes an IOException, so the catch below handles it like any
                // other failure.
                throw new IOException("Extraction failed with exit code " + exec.exitValue());
            }

        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(LRRAlternateInstaller.class.getName()).log(Level.SEVERE, null, ex);
            deleteFolder(exdir); //Remove the half-made folder, so a later run can try again
            return;
        }

        //Now, cleanup
        deleteFolder(exdir + fs + "DirectX6");
        deleteFile(exdir + fs + "Autorun.exe");
        deleteFile(exdir + fs + "autorun.inf");
        deleteFile(exdir + fs + "LegoRR.exe");
        deleteFile(exdir + fs + "LegoRR.icd");
        deleteFile(exdir + fs + "Readme.txt");
        deleteFile(exdir + fs + "RRicon5.ico");
        deleteFile(exdir + fs + "i5comp.exe");
        deleteFile(exdir + fs + "ZD51145.DLL");

        //Move the d3drm dll into place
        moveFile(workdir + fs + "d3drm.dll", exdir + fs + "d3drm.dll");

        //Final patch step
        moveFile(workdir + fs + "LegoRR.exe", exdir + fs + "LegoRR.exe");
        moveFile(workdir + fs + "LegoRR.icd", exdir + fs + "LegoRR.icd");
        // working is removed only after its files have been moved out.
        deleteFolder(workdir.getPath());

        deleteFolder(exdir + fs + "Registration");
        deleteFile(exdir + fs + "Data" + fs + "Delme.dat");
        deleteFile(exdir + fs + "Data" + fs + "cd.key");

        //Copy sounds and AVIs.
        copyFolder(cdroot + fs + "Data" + fs + "Sounds", exdir + fs + "Data" + fs + "Sounds");
        copyFolder(cdroot + fs + "Data" + fs + "AVI", exdir + fs + "Data" + fs + "AVI");

        System.out.println("Done.");
        // Ends the JVM, so main never goes on to other drives after a completed install.
        System.exit(0);
    }

    static void copyFile(String in, String out) {//Copy a file
        copyFile(new File(in), new File(out));
    }

    static void copyFile(File in, File out) {
        // Any existing target is deleted first, so the copy starts from a new file.
        if (out.exists()) {
            out.delete();
        }
        ReadableByteChannel rbc = null;
        FileOutputStream fos = null;
        try {
            rbc = Channels.newChannel(new FileInputStream(in));
            fos = new FileOutputStream(out);
            // A single transferFrom call writes from position 0 and copies at most
            // Integer.MAX_VALUE bytes.
            fos.getChannel().transferFrom(rbc, 0, Integer.MAX_VALUE);
            System.out.println("Copied " + in + " to " + out);
        } catch (Exception ex) {
            Logger.getLogger(LRRAlternateInstaller.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (rbc != null) {
                    rbc.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(LRRAlternateInstaller.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    static void copyFolder(String in, String out) {
        copyFolder(new File(in), new File(out));
    }

    /**
     * Recurses through in, mirroring each directory under out and copying each file to the
     * matching path.
     */
    static void copyFolder(File in, File out) {
        if (in.isDirectory()) {
            if (!out.exists()) {
                System.out.println(out.mkdirs() ? ("Made folder " + out) : ("Did not make folder " + out));
            }
            // ^ Init the directory if needed.  V Copy from source
            for (File file : in.listFiles()) {
                copyFolder(new File(in.getPath(), file.getName()), new File(out.getPath(), file.getName()));
            }
        } else {
            // When out is an existing directory, the file is copied into it under its own name;
            // for example, a.wav copied into Sounds becomes Sounds/a.wav.
            if (out.isDirectory()) {
                copyFile(in.getPath(), out + fs + in.getName());
            } else {
                copyFile(in, out);
            }
        }
    }

    static void extractResource(String fileinjar, String dest) {//Copy a resource from the jar to dest
        ReadableByteChannel rbc = null;
        FileOutputStream fos = null;
        try {
            // The leading slash looks the name up from the classpath root rather than from this
            // class's package.
            rbc = Channels.newChannel(LRRAlternateInstaller.class.getResourceAsStream("/" + fileinjar));
            fos = new FileOutputStream(new File(dest));
            fos.getChannel().transferFrom(rbc, 0, Integer.MAX_VALUE);
        } catch (Exception ex) {
            Logger.getLogger(LRRAlternateInstaller.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            System.out.println("Copied \\\\jar\\" + fileinjar + " to " + dest);
            try {
                if (rbc != null) {
                    rbc.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(LRRAlternateInstaller.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    static void deleteFolder(String del) {
        deleteFolder(new File(del));
    }

    /**
     * Deletes depth-first: files directly, subfolders recursively, then del itself, since a folder
     * must be empty to be deleted. When del is a file or is missing, listFiles gives null and only
     * the final delete is tried.
     */
    static void deleteFolder(File del) {
        File[] files = del.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    System.out.println(f.delete() ? "Deleted " + f : "Did not delete " + f);
                } else {//Not a file
                    deleteFolder(f);
                }
            }
        }
        System.out.println(del.delete() ? "Deleted " + del : "Did not delete " + del);
    }

    /**
     * Prints whether the delete succeeded; nothing is thrown.
     */
    static void deleteFile(String name) {
        System.out.println(new File(name).delete() ? "Deleted " + name : "Did not delete " + name);
    }

    static void moveFile(String in, String out) {
        // Moves by rename and only prints the outcome, so a failed move does not stop the caller.
        System.out.println(new File(in).renameTo(new File(out)) ? "Moved " + in + " to " + out : "Did not move " + in + " to " + out);
    }
}
