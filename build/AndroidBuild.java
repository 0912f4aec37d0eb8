// Build step run by Maven (exec-maven-plugin) before compiling: stands in for the Android
// Gradle plugin's resource work. It unpacks the AARs that dependency:copy-dependencies left in
// target/aars (main) and target/test-aars (tests), puts their classes on the class path
// (target/classes, target/test-classes), patches their res for Debian's aapt 1, links all
// resources with aapt into target/resources.ap_ and the app's R.java, writes each library's R
// class from its R.txt with the app's final ids, and writes Robolectric's test_config.properties.
//
// Usage: java build/AndroidBuild.java <basedir> <framework-res.apk>

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    static Path target;

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        String framework = args[1];
        target = base.resolve("target");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        delete(classes);
        delete(testClasses);
        delete(target.resolve("aar"));
        delete(target.resolve("generated-sources/r"));
        delete(target.resolve("generated-sources/rlib"));
        Files.createDirectories(target.resolve("tmp"));
        Files.createDirectories(target.resolve("rtxt"));

        List<Path> resDirs = new ArrayList<>();
        List<Path> libDirs = new ArrayList<>();
        for (Path aar : list(target.resolve("aars"))) {
            Path dir = target.resolve("aar").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            unzip(aar, dir);
            unpackJars(dir, classes);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && list(res).size() > 0) {
                patchRes(res);
                resDirs.add(res);
            }
            libDirs.add(dir);
        }
        for (Path aar : list(target.resolve("test-aars"))) {
            Path dir = target.resolve("aar-test").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            delete(dir);
            unzip(aar, dir);
            unpackJars(dir, testClasses);
        }

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", framework, "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        cmd.addAll(List.of("-J", rDir.toString(), "--output-text-symbols", target.resolve("rtxt").toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        writeLibraryRs(libDirs, target.resolve("rtxt/R.txt"), target.resolve("generated-sources/rlib"));

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=com.zalmefen\n");
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void unpackJars(Path aarDir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        jars.addAll(list(aarDir.resolve("libs")));
        for (Path jar : jars) {
            if (!jar.toString().endsWith(".jar")) continue;
            unzip(jar, classes);
        }
        delete(classes.resolve("META-INF/MANIFEST.MF"));
    }

    // The AARs' res were written for aapt2; these three edits let aapt 1 read them.
    static void patchRes(Path res) throws IOException {
        Pattern androidAttrFormat = Pattern.compile("<attr format=\"[^\"]*\" (name=\"android:)|(<attr name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(f, StandardCharsets.UTF_8);
                String out;
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    out = text.replaceAll("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>");
                    out = androidAttrFormat.matcher(out).replaceAll(r -> r.group(1) != null ? "<attr " + r.group(1) : r.group(2));
                } else {
                    out = text.replace("\"@id/", "\"@+id/");
                }
                if (!out.equals(text)) Files.writeString(f, out, StandardCharsets.UTF_8);
            }
        }
    }

    // Each library reads its own R class: write it from the library's R.txt with the app's values.
    static void writeLibraryRs(List<Path> libDirs, Path appRtxt, Path outDir) throws IOException {
        Map<String, String[]> app = new HashMap<>();
        for (String line : Files.readAllLines(appRtxt)) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) app.put(f[1] + " " + f[2], f);
        }
        Map<String, TreeMap<String, TreeSet<String>>> byPackage = new TreeMap<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path dir : libDirs) {
            Path rtxt = dir.resolve("R.txt"), manifest = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || !Files.exists(manifest)) continue;
            Matcher m = pkg.matcher(Files.readString(manifest));
            if (!m.find()) continue;
            TreeMap<String, TreeSet<String>> types = byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                String[] v = app.get(f[1] + " " + f[2]);
                if (v == null) continue;
                String decl = v[0].equals("int[]")
                        ? "public static int[] " + v[2] + " = " + v[3] + ";"
                        : "public static int " + v[2] + " = " + v[3] + ";";
                types.computeIfAbsent(f[1], k -> new TreeSet<>()).add(decl);
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeSet<String>>> e : byPackage.entrySet()) {
            if (e.getKey().equals("com.zalmefen")) continue;
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String d : t.getValue()) sb.append("    ").append(d).append('\n');
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path out = outDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
    }
}
