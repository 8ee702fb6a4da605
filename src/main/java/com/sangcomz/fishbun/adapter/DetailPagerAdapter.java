/*
 * Pages through a fixed array of image URIs, one inflated detail_item per page, loading each into
 * a TouchImageView with the image loader from the Fishbun singleton. ViewPager calls
 * instantiateItem and destroyItem as pages scroll, and the page view itself serves as the key
 * object.
 */
package com.sangcomz.fishbun.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sangcomz.fishbun.Fishbun;
import com.sangcomz.fishbun.R;
import com.sangcomz.fishbun.adapter.image.ImageLoader;
import com.sangcomz.fishbun.util.TouchImageView;

public final class DetailPagerAdapter extends PagerAdapter {

    private final LayoutInflater inflater;
    private final Uri[] uriList;
    private final Fishbun config;

    public DetailPagerAdapter(LayoutInflater inflater, Uri[] uriArr) {
        this.inflater = inflater;
        this.uriList = uriArr;
        this.config = Fishbun.getInstance();
    }

    @Override
    public int getCount() {
        return this.uriList.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup viewGroup, int position) {
        // Inflated without attaching and then added by hand, so the returned view is the page
        // itself.
        View itemView = this.inflater.inflate(R.layout.detail_item, viewGroup, false);
        viewGroup.addView(itemView);
        ImageLoader imageLoader = this.config.getImageLoader();
        // With no loader set, the page stays blank.
        if (imageLoader != null) {
            TouchImageView touchImageView = itemView.findViewById(R.id.img_detail_image);
            imageLoader.loadCenterInside(touchImageView, this.uriList[position]);
        }
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup viewGroup, int position, @NonNull Object obj) {
        if (viewGroup instanceof ViewPager) {
            // The cast requires the root of detail_item to be a ConstraintLayout.
            viewGroup.removeView((ConstraintLayout) obj);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
        // instantiateItem returns the view itself, so a page matches its key only by equality with
        // that view.
        return view.equals(obj);
    }
}
