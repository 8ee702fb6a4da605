/*
 * Tests the picker grid and detail pager with native graphics, so Glide decodes real bitmaps from
 * solid-colour pictures made by PickerExample. The activities read their settings from the Fishbun
 * singleton, which settings resets before every test. Each test then opens a screen, taps item
 * views through click and waits with settle before reading labels, the selection list, results or
 * pixels.
 */
package com.sangcomz.fishbun;

import static com.sangcomz.fishbun.PickerExample.click;
import static com.sangcomz.fishbun.PickerExample.picture;
import static com.sangcomz.fishbun.PickerExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sangcomz.fishbun.common.Constants;
import com.sangcomz.fishbun.image.glide.GlideImageLoader;
import com.sangcomz.fishbun.ui.detail.DetailActivity;
import com.sangcomz.fishbun.ui.picker.PickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerAdapterTest {

    /**
     * This is the same instance the activities read, and it outlives a single test.
     */
    private final Fishbun config = Fishbun.getInstance();
    private Uri[] images;
    private PickerActivity picker;
    private RecyclerView grid;

    @Before
    public void settings() throws Exception {
        images = new Uri[]{picture("a", Color.RED), picture("b", Color.GREEN), picture("c", Color.BLUE)};
        config.setImageLoader(new GlideImageLoader());
        config.setPickerImages(images);
        // The singleton keeps the selection list across tests, so it is emptied here, and every
        // flag a test changes is set back.
        config.getSelectedImages().clear();
        // A limit of 2 makes the third pick the one refused.
        config.setMaxCount(2);
        config.setMessageLimitReached("limit");
        config.setAutomaticClose(false);
        config.setCamera(false);
        config.setUseDetailView(true);
    }

    private void open() {
        picker = Robolectric.buildActivity(PickerActivity.class).setup().get();
        grid = (RecyclerView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
    }

    private CharSequence label(int position) {
        // The count button's content description holds the pick number and is null for an unpicked
        // picture.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_thumb_count).getContentDescription();
    }

    @Test
    public void pickingNumbersTheLabelsAndUnpickingRenumbers() throws Exception {
        open();
        click(grid, 2, R.id.btn_thumb_count);
        click(grid, 0, R.id.btn_thumb_count);
        // Numbers follow pick order, not grid order: position 2, picked first, is 1, position 0 is
        // 2, and the list keeps that order.
        assertEquals("1", label(2));
        assertEquals("2", label(0));
        assertEquals(List.of(images[2], images[0]), config.getSelectedImages());

        click(grid, 2, R.id.btn_thumb_count);
        // Unpicking the first pick clears its label and moves position 0 down from 2 to 1.
        assertNull(label(2));
        assertEquals("1", label(0));
        assertEquals(List.of(images[0]), config.getSelectedImages());
    }

    @Test
    public void atTheLimitASnackbarShowsTheMessageAndNothingIsAdded() throws Exception {
        open();
        click(grid, 0, R.id.btn_thumb_count);
        click(grid, 1, R.id.btn_thumb_count);
        // Two picks reach the limit without a message; only the refused third pick shows one.
        assertNull(picker.findViewById(com.google.android.material.R.id.snackbar_text));
        click(grid, 2, R.id.btn_thumb_count);
        TextView snackbar = picker.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("limit", snackbar.getText().toString());
        assertEquals(2, config.getSelectedImages().size());
        assertNull(label(2));
    }

    @Test
    public void automaticCloseFinishesOnTheLastPick() throws Exception {
        config.setAutomaticClose(true);
        open();
        click(grid, 0, R.id.btn_thumb_count);
        assertTrue(!picker.isFinishing());
        click(grid, 1, R.id.btn_thumb_count);
        // With a limit of 2, the second pick closes the screen with RESULT_OK.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void theCameraTileShiftsThePicturesAndATakenPictureComesFirst() throws Exception {
        config.setCamera(true);
        open();
        // Three pictures plus the camera tile at position 0, so position 1 is images[0].
        assertEquals(4, grid.getAdapter().getItemCount());
        click(grid, 1, R.id.btn_thumb_count);
        assertEquals(List.of(images[0]), config.getSelectedImages());

        // With the permission granted, tapping the tile starts the capture intent checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(grid, 0, R.id.rel_header_area);
        Intent camera = shadowOf(picker).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri taken = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is written before the result is delivered so the new picture can load.
        PickerExample.write(new java.io.File(taken.getPath()), Color.YELLOW);
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        // The taken picture goes to the front, so the grid reads tile, taken, images[0]; the old
        // pick at position 2 keeps 1, and the taken one is picked second with 2.
        assertEquals(taken, config.getPickerImages()[0]);
        assertEquals(images[0], config.getPickerImages()[1]);
        assertEquals("2", label(1));
        assertEquals("1", label(2));
    }

    @Test
    public void aThumbnailOpensTheDetailViewAtItsPositionOrPicksWithoutIt() throws Exception {
        config.setCamera(true);
        open();
        click(grid, 2, R.id.img_thumb_image);
        Intent detail = shadowOf(picker).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // Position 2 is picture 1 because the camera tile takes position 0; opening the detail
        // view selects nothing.
        assertEquals(1, detail.getIntExtra(Constants.BundleKey.POSITION.name(), -1));
        assertTrue(config.getSelectedImages().isEmpty());

        config.setUseDetailView(false);
        click(grid, 2, R.id.img_thumb_image);
        // Without the detail view, the same tap picks images[1] instead.
        assertEquals(List.of(images[1]), config.getSelectedImages());
    }

    @Test
    public void theDetailPagerShowsOnePageAPictureAtThePosition() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra(Constants.BundleKey.POSITION.name(), 2);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        // This lets Glide finish, so the page's ImageView checked below has a drawable.
        settle();
        // There is one page per picker picture, three here, opened at the POSITION extra.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(((ImageView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.img_detail_image)).getDrawable());
    }

    @Test
    public void glidePutsThePictureIntoTheThumbnail() throws Exception {
        open();
        settle();
        ImageView thumbnail = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_thumb_image);
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // The picture is a solid colour, so the centre pixel shows it whatever scaling or cropping
        // the thumbnail applies.
        assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
