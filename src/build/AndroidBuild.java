import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android steps that Maven lacks, run by the build before compiling (see pom.xml):
 * links src/main/res and the manifest with aapt2 into target/resources.ap_, giving each resource
 * the id that the committed R.java holds, and puts the classes of the AARs in target/aar on the
 * class path by unpacking their classes.jar into target/classes.
 *
 * Usage: java src/build/AndroidBuild.java FRAMEWORK_RES_APK TARGET_DIR
 */
public class AndroidBuild {
    private static final String PACKAGE = "com.melbenix.amazingalarmclock";

    public static void main(String[] args) throws Exception {
        Path framework = Path.of(args[0]);
        Path target = Path.of(args[1]);
        Files.createDirectories(target);

        Path stableIds = target.resolve("stable-ids.txt");
        Files.write(stableIds, stableIds(Path.of("src/main/java/com/melbenix/amazingalarmclock/R.java")));

        Path compiled = target.resolve("compiled-res.zip");
        run("aapt2", "compile", "--dir", "src/main/res", "-o", compiled.toString());
        run("aapt2", "link", "-I", framework.toString(), "--manifest", "src/main/AndroidManifest.xml",
            "--stable-ids", stableIds.toString(), "-o", target.resolve("resources.ap_").toString(),
            compiled.toString());

        Path classes = target.resolve("classes");
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(target.resolve("aar"), "*.aar")) {
            for (Path aar : aars) {
                unpackClassesJar(aar, classes);
            }
        }
    }

    /** One line a field of R.java: "package:type/name = 0x7f......", the type being its class. */
    static List<String> stableIds(Path rJava) throws IOException {
        Pattern typeClass = Pattern.compile("class (\\w+) \\{");
        Pattern field = Pattern.compile("int (\\w+) = (\\d+);");
        List<String> lines = new ArrayList<>();
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher t = typeClass.matcher(line);
            Matcher f = field.matcher(line);
            if (t.find()) {
                type = t.group(1);
            } else if (f.find()) {
                lines.add(String.format("%s:%s/%s = 0x%08x", PACKAGE, type, f.group(1), Long.parseLong(f.group(2))));
            }
        }
        return lines;
    }

    static void run(String... command) throws IOException, InterruptedException {
        int status = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (status != 0) {
            throw new IllegalStateException(String.join(" ", command) + " exited with " + status);
        }
    }

    static void unpackClassesJar(Path aar, Path classes) throws IOException {
        try (ZipInputStream outer = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e = outer.getNextEntry(); e != null; e = outer.getNextEntry()) {
                if (e.getName().equals("classes.jar")) {
                    unzip(outer, classes);
                }
            }
        }
    }

    static void unzip(InputStream jar, Path into) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            if (e.getName().endsWith(".class")) {
                Path out = into.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
