// A small working replacement for the picker library's picker screen, written from PickerAdapter:
// a grid of the picker images through PickerAdapter. Its title is the album title; an animated
// unpick renumbers the grid, and a picture taken with the camera tile is added to it.
package com.sangcomz.fishbun.ui.picker;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sangcomz.fishbun.Fishbun;
import com.sangcomz.fishbun.adapter.PickerAdapter;

public class PickerActivity extends AppCompatActivity {

    String albumTitle;
    PickerPresenter presenter;
    PickerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        albumTitle = String.valueOf(getTitle());
        presenter = new PickerPresenter(this);
        adapter = new PickerAdapter(presenter, albumTitle);
        adapter.setAnimationEndListener(adapter::notifyDataSetChanged);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(adapter);
        setContentView(grid);
        presenter.updateSelectedCount(Fishbun.getInstance().getSelectedImages().size());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PickerPresenter.TAKE_PICTURE && resultCode == RESULT_OK) {
            adapter.addImage(presenter.takenPicture);
        }
    }
}
