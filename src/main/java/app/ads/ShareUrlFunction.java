/*
 * Wraps AppUtils.resolveFeatureColor as a raw java.util.function.Function with a fixed feature and
 * context. andThen and compose only defer to Function's default methods.
 */
package app.ads;

import android.content.Context;


import java.util.function.Function;

/**
 * Function adapter that passes each input, along with the stored feature and context, to
 * AppUtils.resolveFeatureColor.
 */
public final class ShareUrlFunction implements Function {
    public final String feature;

    public final Context context;

    public ShareUrlFunction(String feature, Context context) {
        this.feature = feature;
        this.context = context;
    }

    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override
    public final Object apply(Object value) {
        // Any input that is not a String makes this cast throw ClassCastException; null passes
        // through.
        return AppUtils.resolveFeatureColor(this.feature, this.context, (String) value);
    }

    public Function compose(Function function) {
        return Function.super.compose(function);
    }
}
