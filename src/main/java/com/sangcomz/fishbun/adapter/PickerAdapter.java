/*
 * Binds the image picker grid: an optional camera header at position 0, then one thumbnail per URI
 * in Fishbun's picker images. Selection lives in Fishbun's selected-images list. Tapping a count
 * button, or a thumbnail when detail view is off, calls toggleSelection, which edits that list,
 * sets the badge, scales the thumbnail and reports the count to PickerPresenter. With detail view
 * on, a thumbnail tap opens DetailActivity instead. setAnimationEndListener must be called before
 * a user can deselect, because the deselect animation calls that listener.
 */
package com.sangcomz.fishbun.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.sangcomz.fishbun.Fishbun;
import com.sangcomz.fishbun.R;
import com.sangcomz.fishbun.common.Constants;
import com.sangcomz.fishbun.ui.detail.DetailActivity;
import com.sangcomz.fishbun.ui.picker.PickerActivity;
import com.sangcomz.fishbun.ui.picker.PickerPresenter;
import com.sangcomz.fishbun.util.RadioWithTextButton;

import java.util.ArrayList;
import java.util.Collections;

public class PickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private AnimationEndListener mAnimationEndListener;
    private PickerPresenter mPickerPresenter;
    private String albumTitle;

    private Fishbun config;

    public PickerAdapter(PickerPresenter pickerPresenter, String albumTitle) {
        this.mPickerPresenter = pickerPresenter;
        this.albumTitle = albumTitle;
        this.config = Fishbun.getInstance();
    }

    private void updateCountLabel(int countChecked, ThumbViewHolder holder) {
        // countChecked is the index in the selected list, or −1; the badge shows it 1-based, e.g.
        // index 2 shows "3".
        if (countChecked != -1) {
            animateSelection(holder.thumbImage, true, false);
            setCountText(holder.countButton, String.valueOf(countChecked + 1));
        } else {
            animateSelection(holder.thumbImage, false, false);
        }
    }

    private void toggleSelection(View itemView, Uri uri) {
        ArrayList<Uri> pathList = config.getSelectedImages();
        boolean isAdded = pathList.contains(uri);

        // At the limit only additions are blocked: with max 5 and 5 selected, an unselected
        // thumbnail shows the message while a selected one can still be removed.
        if (config.getMaxCount() == pathList.size() && !isAdded) {
            Snackbar.make(itemView, config.getMessageLimitReached(), Snackbar.LENGTH_SHORT).show();
            return;
        }

        ImageView thumbImage = itemView.findViewById(R.id.img_thumb_image);
        RadioWithTextButton countButton = itemView.findViewById(R.id.btn_thumb_count);
        // Removal clears only this thumbnail's badge; the deselect animation's end action then
        // calls the AnimationEndListener.
        if (isAdded) {
            pathList.remove(uri);
            countButton.unselect();
            animateSelection(thumbImage, false, true);
        } else {
            animateSelection(thumbImage, true, true);
            pathList.add(uri);
            // Closes the picker as soon as an addition reaches the maximum, when automatic close
            // is on.
            if(config.isAutomaticClose() && config.getMaxCount() == pathList.size()) {
                mPickerPresenter.finishActivity();
            }
            // The URI was appended last, so the list size is its 1-based order.
            setCountText(countButton, String.valueOf(pathList.size()));
        }
        mPickerPresenter.updateSelectedCount(pathList.size());
    }

    private void animateSelection(View itemView, final boolean isSelected, boolean animate) {
        // A duration of 0 lets rebinding show the saved state at once; the end action still runs
        // but does nothing because animate is false.
        final int duration = animate ? 200 : 0;
        // Selected thumbnails shrink to 80% and deselected ones return to full size.
        float targetScale = isSelected ? 0.8f : 1f;
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(itemView);
        animator.setDuration(duration);
        animator.withStartAction(new Runnable() {
            @Override
            public void run() {
            }
        });

        animator.scaleX(targetScale);
        animator.scaleY(targetScale);
        animator.withEndAction(new Runnable() {
            @Override
            public void run() {
                if (animate) {
                    if(!isSelected)
                        mAnimationEndListener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }

    @Override
    public int getItemCount() {
        int itemCount;
        // Count = image count, plus one for the camera header; e.g. 10 images with camera gives
        // 11, and no images with camera gives 1 (the header only).
        if (config.getPickerImages() == null) {
            itemCount = 0;
        } else {
            itemCount = config.getPickerImages().length;
        }

        if (config.isCamera()) {
            itemCount++;
        } else {
            if(config.getPickerImages() == null){
                return 0;
            }
        }
        return itemCount;
    }

    public void addImage(Uri imagePath) {
        ArrayList<Uri> pathList = new ArrayList<>();
        // Copies into a list so the new capture can go first; e.g. [a, b] plus c becomes [c, a,
        // b].
        Collections.addAll(pathList, config.getPickerImages());
        pathList.add(0, imagePath);
        config.setPickerImages(pathList.toArray(new Uri[pathList.size()]));
        // A full refresh is needed because every existing position shifts by one.
        notifyDataSetChanged();
        mPickerPresenter.onImageAdded(imagePath);
    }

    /**
     * Sets a checked thumbnail's look without animation; for a single-pick limit, a check icon
     * replaces the number.
     */
    public void updateCheck(ImageView thumbImage, RadioWithTextButton countButton, String countText, boolean isChecked) {
        if (isChecked) {
            animateSelection(thumbImage, isChecked, false);
            if (config.getMaxCount() == 1) {
                countButton.setDrawable(ContextCompat.getDrawable(countButton.getContext(), R.drawable.ic_done_white_24dp));
            } else {
                countButton.setText(countText);
            }
        } else {
            // Unchecking clears only the button; the thumbnail's scale is left as it is.
            countButton.unselect();
        }
    }

    public void setAnimationEndListener(AnimationEndListener animationEndListener) {
        this.mAnimationEndListener = animationEndListener;
    }

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    public void setCountText(RadioWithTextButton radioWithTextButton, String countText) {
        // With a maximum of 1 an order number says nothing, so a check icon is shown.
        if (config.getMaxCount() == 1) {
            radioWithTextButton.setDrawable(ContextCompat.getDrawable(radioWithTextButton.getContext(), R.drawable.ic_done_white_24dp));
        } else {
            radioWithTextButton.setText(countText);
        }

    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && config.isCamera()) {
            // Integer.MIN_VALUE marks the header; every other position uses the default type.
            return Integer.MIN_VALUE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == Integer.MIN_VALUE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item, parent, false);

            return new HeaderViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumb_item, parent, false);
        return new ThumbViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {

            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.headerArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPickerPresenter.checkCameraPermission())
                        mPickerPresenter.takePicture((Activity) headerHolder.headerArea.getContext(), albumTitle);
                }
            });
        }
        if (holder instanceof ThumbViewHolder) {

            if (config.isCamera()) {
                // Skips the header; e.g. with camera on, adapter position 3 maps to image index 2.
                position--;
            }

            final ThumbViewHolder thumbHolder = (ThumbViewHolder) holder;
            final Uri uri = config.getPickerImages()[position];
            final Context itemContext = thumbHolder.itemView.getContext();
            final int positionForListener = position;
            // Tags the recycled view with its current URI.
            thumbHolder.itemView.setTag(uri);
            // Holders are recycled, so the badge is cleared before the selection state is
            // restored.
            thumbHolder.countButton.unselect();
            thumbHolder.countButton.setCircleColor(config.getCountCircleColor());
            thumbHolder.countButton.setTextColor(config.getCountTextColor());
            thumbHolder.countButton.setStrokeColor(config.getCountStrokeColor());

            // Restores the saved selection without animation.
            updateCountLabel(config.getSelectedImages().indexOf(uri), thumbHolder);

            if (uri != null && thumbHolder.thumbImage != null) {
                Fishbun.getInstance().getImageLoader().loadCenterCrop(thumbHolder.thumbImage, uri);
            }

            thumbHolder.countButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(thumbHolder.itemView, uri);
                }
            });

            thumbHolder.thumbImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (config.isUseDetailView()) {
                        if (itemContext instanceof PickerActivity) {
                            PickerActivity activity = (PickerActivity) itemContext;
                            Intent intent = new Intent(activity, DetailActivity.class);
                            // Passes the image index, without the header offset, so it indexes the
                            // picker images directly.
                            intent.putExtra(Constants.BundleKey.POSITION.name(), positionForListener);
                            activity.startActivityForResult(intent, 130);
                        }
                    } else {
                        toggleSelection(thumbHolder.itemView, uri);
                    }
                }
            });
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout headerArea;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerArea = itemView.findViewById(R.id.rel_header_area);
        }
    }

    public class ThumbViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbImage;
        RadioWithTextButton countButton;
        View itemView;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            thumbImage = itemView.findViewById(R.id.img_thumb_image);
            countButton = itemView.findViewById(R.id.btn_thumb_count);
        }
    }
}
