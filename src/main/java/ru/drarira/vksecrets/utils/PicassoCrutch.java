package ru.drarira.vksecrets.utils;

import android.content.Context;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import ru.drarira.vksecrets.loging.L;

/**
 * Loads avatars into RoundedImageView. Picasso's fade-in draws through its own drawable, which
 * RoundedImageView can't round while the animation runs, so images are set without fading.
 */
public class PicassoCrutch {

    /**
     * A null or empty url clears the view (and cancels a load still running for it, so a recycled
     * row does not get the previous user's picture).
     */
    public static void loadRoundedImage(Context context, String url, RoundedImageView imageView) {
        if (context == null || imageView == null) return;

        Picasso picasso = Picasso.with(context);
        if (url == null || url.trim().isEmpty()) {
            picasso.cancelRequest(imageView);
            imageView.setImageDrawable(null);
            return;
        }

        try {
            picasso.load(url)
                    .noFade()
                    .into(imageView);
        } catch (Exception e) {
            L.d("can't load image url = " + url + " error = " + e);
        }
    }
}
