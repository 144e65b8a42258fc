/*
 * Stand-in for pl.droidsonroids.gif's android-gif-drawable (see GifDrawable): only the member the
 * app calls, under the library's name.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * An ImageView whose android:src, when it is a GIF, is shown through a GifDrawable.
 */
public class GifImageView extends ImageView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int id = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (id != 0) {
            try {
                setImageDrawable(new GifDrawable(getResources(), id));
            } catch (IOException | Resources.NotFoundException e) {
                // not a GIF: the drawable ImageView loaded stays
            }
        }
    }
}
