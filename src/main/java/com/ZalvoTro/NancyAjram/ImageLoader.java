/*
 * Decodes the drawable at full size on the calling thread and sets it as the view's bitmap.
 */
package com.ZalvoTro.NancyAjram;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/** Loads a screen's background image. */
final class ImageLoader {
    private ImageLoader() {
    }

    static void loadInto(ImageView view, Resources resources, int drawableId) {
        view.setImageBitmap(BitmapFactory.decodeResource(resources, drawableId));
    }
}
