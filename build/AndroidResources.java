// Build step run by Maven (exec-maven-plugin): unpacks the AARs that maven-dependency-plugin copied to
// target/aars into target/classes, copies their res folders patched for Debian's aapt (API 29), and runs
// aapt over the app's and the libraries' resources: R.java for every package, and target/resources.ap_.
// Usage: java build/AndroidResources.java <target dir> <framework-res.apk>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Shared state for one run: frameworkAttrs must be filled from the framework package before any
 * patch call, and macros must hold every library's macros before patchTree runs, since both are
 * only read there.
 */
public class AndroidResources {
    /**
     * Names of the attributes that the framework package passed to main declares, taken from the
     * first android:attr/ name on each line of aapt's dump; dropUnknown keeps an android:
     * attribute only if its name is in this set.
     */
    static Set<String> frameworkAttrs = new HashSet<>();
    /**
     * Macro name to trimmed body, collected from the unqualified values folder of every library; a
     * later library that defines the same name overwrites the earlier one, so with the sorted AAR
     * list the last in sort order wins.
     */
    static Map<String, String> macros = new HashMap<>();
    /**
     * Finds the first -v<digits> qualifier of a resource folder name, for example "values-v31"
     * gives 31 and "drawable-night-v8" gives 8.
     */
    static final Pattern VERSION = Pattern.compile("-v(\\d+)");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        String apk = args[1];
        Path base = target.getParent();
        Path classes = target.resolve("classes"), gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        for (String line : run(List.of("aapt", "dump", "resources", apk)).split("\n")) {
            Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(line);
            if (m.find()) frameworkAttrs.add(m.group(1));
        }
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        List<Path> aars;
        // Sorting fixes the order of packages, of the -S folders and of macro overwrites, so
        // repeated runs pass the same command.
        try (Stream<Path> s = Files.list(target.resolve("aars"))) { aars = s.sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = target.resolve("aar/" + name);
            // An AAR is unpacked and its classes copied only when its folder is absent; an
            // existing folder is used as it stands.
            if (!Files.exists(dir)) {
                unzip(Files.newInputStream(aar), dir, null);
                Path jar = dir.resolve("classes.jar");
                // Entries starting with META-INF/MANIFEST are skipped so the jars' manifests are
                // not written into the classes folder; later jars overwrite files of the same
                // name.
                if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes, "META-INF/MANIFEST");
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                    for (Path l : s.collect(Collectors.toList())) unzip(Files.newInputStream(l), classes, "META-INF/MANIFEST");
                }
            }
            // Every AAR needs an AndroidManifest.xml, otherwise reading it throws and the build
            // stops.
            String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            // A library adds its package and its res folder together or not at all, so only
            // libraries with both a package attribute and a res folder take part in R generation.
            if (m.find() && Files.isDirectory(dir.resolve("res"))) {
                packages.add(m.group(1));
                resDirs.add(dir.resolve("res"));
            }
        }
        // All macros are gathered first because a resource in one library may refer to a macro
        // defined in another.
        for (Path res : resDirs) collectMacros(res);
        // The app's own res folder is the first -S, so on a name clash its resources take
        // precedence over the libraries' ones that follow.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--no-crunch", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            // The patched copy is named after the unpacked AAR folder and is written only once; an
            // existing copy is passed to aapt unchanged.
            Path out = target.resolve("aar-res/" + res.getParent().getFileName());
            if (!Files.exists(out)) patchTree(res, out);
            cmd.add("-S");
            cmd.add(out.toString());
        }
        // --extra-packages makes aapt write an R.java for each library package as well; the
        // LinkedHashSet drops repeated package names while keeping their first order.
        cmd.addAll(List.of("-I", apk, "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", new LinkedHashSet<>(packages))));
        run(cmd);
        // Runs after aapt has written the R.java files, which it then edits in place.
        addMissingFields(gen);
    }

    /**
     * Standard error is merged into the output, which is read in full before waiting, so the
     * process cannot block on a full pipe; a nonzero exit prints that output and fails with the
     * first two words of the command, such as "failed: aapt package".
     */
    static String run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
        }
        return out;
    }

    /**
     * Writes each file entry under dir by its entry name, creating parent folders per file instead
     * of relying on directory entries; existing files are replaced, and closing the ZipInputStream
     * also closes the given stream.
     */
    static void unzip(InputStream in, Path dir, String skipPrefix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || (skipPrefix != null && e.getName().startsWith(skipPrefix))) continue;
                Path out = dir.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Reads only the unqualified values folder; a macro is recognised only when its body has no
     * nested tags.
     */
    static void collectMacros(Path res) throws IOException {
        Path values = res.resolve("values");
        if (!Files.isDirectory(values)) return;
        try (Stream<Path> s = Files.list(values)) {
            for (Path f : s.collect(Collectors.toList())) {
                Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    /**
     * Folders with a version qualifier above 29 are left out entirely; the kind is the text before
     * the first dash, for example "layout-land" gives "layout", and decides how patch treats the
     * folder's XML, while other files are copied byte for byte.
     */
    static void patchTree(Path res, Path out) throws IOException {
        try (Stream<Path> s = Files.list(res)) {
            for (Path folder : s.collect(Collectors.toList())) {
                Matcher v = VERSION.matcher(folder.getFileName().toString());
                if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                String kind = folder.getFileName().toString().split("-")[0];
                try (Stream<Path> files = Files.list(folder)) {
                    for (Path f : files.collect(Collectors.toList())) {
                        Path dest = out.resolve(folder.getFileName()).resolve(f.getFileName());
                        Files.createDirectories(dest.getParent());
                        if (f.toString().endsWith(".xml")) Files.writeString(dest, patch(Files.readString(f), kind));
                        else Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    static String patch(String xml, String kind) {
        xml = xml.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
        Matcher mm = Pattern.compile("@macro/([\\w.]+)").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (mm.find()) mm.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(mm.group(1), "@null")));
        mm.appendTail(sb);
        xml = sb.toString();
        // framework attributes that API 29 does not know
        xml = dropUnknown(xml, "<item name=\"android:(\\w+)\"[^>]*>[^<]*</item>");
        xml = dropUnknown(xml, "<attr [^>]*name=\"android:(\\w+)\"[^>]*/>");
        // The leading whitespace is part of the match, so removing an attribute leaves no double
        // space behind.
        xml = dropUnknown(xml, "\\sandroid:(\\w+)=\"[^\"]*\"");
        if (kind.equals("values")) {
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // A percentage dimen such as 50% is turned into a fraction-format item of type dimen
            // with the same value.
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([\\d.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            // A format on a reference to an android: attribute is removed, whether it stands
            // before or after the name.
            xml = xml.replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1").replaceAll("(<attr name=\"android:\\w+\") format=\"[^\"]*\"", "$1");
            xml = dedupeStyleables(xml);
        } else {
            // Outside values folders every "@id/ reference is changed to "@+id/, so the id is
            // created even when nothing else declares it.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    /**
     * group(1) of regex must be the attribute name; a match with a known name is put back
     * verbatim, any other match is deleted.
     */
    static String dropUnknown(String xml, String regex) {
        Matcher m = Pattern.compile(regex).matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Within each declare-styleable only the first attr of a given name is kept; the seen set is
     * reset per block, so the same attr in two different styleables stays in both.
     */
    static String dedupeStyleables(String xml) {
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Set<String> seen = new HashSet<>();
            Matcher a = Pattern.compile("(?s)<attr name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(m.group());
            StringBuilder body = new StringBuilder();
            while (a.find()) a.appendReplacement(body, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
            a.appendTail(body);
            m.appendReplacement(sb, Matcher.quoteReplacement(body.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // Fields that the libraries' code reads and this aapt does not write (attributes newer than API 29).
    static void addMissingFields(Path gen) throws IOException {
        List<Path> rs;
        // Path.endsWith compares whole name elements, so only files named exactly R.java are
        // picked up.
        try (Stream<Path> s = Files.walk(gen)) { rs = s.filter(p -> p.endsWith("R.java")).collect(Collectors.toList()); }
        for (Path r : rs) {
            String src = Files.readString(r);
            // The alias is added only when the plain field exists and the alias does not, so
            // running this twice adds nothing.
            if (src.contains("ColorStateListItem_lStar") && !src.contains("ColorStateListItem_android_lStar")) {
                Matcher m = Pattern.compile("public static final int ColorStateListItem_lStar\\s*=\\s*(\\d+);").matcher(src);
                if (m.find()) {
                    // For example "ColorStateListItem_lStar = 3;" is followed by
                    // "ColorStateListItem_android_lStar = 3;", giving the alias the same styleable
                    // index.
                    src = src.replace(m.group(), m.group() + "\n        public static final int ColorStateListItem_android_lStar = " + m.group(1) + ";");
                    Files.writeString(r, src);
                }
            }
        }
    }
}
