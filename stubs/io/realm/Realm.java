// Stands in for Realm Java (io.realm:realm-android-library), whose native core runs nowhere on the JVM.
// Only the members the app calls; data is kept in plain text files, without encryption.
package io.realm;

import android.content.Context;

import io.realm.annotations.RealmClass;
import io.realm.exceptions.RealmFileException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An open store of one configuration. All instances of one file share the same rows in memory;
 * a row found by a query is the stored object itself, so setters called on it inside a
 * transaction change the store, and commitTransaction writes the whole file.
 *
 * <h3>File format</h3>
 * One UTF-8 text file per configuration, at {@link RealmConfiguration#getPath()}
 * (directory / name, e.g. {@code files/<package>.user.realm}):
 * <pre>
 * line 1:  "realm-text 1", padded with spaces to 511 characters, then "\n"
 *          (so no file is under 512 bytes; RealmManager refuses smaller files, as it would a
 *          damaged real Realm file)
 * then, per class:
 *          class TAB &lt;class name&gt; TAB &lt;row count N&gt; TAB &lt;field&gt; TAB &lt;field&gt; ...
 *          N lines, one per row: the values of the fields above, TAB-separated, same order
 * </pre>
 * The class name is the model's simple name, or the name given by {@code @RealmClass(name=...)}.
 * Field names are the Java field names of the model. Values: numbers and booleans as Java prints
 * them ({@code 12}, {@code true}); strings with {@code \\}, TAB, LF and CR written as
 * {@code \\\\}, {@code \\t}, {@code \\n}, {@code \\r}; null as {@code \\N}. A field of the file
 * that the model lacks is ignored; a model field the file lacks keeps its default.
 */
public class Realm implements java.io.Closeable {

    static final String MAGIC = "realm-text 1";

    static File defaultDirectory;
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new HashMap<>();

    private final RealmConfiguration configuration;
    private final Store store;
    private boolean closed;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
    }

    /** Sets the default directory of configurations: the app's files directory. */
    public static synchronized void init(Context context) {
        defaultDirectory = context.getFilesDir();
    }

    /** Opens the file of the configuration, creating an empty one when it is missing. */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(configuration, Store.open(configuration.getPath()));
    }

    /** Deletes the file of the configuration. True when no file is left. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (STORES) {
            STORES.remove(configuration.getPath());
            File file = new File(configuration.getPath());
            return !file.exists() || file.delete();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Adds an unmanaged object to the store. The object itself becomes the stored row. */
    public void insert(RealmObject object) {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        synchronized (store) {
            store.table(object.getClass()).add(object);
        }
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Not in a write transaction");
        }
        try {
            synchronized (store) {
                store.save();
            }
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    /** Drops the changes of the transaction by reading the file again. */
    public void cancelTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Not in a write transaction");
        }
        try {
            synchronized (store) {
                store.load();
            }
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** The classes of the configuration's modules, or without modules those found in the file. */
    public RealmSchema getSchema() {
        checkOpen();
        Set<String> names = new LinkedHashSet<>();
        for (Class<?> clazz : configuration.getClasses()) {
            names.add(className(clazz));
        }
        if (names.isEmpty()) {
            synchronized (store) {
                names.addAll(store.tables.keySet());
            }
        }
        return new RealmSchema(names);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    /** A copy of the stored rows of a class, for a query to scan. */
    List<Object> rows(Class<?> clazz) {
        checkOpen();
        synchronized (store) {
            return new ArrayList<>(store.table(clazz));
        }
    }

    static String className(Class<?> clazz) {
        RealmClass realmClass = clazz.getAnnotation(RealmClass.class);
        return realmClass != null && !realmClass.name().isEmpty() ? realmClass.name() : clazz.getSimpleName();
    }

    /** The persisted fields of a model class by name: all fields that are neither static nor transient. */
    static Map<String, Field> fields(Class<?> clazz) {
        synchronized (FIELDS) {
            Map<String, Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new LinkedHashMap<>();
                for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                            field.setAccessible(true);
                            fields.put(field.getName(), field);
                        }
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }
    }

    static Field field(Class<?> clazz, String name) {
        Field field = fields(clazz).get(name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + className(clazz));
        }
        return field;
    }

    /** The rows of one file, by class name. A table is kept as text until a query names its class. */
    static final class Store {
        final File file;
        final ReentrantLock writeLock = new ReentrantLock();
        final Map<String, Table> tables = new LinkedHashMap<>();
        long stamp = -2;

        Store(File file) {
            this.file = file;
        }

        static Store open(String path) {
            synchronized (STORES) {
                Store store = STORES.get(path);
                if (store == null) {
                    store = new Store(new File(path));
                    STORES.put(path, store);
                }
                synchronized (store) {
                    // A file replaced on disk (a version installed, say) is read again.
                    if (!store.writeLock.isLocked() && store.stamp != store.fileStamp()) {
                        store.load();
                    }
                }
                return store;
            }
        }

        long fileStamp() {
            return file.exists() ? file.lastModified() * 31 + file.length() : -1;
        }

        List<Object> table(Class<?> clazz) {
            String name = className(clazz);
            Table table = tables.get(name);
            if (table == null) {
                table = new Table(name, new String[0]);
                tables.put(name, table);
            }
            return table.rows(clazz);
        }

        void load() {
            tables.clear();
            if (!file.exists()) {
                save();
                return;
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line = in.readLine();
                if (line == null || !line.trim().equals(MAGIC)) {
                    throw new RealmFileException("Not a Realm file: " + file);
                }
                while ((line = in.readLine()) != null) {
                    if (line.isEmpty()) continue;
                    String[] head = line.split("\t", -1);
                    if (head.length < 3 || !head[0].equals("class")) {
                        throw new RealmFileException("Bad class line in " + file + ": " + line);
                    }
                    Table table = new Table(head[1], Arrays.copyOfRange(head, 3, head.length));
                    int count = Integer.parseInt(head[2]);
                    for (int i = 0; i < count; i++) {
                        String row = in.readLine();
                        if (row == null) throw new RealmFileException("Missing rows of " + head[1] + " in " + file);
                        table.raw.add(row.split("\t", -1));
                    }
                    tables.put(table.name, table);
                }
            } catch (IOException | NumberFormatException e) {
                throw new RealmFileException("Cannot read " + file + ": " + e);
            }
            stamp = fileStamp();
        }

        void save() {
            File tmp = new File(file.getPath() + ".tmp");
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8))) {
                StringBuilder magic = new StringBuilder(MAGIC);
                while (magic.length() < 511) magic.append(' ');
                out.write(magic.append('\n').toString());
                for (Table table : tables.values()) {
                    table.write(out);
                }
            } catch (IOException e) {
                throw new RealmFileException("Cannot write " + file + ": " + e);
            }
            if (!tmp.renameTo(file)) {
                throw new RealmFileException("Cannot replace " + file);
            }
            stamp = fileStamp();
        }
    }

    /** One class of a file: its rows as text until first used, then as model objects. */
    static final class Table {
        final String name;
        final String[] fields;
        List<String[]> raw = new ArrayList<>();
        List<Object> rows;
        Class<?> type;

        Table(String name, String[] fields) {
            this.name = name;
            this.fields = fields;
        }

        List<Object> rows(Class<?> clazz) {
            if (rows == null) {
                Field[] columns = new Field[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    columns[i] = fields(clazz).get(fields[i]);
                }
                rows = new ArrayList<>(raw.size());
                try {
                    for (String[] values : raw) {
                        Object row = clazz.getDeclaredConstructor().newInstance();
                        for (int i = 0; i < Math.min(values.length, columns.length); i++) {
                            Object value = columns[i] == null ? null : decode(columns[i].getType(), values[i]);
                            if (value != null) columns[i].set(row, value);
                        }
                        rows.add(row);
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    rows = null;
                    throw new RealmFileException("Cannot read class " + name + ": " + e);
                }
                raw = null;
                type = clazz;
            }
            return rows;
        }

        void write(Writer out) throws IOException {
            if (rows == null) {
                out.write("class\t" + name + "\t" + raw.size() + join(fields) + "\n");
                for (String[] values : raw) {
                    out.write(String.join("\t", values) + "\n");
                }
                return;
            }
            Map<String, Field> columns = fields(type);
            out.write("class\t" + name + "\t" + rows.size() + join(columns.keySet().toArray(new String[0])) + "\n");
            try {
                for (Object row : rows) {
                    List<String> values = new ArrayList<>();
                    for (Field field : columns.values()) {
                        values.add(encode(field.get(row)));
                    }
                    out.write(String.join("\t", values) + "\n");
                }
            } catch (IllegalAccessException e) {
                throw new RealmFileException("Cannot write class " + name + ": " + e);
            }
        }

        private static String join(String[] names) {
            StringBuilder sb = new StringBuilder();
            for (String n : names) sb.append('\t').append(n);
            return sb.toString();
        }
    }

    static String encode(Object value) {
        if (value == null) return "\\N";
        if (!(value instanceof String)) return String.valueOf(value);
        return ((String) value).replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    static Object decode(Class<?> type, String text) {
        if (text.equals("\\N")) return null;
        if (type == String.class) {
            StringBuilder sb = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\\' && i + 1 < text.length()) {
                    c = text.charAt(++i);
                    c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
                }
                sb.append(c);
            }
            return sb.toString();
        }
        if (type == int.class || type == Integer.class) return Integer.valueOf(text);
        if (type == long.class || type == Long.class) return Long.valueOf(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(text);
        if (type == double.class || type == Double.class) return Double.valueOf(text);
        if (type == float.class || type == Float.class) return Float.valueOf(text);
        throw new IllegalArgumentException("Unsupported field type " + type);
    }
}
