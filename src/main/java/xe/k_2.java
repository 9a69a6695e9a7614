package xe;

import gf.b0_2;
import gf.o_2;

public abstract class k_2 extends j_2 implements gf.j_2 {
    private final int b;

    public k_2(int arity, ve.f_2 completion) {
        super(completion);
        this.b = arity;
    }

    @Override
    public int g() {
        return b;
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
