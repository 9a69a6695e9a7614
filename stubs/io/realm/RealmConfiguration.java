// Stands in for io.realm.RealmConfiguration of Realm Java (see Realm.java): a named file in a directory.
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RealmConfiguration {

    private final File directory;
    private final String name;
    private final Set<Class<?>> classes;

    private RealmConfiguration(Builder builder) {
        this.directory = builder.directory;
        this.name = builder.name;
        this.classes = Collections.unmodifiableSet(builder.classes);
    }

    /** The absolute path of the file: directory / name. */
    public String getPath() {
        return new File(directory, name).getAbsolutePath();
    }

    Set<Class<?>> getClasses() {
        return classes;
    }

    public static class Builder {
        private File directory = Realm.defaultDirectory;
        private String name = "default.realm";
        private final Set<Class<?>> classes = new LinkedHashSet<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        /** Accepted and not used: the replacement holds no encryption. */
        public Builder encryptionKey(byte[] key) {
            return this;
        }

        /** Nothing to do: the text files have no schema version, so there are no migrations. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        /** The classes of the modules (classes annotated with @RealmModule) make the schema. */
        public Builder modules(Object baseModule, Object... additionalModules) {
            classes.clear();
            List<Object> modules = new ArrayList<>(Arrays.asList(additionalModules));
            modules.add(0, baseModule);
            for (Object module : modules) {
                RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
                if (annotation == null) {
                    throw new IllegalArgumentException(module.getClass().getName() + " is not a RealmModule");
                }
                classes.addAll(Arrays.asList(annotation.classes()));
            }
            return this;
        }

        public RealmConfiguration build() {
            if (directory == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` or set a directory before building a RealmConfiguration");
            }
            return new RealmConfiguration(this);
        }
    }
}
