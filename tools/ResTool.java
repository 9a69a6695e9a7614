// Build step run by the pom (exec-maven-plugin, generate-sources): unpacks the AARs Maven resolved, puts their
// classes on the class path, makes the merged manifest, runs Debian's aapt over the app's and the AARs' resources
// and writes the R classes and Robolectric's test_config.properties. Usage: java tools/ResTool.java <basedir>
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * All methods read the static paths that main sets first. Unpacked AARs, rewritten resources and
 * the framework extension are each cached under target/aar behind a marker or output file, so
 * repeated builds skip that work. The R classes, the test config and the assets folder are rebuilt
 * on every run.
 */
public class ResTool {
    /**
     * base is the project folder given as the first argument, target is its target folder, and
     * work is target/aar, which holds every unpacked AAR, the merged manifest and assets, the
     * symbols and the aapt log.
     */
    static Path base, target, work;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath().normalize();
        target = base.resolve("target");
        work = target.resolve("aar");
        Files.createDirectories(work);
        // Each list is read from a class path file written earlier in the build; a missing file
        // gives an empty list.
        List<Path> mainAars = aarList("aars-main.txt"), testAars = aarList("aars-test.txt");
        // An AAR on both lists counts only as a main one, so its classes go to target/classes and
        // its resources are compiled once.
        testAars.removeAll(mainAars);
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        StringBuilder appChildren = new StringBuilder(), permissions = new StringBuilder();
        // The assets folder is emptied and refilled on each run. The app's own assets are copied
        // first, and copyTree never overwrites, so an app file beats a library asset of the same
        // name, and among libraries the first in list order wins.
        Path assets = work.resolve("assets");
        deleteTree(assets);
        Files.createDirectories(assets);
        copyTree(base.resolve("src/main/assets"), assets);
        for (Path aar : mainAars) {
            Path dir = unpack(aar, target.resolve("classes"));
            String pkg = manifestPackage(dir);
            // Each entry is "package=path to that library's R.txt"; it is split at the first '='
            // later, when the library's R class is written.
            packages.add(pkg + "=" + dir.resolve("R.txt"));
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(rewriteRes(dir).toString());
            copyTree(dir.resolve("assets"), assets);
            mergeManifest(dir, pkg, appChildren, permissions);
        }
        // Test-only AARs give classes only; their resources, assets and manifests are not merged.
        for (Path aar : testAars) unpack(aar, target.resolve("test-classes"));
        String appPkg = "contemporary.english.bible";
        String manifest = new String(Files.readAllBytes(base.resolve("src/main/AndroidManifest.xml")), "UTF-8");
        // The tools namespace is declared so that tools: attributes carried over from library
        // manifests are bound to a namespace.
        if (!manifest.contains("xmlns:tools")) manifest = manifest.replaceFirst("<manifest ", "<manifest xmlns:tools=\"http://schemas.android.com/tools\" ");
        // Library permissions go just before the first <application tag, and merged library
        // components go just before </application>. quoteReplacement keeps '$' or '\' in
        // permission text from being read as group references.
        manifest = manifest.replaceFirst("(<application)", Matcher.quoteReplacement(permissions.toString()) + "$1")
                .replace("</application>", mergeComponents(appChildren.toString()) + "</application>").replace("${applicationId}", appPkg);
        Path merged = work.resolve("AndroidManifest.xml");
        Files.write(merged, manifest.getBytes("UTF-8"));
        // The extension package must exist before packaging, since it is passed to aapt with -I
        // next to framework-res.apk.
        Path fwext = frameworkExtension();
        Path gen = target.resolve("generated-sources/r"), symbols = work.resolve("symbols");
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", merged.toString(), "-I", fwext.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk"));
        // The app's res is the first -S folder. With several -S folders aapt takes the leftmost
        // match, so app resources take priority over library ones, and --auto-add-overlay lets the
        // later folders add new names.
        if (Files.isDirectory(base.resolve("src/main/res"))) cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) cmd.addAll(List.of("-S", r));
        cmd.addAll(List.of("-A", assets.toString(), "-J", work.resolve("rjava").toString(), "--output-text-symbols", symbols.toString(),
                "-F", work.resolve("resources.ap_").toString()));
        Files.createDirectories(work.resolve("rjava"));
        // aapt writes one R.txt for the whole merged table into the symbols folder, and the R
        // classes below are generated from it.
        run(cmd);
        List<String> all = Files.readAllLines(symbols.resolve("R.txt"));
        // The app package and the package "app" both receive every symbol.
        writeR(gen, appPkg, all);
        writeR(gen, "app", all);
        Map<String, String> values = new HashMap<>();
        // Each R.txt line is indexed by "type name". For example, "int string title 0x7f0b0001" is
        // stored under "string title", so library symbols can later be looked up with their merged
        // ids.
        for (String l : all) { String[] p = l.split(" ", 4); values.put(p[1] + " " + p[2], l); }
        Set<String> done = new HashSet<>(List.of(appPkg, "app"));
        for (String entry : packages) {
            String pkg = entry.substring(0, entry.indexOf('=')); Path rtxt = Paths.get(entry.substring(entry.indexOf('=') + 1));
            // done.add is false for a package already written, so two libraries sharing a package,
            // or one using the app's package, cannot replace an R class. A library without R.txt
            // is skipped.
            if (!done.add(pkg) || !Files.exists(rtxt)) continue;
            List<String> own = new ArrayList<>();
            for (String l : Files.readAllLines(rtxt)) {
                String[] p = l.split(" ", 4);
                // Only names the library itself lists are kept, and each takes its line from the
                // merged table, so the ids agree with resources.ap_.
                if (p.length == 4 && values.containsKey(p[1] + " " + p[2])) own.add(values.get(p[1] + " " + p[2]));
            }
            writeR(gen, pkg, own);
        }
        // Robolectric reads this file from the test class path to find the merged manifest, the
        // assets, the compiled resources and the R package.
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.write(cfg, ("android_merged_manifest=" + merged + "\nandroid_merged_assets=" + assets + "\nandroid_resource_apk="
                + work.resolve("resources.ap_") + "\nandroid_custom_package=" + appPkg + "\n").getBytes("UTF-8"));
    }

    static List<Path> aarList(String name) throws IOException {
        Path f = target.resolve(name);
        if (!Files.exists(f)) return new ArrayList<>();
        String s = new String(Files.readAllBytes(f)).trim();
        List<Path> out = new ArrayList<>();
        // The file holds one class path line joined by the platform separator, and only .aar
        // entries are kept. On Linux, "a.jar:b.aar" gives [b.aar].
        for (String p : s.split(File.pathSeparator)) if (p.endsWith(".aar")) out.add(Paths.get(p));
        return out;
    }

    // Unpacks an AAR once, and extracts its classes.jar and libs/*.jar into classesDir.
    static Path unpack(Path aar, Path classesDir) throws IOException {
        String n = aar.getFileName().toString();
        // The folder is the file name without ".aar", so foo-1.0.aar unpacks to work/foo-1.0.
        Path dir = work.resolve(n.substring(0, n.length() - 4));
        Path stamp = dir.resolve(".unpacked");
        // The stamp is created only after every jar is extracted, so an interrupted unpack is
        // redone from a freshly deleted folder.
        if (!Files.exists(stamp)) {
            deleteTree(dir);
            unzip(aar, dir);
            Files.createDirectories(classesDir);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            // Jars of all libraries are extracted into the same classes folder, and a later entry
            // replaces an earlier file of the same name.
            for (Path j : jars) unzip(j, classesDir);
            Files.createFile(stamp);
        }
        return dir;
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path p = to.resolve(e.getName()).normalize();
                // Entries whose normalised path would leave the target folder are skipped, and so
                // are META-INF .SF files; && binds tighter than ||, so both parts of the second
                // test must hold.
                if (!p.startsWith(to) || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String manifestPackage(Path dir) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(dir.resolve("AndroidManifest.xml")));
        // An empty string comes back when the manifest has no package attribute.
        return m.find() ? m.group(1) : "";
    }

    // Takes the library's application children and permissions, with relative names qualified.
    static void mergeManifest(Path dir, String pkg, StringBuilder app, StringBuilder perms) throws IOException {
        // Comments are stripped first so commented-out permissions or components are not merged.
        // Names that start with '.' are then qualified, so ".Foo" in package a.b becomes
        // "a.b.Foo".
        String m = read(dir.resolve("AndroidManifest.xml")).replaceAll("(?s)<!--.*?-->", "");
        m = m.replaceAll("android:name=\"\\.", "android:name=\"" + pkg + ".");
        Matcher p = Pattern.compile("(?s)<uses-permission\\b[^>]*?/>").matcher(m);
        while (p.find()) if (perms.indexOf(p.group()) < 0) perms.append(p.group()).append('\n');
        Matcher a = Pattern.compile("(?s)<application[^>]*?>(.*?)</application>").matcher(m);
        // Only the first application element's body is taken, and self-closing children marked
        // tools:node="remove" are dropped from it.
        if (a.find()) app.append(a.group(1).replaceAll("(?s)<[a-z-]+\\b[^>]*tools:node=\"remove\"[^>]*/>", "")).append('\n');
    }

    // One element per component name: the children of repeated ones (Firebase's ComponentDiscoveryService) are joined.
    static String mergeComponents(String children) {
        Map<String, String[]> byName = new LinkedHashMap<>();
        StringBuilder rest = new StringBuilder();
        // Group 1 is the tag, group 2 its attributes, and group 4 the body, which is null for a
        // self-closing element.
        Matcher m = Pattern.compile("(?s)<(service|provider|receiver|activity|activity-alias)\\b([^>]*?)(/>|>(.*?)</\\1>)").matcher(children);
        int last = 0;
        while (m.find()) {
            // Text between matched components, such as meta-data or uses-library elements, is kept
            // in its original order in rest.
            rest.append(children, last, m.start());
            last = m.end();
            Matcher n = Pattern.compile("android:name=\"([^\"]+)\"").matcher(m.group(2));
            // An element without android:name is keyed by its own full text, so it merges only
            // with an identical copy.
            String name = n.find() ? n.group(1) : m.group();
            String inner = m.group(4) == null ? "" : m.group(4);
            String[] prev = byName.get(name);
            // The first occurrence keeps its tag and attributes, and later ones add only their
            // body. Two <service android:name="X"> elements, each holding one meta-data, become
            // one service with both.
            if (prev == null) byName.put(name, new String[]{m.group(1), m.group(2), inner});
            else prev[2] += inner;
        }
        rest.append(children.substring(last));
        // Merged components follow the other children and are always written as an open and close
        // pair, even if they were self-closing.
        for (String[] c : byName.values()) rest.append('<').append(c[0]).append(c[1]).append('>').append(c[2]).append("</").append(c[0]).append(">\n");
        return rest.toString();
    }

    // Copies the AAR's res, rewriting what aapt v1 rejects.
    static Path rewriteRes(Path dir) throws IOException {
        Path out = dir.resolve("res-aapt1");
        // The marker is created only after every file is written, so an interrupted rewrite starts
        // over.
        if (Files.exists(dir.resolve("res-aapt1.done"))) return out;
        deleteTree(out);
        Files.createDirectories(out);
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir.resolve("res"))) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : files) {
            // The first pass collects macros from every values folder, so any file in the library
            // can use them; a later definition of the same name wins.
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        int inline = 0;
        for (Path f : files) {
            Path rel = dir.resolve("res").relativize(f), dest = out.resolve(rel);
            Files.createDirectories(dest.getParent());
            // Files that are not XML are copied unchanged.
            if (!f.toString().endsWith(".xml")) { Files.copy(f, dest); continue; }
            String s = read(f);
            // A macro is replaced only as a whole attribute value (ending at a quote) or as the
            // whole text of an element.
            for (Map.Entry<String, String> e : macros.entrySet()) s = s.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"").replace(">@macro/" + e.getKey() + "<", ">" + e.getValue() + "<");
            if (rel.getParent().toString().startsWith("values")) {
                // Macro, overlayable, staging and public declarations are removed, and <id>
                // elements become id items. Percentage dimens become fraction items, so <dimen
                // name="w">50%</dimen> becomes <item type="dimen" format="fraction"
                // name="w">50%</item>.
                s = s.replaceAll("(?s)<macro\\b.*?</macro>", "").replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(?s)<overlayable\\b.*?</overlayable>", "").replaceAll("(?s)<staging-public-group\\b.*?</staging-public-group>", "")
                        .replaceAll("(?s)<staging-public-group-final\\b.*?</staging-public-group-final>", "")
                        .replaceAll("<public\\b[^>]*/>", "").replaceAll("(?s)<public-group\\b.*?</public-group>", "")
                        .replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                s = fixStyleables(s);
            } else {
                Matcher ids = Pattern.compile("@id/([A-Za-z0-9_]+)").matcher(s);
                Set<String> seen = new HashSet<>();
                StringBuilder sb = new StringBuilder();
                int last = 0;
                // The first reference to an id becomes "@+id/" when the file declares that id only
                // further on, so an id used before its declaration is still defined. If
                // layout_below="@id/b" comes before android:id="@+id/b", the first one turns into
                // @+id/b.
                Matcher all = Pattern.compile("@(\\+?)id/([A-Za-z0-9_]+)").matcher(s);
                while (all.find()) {
                    sb.append(s, last, all.start());
                    sb.append(seen.add(all.group(2)) && all.group(1).isEmpty() && s.indexOf("@+id/" + all.group(2)) > all.start() ? "@+id/" + all.group(2) : all.group());
                    last = all.end();
                }
                s = sb.append(s.substring(last)).toString();
                // Each inline <aapt:attr> child moves to its own file and is replaced by an
                // attribute that refers to it. The matcher is rebuilt after each edit because the
                // string has changed.
                Matcher a = Pattern.compile("(?s)<aapt:attr name=\"([^\"]+)\">\\s*(<([a-z-]+)\\b.*?</\\3>)\\s*</aapt:attr>").matcher(s);
                while (a.find()) {
                    // The type is the source folder with its qualifiers cut, so drawable-v24 gives
                    // drawable. The counter runs across the whole library, so names such as
                    // ic_foo_inline0 are unique within it.
                    String type = rel.getParent().toString().replaceAll("-.*", "");
                    String name = f.getFileName().toString().replace(".xml", "") + "_inline" + (inline++);
                    String body = a.group(2);
                    // A standalone file needs its own android namespace declaration on the root
                    // element.
                    if (!body.contains("xmlns:android")) body = body.replaceFirst("<([a-z-]+)", "<$1 xmlns:android=\"http://schemas.android.com/apk/res/android\"");
                    // Types other than drawable, anim, animator and color go to drawable. Animator
                    // root tags and gradients then override the folder by their root element.
                    Path extra = out.resolve(type.equals("drawable") || type.equals("anim") || type.equals("animator") || type.equals("color") ? type : "drawable").resolve(name + ".xml");
                    if (body.startsWith("<objectAnimator") || body.startsWith("<set") || body.startsWith("<animator") || body.startsWith("<propertyValuesHolder")) extra = out.resolve("animator").resolve(name + ".xml");
                    if (body.startsWith("<gradient")) extra = out.resolve("color").resolve(name + ".xml");
                    Files.createDirectories(extra.getParent());
                    Files.write(extra, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body).getBytes("UTF-8"));
                    // The reference uses the folder actually chosen, for example
                    // @animator/ic_foo_inline1.
                    String ref = "@" + extra.getParent().getFileName() + "/" + name;
                    s = s.substring(0, a.start()) + s.substring(a.end());
                    String attr = a.group(1);
                    // After the block is removed, a.start() marks where it stood, so the enclosing
                    // open tag is found by scanning back from there.
                    int tagEnd = lastOpenTag(s, a.start());
                    s = s.substring(0, tagEnd) + " " + attr + "=\"" + ref + "\"" + s.substring(tagEnd);
                    a = Pattern.compile("(?s)<aapt:attr name=\"([^\"]+)\">\\s*(<([a-z-]+)\\b.*?</\\3>)\\s*</aapt:attr>").matcher(s);
                }
            }
            Files.write(dest, s.getBytes("UTF-8"));
        }
        Files.createFile(dir.resolve("res-aapt1.done"));
        return out;
    }

    // Position just after the name of the innermost open tag before pos (where an attribute can be added).
    static int lastOpenTag(String s, int pos) {
        int depth = 0;
        // The scan runs backwards, and each closing tag it meets raises depth so a finished
        // sibling's open tag is passed over. In "<a><b></b>|" the </b> makes <b> be skipped, and
        // <a> is returned.
        for (int i = pos - 1; i >= 0; i--) {
            if (s.charAt(i) != '<') continue;
            if (s.startsWith("</", i)) { depth++; continue; }
            int close = s.indexOf('>', i);
            // Self-closing tags, processing instructions and declarations or comments open no
            // element.
            if (s.charAt(close - 1) == '/' || s.startsWith("<?", i) || s.startsWith("<!", i)) continue;
            if (depth > 0) { depth--; continue; }
            Matcher m = Pattern.compile("<[A-Za-z0-9_.:-]+").matcher(s).region(i, s.length());
            m.lookingAt();
            return m.end();
        }
        // If no open tag is found, pos itself comes back.
        return pos;
    }

    // In declare-styleable: drop repeated attrs and the format of android: attrs.
    static String fixStyleables(String s) {
        Matcher m = Pattern.compile("(?s)<declare-styleable\\b[^>]*>.*?</declare-styleable>").matcher(s);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            String block = m.group();
            Set<String> seen = new HashSet<>();
            // The pattern matches an attr that is self-closing or one with a body, such as enum or
            // flag values.
            Matcher a = Pattern.compile("(?s)<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(block);
            StringBuilder b = new StringBuilder();
            int l = 0;
            while (a.find()) {
                b.append(block, l, a.start());
                String one = a.group();
                // Only the first attr of each name inside a styleable is kept. For names starting
                // with android:, the format is stripped, so <attr name="android:text"
                // format="string"/> becomes <attr name="android:text"/>.
                if (seen.add(a.group(1))) b.append(a.group(1).startsWith("android:") ? one.replaceAll(" format=\"[^\"]*\"", "") : one);
                l = a.end();
            }
            b.append(block.substring(l));
            sb.append(s, last, m.start()).append(b);
            last = m.end();
        }
        return sb.append(s.substring(last)).toString();
    }

    // A package named "android" declaring the public framework resources of API 35 that framework-res.apk (API 29) lacks.
    static Path frameworkExtension() throws Exception {
        Path dir = work.resolve("fwext"), apk = work.resolve("fwext.apk");
        // The built apk acts as the cache, so it must be deleted to rebuild the extension.
        if (Files.exists(apk)) return apk;
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Set<String> old = new HashSet<>();
        // Collects each resource the installed framework-res.apk declares as "type/name", from
        // aapt dump lines of the form "spec resource 0x… android:attr/name".
        Process p = new ProcessBuilder("aapt", "dump", "resources", "/usr/share/android-framework-res/framework-res.apk").redirectErrorStream(true).start();
        Pattern line = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([A-Za-z0-9_.]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) { Matcher m = line.matcher(l); if (m.find()) old.add(m.group(1) + "/" + m.group(2)); }
        }
        p.waitFor();
        // The names and ids come from the Robolectric android-all jar in the local Maven
        // repository.
        Path jar = Paths.get(System.getProperty("user.home"), ".m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar");
        StringBuilder pub = new StringBuilder("<resources>\n"), vals = new StringBuilder("<resources>\n");
        Map<String, Integer> fresh = new HashMap<>();
        // A null parent makes android.R classes load from this jar alone, not from the running
        // JVM.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{jar.toUri().toURL()}, null)) {
            for (String type : List.of("attr", "color", "dimen", "string", "integer", "bool", "id")) {
                for (java.lang.reflect.Field f : cl.loadClass("android.R$" + type).getFields()) {
                    String name = f.getName();
                    int id = f.getInt(null);
                    // This skips names the installed framework already has, the field named
                    // default, and ids whose bits 16 to 23 equal 0xb7.
                    if (old.contains(type + "/" + name) || name.equals("default") || (id >>> 16 & 0xff) == 0xb7) continue;
                    // Each added resource is declared public with the id taken from the jar's R
                    // class.
                    pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
                    switch (type) {
                        // Attrs are declared with a wide format list, so a value of any of those
                        // kinds given to them is accepted.
                        case "attr": vals.append("<attr name=\"" + name + "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n"); break;
                        case "color": vals.append("<color name=\"" + name + "\">#ff000000</color>\n"); break;
                        case "dimen": vals.append("<dimen name=\"" + name + "\">0dp</dimen>\n"); break;
                        case "string": vals.append("<string name=\"" + name + "\">" + name + "</string>\n"); break;
                        case "integer": vals.append("<integer name=\"" + name + "\">0</integer>\n"); break;
                        case "bool": vals.append("<bool name=\"" + name + "\">false</bool>\n"); break;
                        default: vals.append("<item type=\"id\" name=\"" + name + "\"/>\n");
                    }
                }
            }
        }
        Files.write(dir.resolve("res/values/public.xml"), (pub + "</resources>\n").getBytes("UTF-8"));
        Files.write(dir.resolve("res/values/values.xml"), (vals + "</resources>\n").getBytes("UTF-8"));
        Files.write(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n".getBytes("UTF-8"));
        // The package is built from a manifest naming it android and is then given to the app
        // build with -I.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(),
                "-F", apk.toString()));
        return apk;
    }

    // R class from R.txt lines; int[] styleables are built by a helper so no static initialiser grows past 64 KiB.
    static void writeR(Path gen, String pkg, List<String> lines) throws IOException {
        // A TreeMap sorts the nested classes by type name, so the generated file does not change
        // between runs with the same input.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String l : lines) {
            String[] p = l.split(" ", 4);
            if (p.length < 4) continue;
            StringBuilder b = types.computeIfAbsent(p[1], k -> new StringBuilder());
            if (p[0].equals("int[]")) {
                // Braces and spaces are removed, so "{ 0x7f010000, 0x7f010001 }" becomes
                // "0x7f010000,0x7f010001", which R.a decodes when the class is loaded.
                String v = p[3].replaceAll("[{}\\s]", "");
                b.append("    public static final int[] ").append(p[2]).append(" = R.a(\"").append(v).append("\");\n");
            } else b.append("    public static final int ").append(p[2]).append(" = ").append(p[3]).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        src.append("  static int[] a(String s) { if (s.isEmpty()) return new int[0]; String[] p = s.split(\",\"); int[] r = new int[p.length];\n")
           .append("    for (int i = 0; i < p.length; i++) r[i] = (int) Long.parseLong(p[i].substring(2), 16); return r; }\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet())
            src.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.write(f, src.append("}\n").toString().getBytes("UTF-8"));
    }

    static void run(List<String> cmd) throws Exception {
        Path log = work.resolve("aapt.log");
        // Every run overwrites the same log, so after a failure it holds only the failing
        // command's output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        if (p.waitFor() != 0) {
            // On failure, lines containing "ResourceType W" or "warning" are left out of stderr.
            // The message names only the first two words of the command, such as "aapt package".
            for (String l : Files.readAllLines(log)) if (!l.contains("ResourceType W") && !l.contains("warning")) System.err.println(l);
            throw new RuntimeException("failed: " + String.join(" ", cmd.subList(0, 2)) + " (log: " + log + ")");
        }
    }

    static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), "UTF-8"); }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            // Relative paths are resolved as strings. Folders are created, and a file already at
            // the destination is kept, not replaced.
            for (Path f : (Iterable<Path>) s::iterator) {
                Path d = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(d);
                else if (!Files.exists(d)) Files.copy(f, d);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order deletes children before their parents. File.delete returns false on
        // failure, and that result is ignored.
        try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
    }
}
