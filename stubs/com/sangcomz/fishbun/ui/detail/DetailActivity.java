// A small working replacement for the picker library's detail screen, written from PickerAdapter and
// DetailPagerAdapter: a pager over the picker images, opened at the position it is started with.
package com.sangcomz.fishbun.ui.detail;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.sangcomz.fishbun.Fishbun;
import com.sangcomz.fishbun.adapter.DetailPagerAdapter;
import com.sangcomz.fishbun.common.Constants;

public class DetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new DetailPagerAdapter(getLayoutInflater(), Fishbun.getInstance().getPickerImages()));
        pager.setCurrentItem(getIntent().getIntExtra(Constants.BundleKey.POSITION.name(), 0), false);
        setContentView(pager);
    }
}
