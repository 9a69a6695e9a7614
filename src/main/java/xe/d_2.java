package xe;

import gf.o_2;

/**
 * Caches the intercepted continuation in c so that O() asks the interceptor only once.
 */
public abstract class d_2 extends a_2 {
    private transient ve.f_2 c;
    private final ve.j_2 b;

    public d_2(ve.f_2 completion, ve.j_2 context) {
        super(completion);
        b = context;
    }

    // Hands the intercepted continuation back to its interceptor
    @Override
    protected void N() {
        ve.f_2 intercepted = c;
        if (intercepted != null && intercepted != this) {
            ve.j_2.b_2 element = getContext().j(ve.g_2.F);
            o_2.c(element);
            ((ve.g_2) element).r1(intercepted);
        }
        // c_2.a is non-null, so a later O() returns it instead of intercepting again.
        c = c_2.a;
    }

    public final ve.f_2 O() {
        ve.f_2 intercepted = c;
        if (intercepted == null) {
            ve.g_2 interceptor = (ve.g_2) getContext().j(ve.g_2.F);
            // Falls back to this when there is no interceptor or the interceptor returns null.
            if (interceptor == null || (intercepted = interceptor.W0(this)) == null) {
                intercepted = this;
            }
            c = intercepted;
        }
        return intercepted;
    }

    @Override
    public ve.j_2 getContext() {
        ve.j_2 context = b;
        o_2.c(context);
        return context;
    }

    public d_2(ve.f_2 completion) {
        // A null completion leaves the context null.
        this(completion, completion != null ? completion.getContext() : null);
    }
}
