package xe;

import gf.o_2;

import java.lang.reflect.Method;

/**
 * Resolves the module name of a continuation's class through reflection and caches the lookups in
 * c after the first call.
 */
final class i_2 {
    private static a_2 c;
    public static final i_2 a = new i_2();
    private static final a_2 b = new a_2(null, null, null);

    private i_2() {}

    /**
     * Any failure, including a null class loader for bootstrap classes, caches sentinel b, so the
     * lookup is never retried.
     */
    private final a_2 a(xe.a_2 continuation) {
        try {
            Method getModule = Class.class.getDeclaredMethod("getModule");
            Method getDescriptor = continuation.getClass().getClassLoader().loadClass("java.lang.Module")
                    .getDeclaredMethod("getDescriptor");
            Method name = continuation.getClass().getClassLoader().loadClass("java.lang.module.ModuleDescriptor")
                    .getDeclaredMethod("name");
            return c = new a_2(getModule, getDescriptor, name);
        } catch (Exception e) {
            return c = b;
        }
    }

    public final String b(xe.a_2 continuation) {
        try {
            o_2.f(continuation, "continuation");
            // c is unsynchronized, so concurrent first calls may each run a() and store equivalent
            // results.
            a_2 methods = i_2.c;
            if (methods == null) {
                methods = a(continuation);
            }
            // Identity comparison with the sentinel means that the module API is unavailable.
            if (methods == i_2.b) {
                return null;
            }
            Method getModule = methods.a;
            if (getModule != null) {
                Object module = getModule.invoke(continuation.getClass());
                if (module != null) {
                    Method getDescriptor = methods.b;
                    if (getDescriptor != null) {
                        Object descriptor = getDescriptor.invoke(module);
                        if (descriptor != null) {
                            Method nameMethod = methods.c;
                            Object name;
                            if (nameMethod != null) {
                                name = nameMethod.invoke(descriptor);
                            } else {
                                name = null;
                            }
                            // An unnamed module has a null descriptor, and any non-String name
                            // yields null.
                            if (name instanceof String) {
                                return (String) name;
                            }
                        }
                    }
                }
            }
            return null;
        } catch (Throwable thrown) {
            // Invocation exceptions, checked ones included, are rethrown unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked reflection exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so no checked exception needs to be declared; the return
        // type lets callers write "throw".
        throw (T) thrown;
    }

    private static final class a_2 {
        public final Method a;
        public final Method b;
        public final Method c;

        public a_2(Method getModule, Method getDescriptor, Method name) {
            a = getModule;
            this.b = getDescriptor;
            this.c = name;
        }
    }
}
