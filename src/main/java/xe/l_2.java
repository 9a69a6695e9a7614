package xe;

import gf.b0_2;
import gf.o_2;

/**
 * Same as k_2, but it extends d_2 and so keeps the completion's context and interception.
 */
public abstract class l_2 extends d_2 implements gf.j_2 {
    private final int d;

    public l_2(int arity, ve.f_2 completion) {
        super(completion);
        this.d = arity;
    }

    @Override
    public int g() {
        return d;
    }

    @Override
    public String toString() {
        // Without F(), it is rendered as a lambda through b0_2.g; otherwise it uses the superclass
        // format.
        if (F() == null) {
            String rendered = b0_2.g(this);
            o_2.e(rendered, "renderLambdaToString(...)");
            return rendered;
        }
        return super.toString();
    }
}
