package xe;

import gf.o_2;

import java.lang.reflect.Field;

public abstract class g_2 {
    private static final f_2 a(a_2 continuation) {
        return continuation.getClass().getAnnotation(f_2.class);
    }

    // Reads the "label" field reflectively; -1 when it cannot be read
    private static final int b(a_2 continuation) {
        int label;
        try {
            Field field = continuation.getClass().getDeclaredField("label");
            field.setAccessible(true);
            Object value = field.get(continuation);
            Integer integer;
            if (value instanceof Integer) {
                integer = (Integer) value;
            } else {
                integer = null;
            }
            label = integer != null ? integer.intValue() : 0;
        } catch (Exception e) {
            return -1;
        }
        // Subtracts 1 so that a stored label of 1 becomes index 0; a missing or non-Integer value
        // gives -1.
        return label - 1;
    }

    public static final StackTraceElement c(a_2 continuation) {
        o_2.f(continuation, "<this>");
        f_2 metadata = a(continuation);
        if (metadata == null) {
            return null;
        }
        if (metadata.v() < 1) {
            return null;
        }
        int label = b(continuation);
        // A negative label yields line -1; otherwise it indexes metadata.l().
        int lineNumber = label < 0 ? -1 : metadata.l()[label];
        String moduleName = i_2.a.b(continuation);
        // When a module name is found, the class name is prefixed, e.g. "mod/pkg.Cls".
        String className = moduleName == null ? metadata.c() : moduleName + "/" + metadata.c();
        return new StackTraceElement(className, metadata.m(), metadata.f(), lineNumber);
    }
}
