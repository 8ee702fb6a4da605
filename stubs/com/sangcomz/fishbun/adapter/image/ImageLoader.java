// A small working replacement for the picker library's image loader type, written from
// GlideImageLoader, which implements it.
package com.sangcomz.fishbun.adapter.image;

import android.net.Uri;
import android.widget.ImageView;

public interface ImageLoader {

    void loadCenterInside(ImageView imageView, Uri imagePath);

    void loadCenterCrop(ImageView imageView, Uri imagePath);
}
