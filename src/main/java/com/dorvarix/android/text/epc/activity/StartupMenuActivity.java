/*
 * Shows four guideline pictures full screen in a GuidelineGallery and closes when the close button
 * or the back key is pressed. Both exits share one rule: if the first-init preference from
 * PreferencesUtils reads as true, MainActivity is started first, and the screen then finishes in
 * either case.
 */
package com.dorvarix.android.text.epc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.GuidelineGallery;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StartupMenuActivity extends BaseSlidingMenuFragmentActivity{

	
	public static int screenHeight = 0;
	// /定义手机的宽度
	public static int screenWidth = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup_menu);
		// The full-screen flag hides the status bar for this window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		GuidelineGallery ga = (GuidelineGallery) findViewById(R.id.mygallery);
		ga.setVerticalFadingEdgeEnabled(false);
		ga.setHorizontalFadingEdgeEnabled(false);
		// The same four pictures as UserGuildeActivity, one page each.
		List<Map<String, Object>> pages = new ArrayList<Map<String, Object>>();
		for (int image : new int[]{R.drawable.epc_userguideline_1, R.drawable.epc_userguideline_2,
				R.drawable.epc_userguideline_3, R.drawable.epc_userguideline_4}) {
			// Each page is an immutable one-entry map whose key "image" matches the from array
			// below, so SimpleAdapter sets that drawable id on R.id.imageView in each
			// user_guideline_fragment page.
			pages.add(Collections.<String, Object>singletonMap("image", image));
		}
		ga.setAdapter(new SimpleAdapter(this, pages, R.layout.user_guideline_fragment,
				new String[]{"image"}, new int[]{R.id.imageView}));
		ImageView close = (ImageView)findViewById(R.id.close_button);

		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// MainActivity opens only when the preference reads as true; otherwise finish
				// alone runs and this screen just closes.
				if (Boolean.valueOf(PreferencesUtils
						.getInstance(StartupMenuActivity.this).getFirstInit())){
				  Intent intent = new Intent(StartupMenuActivity.this,MainActivity.class);
				  startActivity(intent);}
				  finish();
			}
		});
	}
public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	if (Boolean.valueOf(PreferencesUtils
					.getInstance(StartupMenuActivity.this).getFirstInit())){
			  Intent intent = new Intent(StartupMenuActivity.this,MainActivity.class);
			  startActivity(intent);}
			  finish();
        }
		// False is returned for every key, including back after finish has run, and the superclass
		// onKeyDown is never called.
		return false;
        
}

}
