// Builds the bundled Bible from the plain text under tools/bible-data/ (run by hand, not by the build):
//   java -cp ~/.m2/repository/net/lingala/zip4j/zip4j/2.11.6/zip4j-2.11.6.jar tools/MakeBibleData.java
// from the repository root. It writes
//   src/main/assets/contemporary.english.bible.zip  the data zip DbInstaller installs on first run, encrypted
//       (AES) with the password AdConsentStore.buildZipPassword(getPasswordSeed()) gives, holding
//       contemporary.english.bible.kjv.realm    VerseRow rows of kjv.txt (store file format: stubs/io/realm/Realm.java)
//       contemporary.english.bible.daily.realm  DailyVerse rows of daily.txt
//       contemporary.english.bible.kjv.extras.realm  the commentary of kjv.extras.txt: WhoreEnteri rows (comments,
//           intros) and ExtraEntry rows (labels)
//       contemporary.english.bible.kjv.txt      "name|language" of the translation
//   src/main/res/values/bible_data.xml  the translation names, the book arrays VerseStore reads
//       (kjerahmePfdn_kjv numbers, fcircumcTake_kjv chapter counts, zfurtheFenced_kjv names, sgirdedTys_kjv groups;
//       the group is the book number, as callers use one for the other) and zipChecksum = md5 of the zip.
// Inputs: books.txt ("number|name|chapters"), kjv.txt ("@ name|language", then "<book> <chapter>:<verse> <text>"),
// daily.txt ("<book> <chapter>:<verse>"), kjv.extras.txt (its header says how); lines starting with # are comments.
// AES salts are random, so each run gives a different zip and rewrites zipChecksum to match; commit both together.
// With a translation name as argument (e.g. "web", from tools/bible-data/web.txt) it builds that translation for the
// local server (stubs/devserver/LocalServer.java) instead: server/F/contemporary.english.bible.<name>.zip, encrypted
// the same way, holding <name>.realm (renamed by BackupManager) and libros_<name>.xml (the book arrays, read by
// VerseStore.loadBookFromXml), and server/F/bibles.json, the translations list ("id|name|language|md5|MB;..." in
// "bibles") with the bundled translation (no zip to check, so no md5) and this one (md5 and size of its zip).
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MakeBibleData {
    static final String PACKAGE = "contemporary.english.bible";
    static final String TRANSLATION = "kjv";
    /** The parallel (base) translation's name; not shipped, so its features stay off. */
    static final String BASE = "base";
    /** AdConsentStore.getPasswordSeed(). */
    static final String SEED = "bible-data";

    public static void main(String[] args) throws Exception {
        Path data = Paths.get("tools/bible-data");
        Map<Integer, String[]> books = new LinkedHashMap<>();
        for (String line : lines(data.resolve("books.txt"))) {
            String[] f = line.split("\\|");
            books.put(Integer.parseInt(f[0]), f);
        }
        String description = null;
        StringBuilder verses = new StringBuilder();
        Set<String> refs = new TreeSet<>();
        int count = 0;
        String translation = args.length > 0 ? args[0] : TRANSLATION;
        for (String line : lines(data.resolve(translation + ".txt"))) {
            if (line.startsWith("@ ")) {
                description = line.substring(2).trim();
                continue;
            }
            String[] f = line.split(" ", 3);
            String[] cv = f[1].split(":");
            int book = Integer.parseInt(f[0]), chapter = Integer.parseInt(cv[0]), verse = Integer.parseInt(cv[1]);
            String[] info = books.get(book);
            if (info == null || chapter < 1 || chapter > Integer.parseInt(info[2])) throw new IllegalArgumentException("No such chapter: " + line);
            if (!refs.add(book + " " + chapter + ":" + verse)) throw new IllegalArgumentException("Verse twice: " + line);
            verses.append(book).append('\t').append(chapter).append('\t').append(verse).append('\t')
                    .append(escape(f[2])).append('\t').append('\n');
            count++;
        }
        String translationStore = store("VerseRow", count,
                "partialitMarriage\tdamnatioChamber\tcommandmeAccepts\tremembranZpxe\tjustifiedJourneyed", verses);
        if (args.length > 0) {
            version(data, translation, description, translationStore, books);
            return;
        }

        StringBuilder daily = new StringBuilder();
        int slot = 0;
        for (String line : lines(data.resolve("daily.txt"))) {
            if (!refs.contains(line.trim())) throw new IllegalArgumentException("Daily verse not in the text: " + line);
            String[] f = line.trim().split("[ :]");
            // use count 0, slot id, book, chapter, verse
            daily.append(0).append('\t').append(++slot).append('\t').append(f[0]).append('\t').append(f[1]).append('\t').append(f[2]).append('\n');
        }
        String dailyStore = store("DailyVerse", slot,
                "blasphemyUnderstan\tshipwreSamarit\tpartialitMarriage\tdamnatioChamber\tcommandmeAccepts", daily);

        StringBuilder notes = new StringBuilder(), labels = new StringBuilder();
        int noteCount = 0, labelCount = 0;
        String fields = "partialitMarriage\tdamnatioChamber\tcommandmeAccepts\t";
        for (String line : lines(data.resolve(TRANSLATION + ".extras.txt"))) {
            boolean label = line.startsWith("= ");
            String[] f = line.substring(label ? 2 : 0).split(" ", 3);
            String[] cv = f[1].split(":");
            if (!cv[1].equals("0") && !refs.contains(f[0] + " " + f[1])) throw new IllegalArgumentException("Verse not in the text: " + line);
            (label ? labels : notes).append(f[0]).append('\t').append(cv[0]).append('\t').append(cv[1]).append('\t')
                    .append(escape(f[2])).append('\n');
            if (label) labelCount++;
            else noteCount++;
        }
        String extrasStore = store("WhoreEnteri", noteCount, fields + "note", notes)
                + table("ExtraEntry", labelCount, fields + "text", labels);

        Path zip = Paths.get("src/main/assets/" + PACKAGE + ".zip");
        writeZip(zip, PACKAGE + "." + TRANSLATION + ".realm", translationStore, PACKAGE + ".daily.realm", dailyStore,
                PACKAGE + "." + TRANSLATION + ".txt", description, PACKAGE + "." + TRANSLATION + ".extras.realm", extrasStore);
        String md5 = hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip)));

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!-- Generated by tools/MakeBibleData.java from tools/bible-data/; run it again instead of editing. -->\n"
                + "<resources>\n");
        for (String name : new String[] {"defaultTranslation", "defaultRealmName", "defaultLanguage", "defaultRealm",
                "default_translation", "default_commentary", "defaultVersion"}) {
            xml.append("    <string name=\"").append(name).append("\">").append(TRANSLATION).append("</string>\n");
        }
        for (String name : new String[] {"baseTranslation", "settingsRealmName", "settings_realm_name", "parallelVersion"}) {
            xml.append("    <string name=\"").append(name).append("\">").append(BASE).append("</string>\n");
        }
        xml.append("    <string name=\"oldTestamentEnd\">39</string>\n");
        xml.append("    <string name=\"zipChecksum\">").append(md5).append("</string>\n");
        array(xml, "integer-array", "kjerahmePfdn_" + TRANSLATION, books, 0);
        array(xml, "integer-array", "fcircumcTake_" + TRANSLATION, books, 2);
        array(xml, "string-array", "zfurtheFenced_" + TRANSLATION, books, 1);
        array(xml, "integer-array", "sgirdedTys_" + TRANSLATION, books, 0);
        xml.append("</resources>\n");
        Files.write(Paths.get("src/main/res/values/bible_data.xml"), xml.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println(zip + ": " + count + " verses, " + slot + " daily verses, " + noteCount + " comments, "
                + labelCount + " labels, md5 " + md5);
    }

    /** A downloadable translation and the translations list, for the local server. */
    static void version(Path data, String name, String description, String store, Map<Integer, String[]> books) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        array(xml, "integer-array", "kjerahmePfdn_" + name, books, 0);
        array(xml, "integer-array", "fcircumcTake_" + name, books, 2);
        array(xml, "string-array", "zfurtheFenced_" + name, books, 1);
        array(xml, "integer-array", "sgirdedTys_" + name, books, 0);
        xml.append("</resources>\n");
        Path zip = Paths.get("server/F/" + PACKAGE + "." + name + ".zip");
        writeZip(zip, name + ".realm", store, "libros_" + name + ".xml", xml.toString());
        byte[] bytes = Files.readAllBytes(zip);
        String md5 = hex(MessageDigest.getInstance("MD5").digest(bytes));
        String bundled = lines(data.resolve(TRANSLATION + ".txt")).stream().filter(l -> l.startsWith("@ ")).findFirst().get().substring(2).trim();
        String list = TRANSLATION + "|" + bundled + "||" + mb(Files.size(Paths.get("src/main/assets/" + PACKAGE + ".zip")))
                + ";" + name + "|" + description + "|" + md5 + "|" + mb(bytes.length);
        Files.write(zip.resolveSibling("bibles.json"), ("{\"bibles\": \"" + list + "\"}\n").getBytes(StandardCharsets.UTF_8));
        System.out.println(zip + ": md5 " + md5 + "; list " + list);
    }

    static String mb(long bytes) {
        return String.format(java.util.Locale.ROOT, "%.2f", Math.ceil(bytes / 10485.76) / 100);
    }

    /** AdConsentStore.buildZipPassword: hex SHA-256 of "seed|application id". */
    static String zipPassword(String seed) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest((seed + "|" + PACKAGE).getBytes(StandardCharsets.UTF_8)));
    }

    /** One store file with one class (Realm.java's format): padded header line, then the class's table. */
    static String store(String className, int rows, String fields, CharSequence body) {
        StringBuilder sb = new StringBuilder("realm-text 1");
        while (sb.length() < 511) sb.append(' ');
        return sb.append('\n').append(table(className, rows, fields, body)).toString();
    }

    /** One class of a store file: the class line, then its rows. */
    static String table(String className, int rows, String fields, CharSequence body) {
        return "class\t" + className + "\t" + rows + "\t" + fields + "\n" + body;
    }

    // A new AES zip with the app's zip password; entries are given as name, text, name, text...
    static void writeZip(Path zip, String... entries) throws Exception {
        Files.createDirectories(zip.getParent());
        Files.deleteIfExists(zip);
        try (ZipFile out = new ZipFile(zip.toFile(), zipPassword(SEED).toCharArray())) {
            for (int i = 0; i < entries.length; i += 2) {
                ZipParameters params = new ZipParameters();
                params.setEncryptFiles(true);
                params.setEncryptionMethod(EncryptionMethod.AES);
                params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                params.setFileNameInZip(entries[i]);
                out.addStream(new ByteArrayInputStream(entries[i + 1].getBytes(StandardCharsets.UTF_8)), params);
            }
        }
    }

    static void array(StringBuilder xml, String kind, String name, Map<Integer, String[]> books, int field) {
        xml.append("    <").append(kind).append(" name=\"").append(name).append("\">\n");
        for (String[] f : books.values()) xml.append("        <item>").append(f[field]).append("</item>\n");
        xml.append("    </").append(kind).append(">\n");
    }

    static List<String> lines(Path file) throws Exception {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) out.add(line);
        }
        return out;
    }

    /** Realm.encode: backslash, tab, LF and CR escaped. */
    static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }
}
