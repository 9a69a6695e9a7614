package app.ads;

import android.content.Context;


import java.util.function.Function;

/**
 * Function adapter that passes each input, along with the stored baseUrl and context, to
 * AppUtils.resolveFeatureValue.
 */
public final class ShareUrlFunction implements Function {
    public final String baseUrl;

    public final Context context;

    public ShareUrlFunction(String baseUrl, Context context) {
        this.baseUrl = baseUrl;
        this.context = context;
    }

    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override
    public final Object apply(Object value) {
        // The input must be a String or null; any other type throws ClassCastException.
        return AppUtils.getFeatureIndex(this.baseUrl, this.context, (String) value);
    }

    public Function compose(Function function) {
        return Function.super.compose(function);
    }
}
