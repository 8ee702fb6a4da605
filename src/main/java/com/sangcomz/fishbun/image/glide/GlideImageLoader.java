/*
 * Implements the library's ImageLoader with Glide: loadCenterInside fits the whole image in the
 * view, as DetailPagerAdapter uses for pages, and loadCenterCrop fills the view by cropping, as
 * PickerAdapter uses for thumbnails.
 */
package com.sangcomz.fishbun.image.glide;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sangcomz.fishbun.adapter.image.ImageLoader;

public final class GlideImageLoader implements ImageLoader {
    @Override
    public void loadCenterInside(ImageView imageView, Uri imagePath) {
        RequestOptions requestOptions = new RequestOptions().centerInside();

        // Glide.with ties the request to the lifecycle of the view's context.
        Glide.with(imageView.getContext())
                .load(imagePath)
                .apply(requestOptions)
                .into(imageView);
    }

    @Override
    public void loadCenterCrop(ImageView imageView, Uri imagePath) {
        RequestOptions requestOptions = new RequestOptions().centerCrop();

        Glide.with(imageView.getContext())
                .load(imagePath)
                .apply(requestOptions)
                .into(imageView);
    }
}
