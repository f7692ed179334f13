/*
 * Shows a swipeable series of four guide images and closes when the close button is tapped. The
 * first close sets the "userGuideline" flag in the default shared preferences and opens
 * MainActivity. Once that flag is set, closing only finishes this screen.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.dorvarix.android.text.epc.adapter.CustomPagerAdapter;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.List;

public class UserGuildeActivity extends Activity {
    public CustomPagerAdapter mCustomPagerAdapter;
    public ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_guideline);
        initViewPager();
    }

    /**
     * Builds the image list, attaches it to the pager and wires the close button. It is called
     * from onCreate after setContentView, because every findViewById here needs that layout.
     */
    public void initViewPager(){
        List<Integer> images = new ArrayList<>();
        images.add(R.drawable.epc_userguideline_1);
        images.add(R.drawable.epc_userguideline_2);
        images.add(R.drawable.epc_userguideline_3);
        images.add(R.drawable.epc_userguideline_4);
        mCustomPagerAdapter = new CustomPagerAdapter(this, images);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(mCustomPagerAdapter);


        final ImageView button = (ImageView) findViewById(R.id.close_button);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                // The flag is saved with commit(), which writes synchronously, before MainActivity
                // starts, so a later read sees true. finish() runs on every tap, so on later
                // visits the screen just closes back to whatever lies beneath it.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                if(!sharedPrefs.getBoolean("userGuideline",false)){
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("userGuideline", true);
                    editor.commit();
                    Intent newActivity = new Intent(UserGuildeActivity.this, MainActivity.class);
                    startActivity(newActivity);
                }
                UserGuildeActivity.this.finish();

            }
        });
    }

}
