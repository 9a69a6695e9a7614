package xe;

public abstract class j_2 extends a_2 {
    public j_2(ve.f_2 completion) {
        super(completion);
        // A null completion is allowed; otherwise its context must be exactly ve.k_2.a.
        if (completion != null) {
            if (completion.getContext() != ve.k_2.a) {
                throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
            }
        }
    }

    @Override
    public ve.j_2 getContext() {
        return ve.k_2.a;
    }
}
