// A small working replacement for the picker library's settings (the rest of that library is not in
// this repository), written from what the adapters call: one instance, whose values whoever opens
// the picker sets.
package com.sangcomz.fishbun;

import android.graphics.Color;
import android.net.Uri;

import com.sangcomz.fishbun.adapter.image.ImageLoader;

import java.util.ArrayList;

public final class Fishbun {

    private static Fishbun instance;

    private ImageLoader imageLoader;
    private final ArrayList<Uri> selectedImages = new ArrayList<>();
    private Uri[] pickerImages;
    private int maxCount = 10;
    private String messageLimitReached = "";
    private boolean automaticClose = false;
    private boolean camera = false;
    private boolean useDetailView = true;

    public static Fishbun getInstance() {
        if (instance == null) {
            instance = new Fishbun();
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public ArrayList<Uri> getSelectedImages() {
        return selectedImages;
    }

    public Uri[] getPickerImages() {
        return pickerImages;
    }

    public void setPickerImages(Uri[] pickerImages) {
        this.pickerImages = pickerImages;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public String getMessageLimitReached() {
        return messageLimitReached;
    }

    public void setMessageLimitReached(String messageLimitReached) {
        this.messageLimitReached = messageLimitReached;
    }

    public boolean isAutomaticClose() {
        return automaticClose;
    }

    public void setAutomaticClose(boolean automaticClose) {
        this.automaticClose = automaticClose;
    }

    public boolean isCamera() {
        return camera;
    }

    public void setCamera(boolean camera) {
        this.camera = camera;
    }

    public boolean isUseDetailView() {
        return useDetailView;
    }

    public void setUseDetailView(boolean useDetailView) {
        this.useDetailView = useDetailView;
    }

    /**
     * The count circle, text and stroke colours are fixed values in this stub and have no setters,
     * while the picker library lets whoever opens the picker set its count colours.
     */
    public int getCountCircleColor() {
        return 0xFF1565C0;
    }

    public int getCountTextColor() {
        return Color.WHITE;
    }

    public int getCountStrokeColor() {
        return Color.WHITE;
    }
}
