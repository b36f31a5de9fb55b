package cddrives;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.none;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Arrays;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;

/**
 * Stand-in for Windows' CD drives and the shell's descriptions of them. Started as
 * -javaagent:cd-drives.jar=DIR[:DIR...], each DIR a folder standing for one CD drive:
 * File.listRoots() returns those folders, FileSystemView describes each as "CD Drive", and its
 * display name (the disc's volume label) is the folder's name, or "" when the folder is empty.
 */
public class CdDrivesAgent {

    public static void premain(String drives, Instrumentation inst) {
        // The advice is inlined into JDK classes, which see only JDK classes, so the drives are
        // handed over as a system property.
        System.setProperty("cd.drives", drives);
        new AgentBuilder.Default()
                .ignore(none())
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .type(named("java.io.File"))
                .transform((builder, type, loader, module, domain) -> builder
                        .visit(Advice.to(ListRoots.class).on(named("listRoots"))))
                .type(named("javax.swing.filechooser.FileSystemView"))
                .transform((builder, type, loader, module, domain) -> builder
                        .visit(Advice.to(TypeDescription.class).on(named("getSystemTypeDescription")))
                        .visit(Advice.to(DisplayName.class).on(named("getSystemDisplayName"))))
                .installOn(inst);
    }

    static class ListRoots {
        @Advice.OnMethodExit
        static void exit(@Advice.Return(readOnly = false) File[] roots) {
            String[] dirs = System.getProperty("cd.drives").split(":");
            roots = new File[dirs.length];
            for (int i = 0; i < dirs.length; i++) {
                roots[i] = new File(dirs[i]).getAbsoluteFile();
            }
        }
    }

    static class TypeDescription {
        @Advice.OnMethodExit
        static void exit(@Advice.Argument(0) File f, @Advice.Return(readOnly = false) String type) {
            if (Arrays.asList(File.listRoots()).contains(f)) {
                type = "CD Drive";
            }
        }
    }

    static class DisplayName {
        @Advice.OnMethodExit
        static void exit(@Advice.Argument(0) File f, @Advice.Return(readOnly = false) String name) {
            if (Arrays.asList(File.listRoots()).contains(f)) {
                String[] files = f.list();
                name = files == null || files.length == 0 ? "" : f.getName();
            }
        }
    }
}
