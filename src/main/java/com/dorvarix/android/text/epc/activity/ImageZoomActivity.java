/*
 * Shows the images of one article in a swipeable full-screen pager with a page counter and a
 * caption. onCreate parses prefix, image, articleId and type out of the url extra, then starts
 * ImageZoomListAsync with this activity as its delegate. The result arrives in getImageList, which
 * builds one image URL and one caption per qualifying entry and picks the start page.
 * initViewPager turns the URLs into ImageZoomFragment pages and keeps the counter and caption in
 * step with the visible page. imageSize and captionList are shared between these steps and grow
 * together with the page list.
 */
package com.dorvarix.android.text.epc.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvarix.android.text.epc.adapter.ArticleAdapter;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.base.ImageZoomListAsync;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.android.text.epc.widget.ExtendedViewPager;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageZoomActivity extends BaseSlidingMenuFragmentActivity implements AsyncResponse{
	private TextView totalImage,caption;
	private ImageView dialogClose;
	private String url = null;
	private String articleId = "";
	private String imageName = "";
	private String prefix = "";
	/**
	 * Number of pages built by getImageList; it is the total in the "N of M" counter.
	 */
	private int imageSize;
	private List<Object> imageList = new ArrayList<Object>();
	private String type = "";
	private String contentImport = null;
	/**
	 * Captions indexed by page position; filled in getImageList and read whenever a page is shown.
	 */
	private ArrayList<String> captionList = new ArrayList<>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.image_content);

		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			url = bundle.getString("url");
			contentImport = bundle.getString("contentImport");
			Log.d("test","contentImport = "+contentImport);
		}

		// The url extra is expected to hold prefix=, image=, articleId= and type= in that order,
		// separated by semicolons. Each value starts after its key (7, 6, 10 and 5 characters
		// long) and ends at the next key's semicolon, and type runs to the end. For example
		// "...prefix=P;image=a.jpg;articleId=12;type=t" yields P, a.jpg, 12 and t. Without the
		// extra, all four fields keep their empty defaults.
		if(url != null){
			prefix = url.substring(url.indexOf("prefix=")+7, url.indexOf(";image"));
			Log.d("test","prefix = "+prefix);
			imageName = url.substring(url.indexOf("image=")+6, url.indexOf(";articleId"));
			Log.d("test","imageName = "+imageName);
			articleId = url.substring(url.indexOf("articleId=")+10, url.indexOf(";type"));
			Log.d("test","articleId = "+articleId);
			type = url.substring(url.indexOf("type=")+5, url.length());
			Log.d("test","type = "+type);
		}


		dialogClose = (ImageView) findViewById(R.id.dialog_close);
		dialogClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	
		// Loads the article's image list off the main thread. Because delegate is set to this
		// activity before execute, the result comes back through getImageList.
		ImageZoomListAsync asyncImageList = new ImageZoomListAsync(articleId,ImageZoomActivity.this);
        asyncImageList.delegate = this;
        asyncImageList.execute(articleId, type);
	}

	/**
	 * Builds the page list from the loaded entries, each read as a map with imageType, imageName
	 * and caption keys. Only entries whose type is inlineimages, images or slideshow (any case)
	 * become pages, so imageSize, fragmentList and captionList grow one step at a time together.
	 */
	@Override
	public void getImageList(List<Object> imageList) {

        ArrayList<String> fragmentList = new ArrayList<>();
        imageSize = 0;
        int startPage = 0;
        Map<String, String> setArticleData = new HashMap<String, String>();
        boolean adjustList = true;

        // the "_600" image variant is not used for content import 007 or 001
		if("007".equals(contentImport) || "001".equals(contentImport)){
            adjustList = false;
        }
        Log.d("test","need 600? "+adjustList);

        for (Map<String, Object> entry : (List<Map<String, Object>>) (Object) imageList) {
			String caption = "";
			String localImageName = "";
				
				if(entry.get("imageType").toString().equalsIgnoreCase("inlineimages")
						|| entry.get("imageType").toString().equalsIgnoreCase("images")
						|| entry.get("imageType").toString().equalsIgnoreCase("slideshow")){
					localImageName = entry.get("imageName").toString();
                    // When the _600 variant is in use, both the entry name and the requested
                    // imageName are rewritten so they can be compared: "a.jpg" becomes
                    // "a_600.jpg", and names that already contain _600 stay as they are.
                    if(adjustList){
                        if(!localImageName.contains("_600")){
                            String[] name = localImageName.split("\\.");
                            localImageName = name[0]+"_600."+name[1];
                        }
                        if(!imageName.contains("_600")){
                            String[] name = imageName.split("\\.");
                            imageName = name[0]+"_600."+name[1];
                        }
                    }
                    Log.d("test","localImageName = "+localImageName+" imageName = "+imageName);

					if(prefix.startsWith("http://")){
						fragmentList.add(prefix+localImageName);
					}else{
						fragmentList.add(prefix+"/"+localImageName);
					}
					
					// startPage is the page the viewer opens on. It is 0 when nothing matches, and the
					// last match wins when several do.
					if(imageName.equals(localImageName)){
						startPage = imageSize;
                    }
					caption = entry.get("caption").toString();
                    captionList.add(caption);
					imageSize ++;
				}
			}

		initViewPager(fragmentList,startPage);
	}

	/**
	 * Creates one pager page per URL, shows the counter and caption for startPage, and opens the
	 * pager on that page.
	 */
	private void initViewPager(ArrayList<String> list,int startPage) {

		
		List<Fragment> fragments = getFragments(list);
		ArticleAdapter adapter = new ArticleAdapter(getSupportFragmentManager(), fragments);
		
		totalImage = (TextView) findViewById(R.id.total_image);
        // The counter is 1-based: startPage 2 with 7 images shows "3 of 7".
        totalImage.setText((startPage+1)+" of "+imageSize);
        caption = (TextView) findViewById(R.id.caption);
        // get(startPage) relies on exactly one caption being added per page.
        if(captionList != null && !captionList.isEmpty()) {
            caption.setText(captionList.get(startPage));
        }
		
		ExtendedViewPager viewpager = (ExtendedViewPager) findViewById(R.id.viewpager);
		viewpager.setAdapter(adapter);
		viewpager.setCurrentItem(startPage);
		// Keeps the counter and caption in step with the page the user swipes to, using the same
		// position index as captionList.
		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				ImageZoomActivity.this.totalImage.setText((position+1)+" of "+imageSize);
                ImageZoomActivity.this.caption.setText(captionList.get(position));
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});

	}

	/**
	 * Wraps each URL in an ImageZoomFragment in list order, so a page's position matches its URL
	 * and caption positions.
	 */
	private List<Fragment> getFragments(ArrayList<String> list) {

		List<Fragment> fList = new ArrayList<Fragment>();
		

		for (String image : list) {
			fList.add(ImageZoomFragment.newInstence(image));
		}
		return fList;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Log.d("test","item id = "+id);
	    if (id == android.R.id.home) {
            finish();
            return true;
        }

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		finish();       
	}

	@Override
	public void processFinish(Map<String, Object> output) {

	}

	@Override
	public void objectFinish(Map<String, Object> output, String output2) {

	}

	@Override
	public void listFinish(ArrayList<Map<String, Object>> output) {

	}

	@Override
	public void DownloadFinish(Boolean output) {
		
	}
}
