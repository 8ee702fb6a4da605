// A small working replacement for the picker library's picker presenter, written from
// PickerAdapter: each call does its work on the picker's activity.
package com.sangcomz.fishbun.ui.picker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sangcomz.fishbun.Fishbun;

import java.io.File;

public class PickerPresenter {

    static final int TAKE_PICTURE = 128;

    private final PickerActivity activity;
    Uri takenPicture;

    public PickerPresenter(PickerActivity activity) {
        this.activity = activity;
    }

    /** Closes the picker; the picks stay in Fishbun's selected images. */
    public void finishActivity() {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    public void updateSelectedCount(int count) {
        activity.setTitle(activity.albumTitle + " (" + count + "/" + Fishbun.getInstance().getMaxCount() + ")");
    }

    /** A new picture is picked too while there is room for it. */
    public void onImageAdded(Uri imagePath) {
        Fishbun config = Fishbun.getInstance();
        if (config.getSelectedImages().size() < config.getMaxCount()) {
            config.getSelectedImages().add(imagePath);
        }
        updateSelectedCount(config.getSelectedImages().size());
    }

    /** True when the camera may be used; otherwise asks for it and gives false. */
    public boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, TAKE_PICTURE);
        return false;
    }

    /** Asks the camera for a picture, saved under the album's folder. */
    public void takePicture(Activity activity, String albumTitle) {
        File folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), albumTitle);
        folder.mkdirs();
        takenPicture = Uri.fromFile(new File(folder, "JPEG_" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, takenPicture);
        activity.startActivityForResult(intent, TAKE_PICTURE);
    }
}
