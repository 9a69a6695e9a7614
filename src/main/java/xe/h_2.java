package xe;

import gf.o_2;

public abstract class h_2 {
    public static final ve.f_2 a(ve.f_2 completion) {
        // Returns its argument unchanged; b and c do nothing beyond the o_2.f call.
        o_2.f(completion, "completion");
        return completion;
    }

    public static final void b(ve.f_2 frame) {
        o_2.f(frame, "frame");
    }

    public static final void c(ve.f_2 frame) {
        o_2.f(frame, "frame");
    }
}
