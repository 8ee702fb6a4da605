/*
 * Exercises the picker screen under Robolectric. The run writes three solid-colour PNGs to the
 * app's files directory, then puts them on the shared Fishbun configuration together with a limit
 * of two, the limit message and the camera tile, and builds the picker. Every interaction clicks a
 * view inside a grid cell and then settles the main looper. show prints each picture's file name,
 * its count label and whether its thumbnail has loaded. show maps grid position p to image p - 1
 * of the configured list, so it relies on that list matching the grid.
 */
package com.sangcomz.fishbun;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sangcomz.fishbun.image.glide.GlideImageLoader;
import com.sangcomz.fishbun.ui.detail.DetailActivity;
import com.sangcomz.fishbun.ui.picker.PickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The picker's example: uses the picker as its caller does, with a few pictures that it writes, and
 * prints the picks, the limit's message, a picture taken with the camera tile and the detail page.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerExample {

    @Test
    public void run() throws Exception {
        // Fishbun.getInstance is shared, so every setting made here applies to the picker built
        // below.
        Fishbun config = Fishbun.getInstance();
        config.setImageLoader(new GlideImageLoader());
        // Position 0 of the grid is the camera tile, so red sits at 1, green at 2 and blue at 3.
        config.setPickerImages(new Uri[]{picture("red", Color.RED), picture("green", Color.GREEN), picture("blue", Color.BLUE)});
        config.setMaxCount(2);
        config.setMessageLimitReached("You can pick 2 pictures");
        config.setCamera(true);
        // setup runs create, start, resume and visible, so the grid is laid out and its view
        // holders exist.
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class).setup().get();
        // The grid is taken to be the first child of the content frame.
        RecyclerView grid = (RecyclerView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        show(picker, grid);

        System.out.println("-> pick blue, then red");
        // Clicking a cell's count button picks it, and clicking it again unpicks it; blue is
        // picked before red.
        click(grid, 3, R.id.btn_thumb_count);
        click(grid, 1, R.id.btn_thumb_count);
        show(picker, grid);
        System.out.println("-> pick green");
        // Two pictures are already picked and the limit is 2, so this third pick is where the
        // limit message is expected.
        click(grid, 2, R.id.btn_thumb_count);
        TextView snackbar = picker.findViewById(com.google.android.material.R.id.snackbar_text);
        // Prints "none" when no snackbar text view is in the hierarchy.
        System.out.println("snackbar: " + (snackbar == null ? "none" : snackbar.getText()));
        System.out.println("-> unpick blue");
        click(grid, 3, R.id.btn_thumb_count);
        show(picker, grid);

        System.out.println("-> take a picture with the camera tile");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(grid, 0, R.id.rel_header_area);
        // The camera tile starts an activity whose intent carries the output path in EXTRA_OUTPUT.
        Intent camera = shadowOf(picker).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera app by writing a yellow picture to that path before the result is
        // delivered.
        write(new File(output.getPath()), Color.YELLOW);
        // RESULT_OK comes with no data intent, because the picture already sits in the output
        // file.
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        show(picker, grid);

        System.out.println("-> open green's detail");
        // Green is now at position 3 because the taken picture occupies a cell before it.
        click(grid, 3, R.id.img_thumb_image);
        Intent detailIntent = shadowOf(picker).getNextStartedActivity();
        // The detail activity is built from the intent the picker started, so it gets the picker's
        // extras.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, detailIntent).setup().get();
        ViewPager pager = (ViewPager) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        settle();
        // The page index is also used as an index into the configured images, to print the shown
        // picture's file name.
        System.out.println("detail: page " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount() + ", "
                + config.getPickerImages()[pager.getCurrentItem()].getLastPathSegment());
    }

    static Uri picture(String name, int color) throws IOException {
        // Files are named after the colour, for example red.png under the files directory.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".png");
        write(file, color);
        return Uri.fromFile(file);
    }

    static void write(File file, int color) throws IOException {
        // mkdirs also creates the folders of the camera output path, which may not exist yet.
        file.getParentFile().mkdirs();
        // A 64x64 bitmap filled with one colour; PNG is lossless, so the quality of 100 has no
        // effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void click(RecyclerView grid, int position, int viewId) throws InterruptedException {
        // The position must have a laid-out view holder; an off-screen position gives null and a
        // NullPointerException.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        settle();
    }

    /** Runs the animations and Glide's loads to their end. */
    static void settle() throws InterruptedException {
        // Five rounds of 100 ms real sleep and 300 ms looper time, 1.5 s of looper time in all;
        // the sleeps give work off the main thread time to finish.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private static void show(Activity picker, RecyclerView grid) {
        // The line starts with the activity's title and a colon.
        StringBuilder line = new StringBuilder(picker.getTitle() + ":");
        Uri[] images = Fishbun.getInstance().getPickerImages();
        // Starts at 1 to skip the camera tile.
        for (int position = 1; position < grid.getAdapter().getItemCount(); position++) {
            View item = grid.findViewHolderForAdapterPosition(position).itemView;
            CharSequence label = item.findViewById(R.id.btn_thumb_count).getContentDescription();
            // A thumbnail counts as loaded once its ImageView holds a drawable.
            boolean loaded = ((android.widget.ImageView) item.findViewById(R.id.img_thumb_image)).getDrawable() != null;
            // Gives, for example, blue.png#1 for a labelled picture, or red.png(not loaded) when
            // there is no label and no drawable.
            line.append(" ").append(images[position - 1].getLastPathSegment())
                    .append(label == null ? "" : "#" + label).append(loaded ? "" : "(not loaded)");
        }
        System.out.println(line);
    }
}
