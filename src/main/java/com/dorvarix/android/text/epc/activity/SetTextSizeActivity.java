/*
 * Lets the user set the article text size with a discrete seek bar, and previews it live in a
 * WebView that shows fixed sample text. The size is stored as a WebView text-zoom percentage, and
 * the seek bar works in tenths of it, so progress 12 means zoom 120. onCreate gets preferences
 * before calling initWebView and initView, and initWebView must run first. It reads the stored
 * size before initView may replace the 99999 marker with 100.
 */
package com.dorvarix.android.text.epc.activity;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SetTextSizeActivity extends BaseSlidingMenuFragmentActivity {

    private ImageView headerback;
    private TextView headerLogo;
    private TextView textSizeIcon;
    private DiscreteSeekBar discreteSeekBar;
    /**
     * Preview only: its WebSettings are kept in websettings so the seek-bar listener can change
     * the zoom without looking the view up again.
     */
    private WebView textSizePreview;
    private LinearLayout textSize;
    private WebSettings websettings;
    private EpcApp application;
    private PreferencesUtils preferencesUtils;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_subpage);
        application = (EpcApp) getApplication();
        preferencesUtils = PreferencesUtils.getInstance(this);
        initWebView();
        initView();
    }

    private void initWebView() {
        textSizePreview = (WebView) findViewById(R.id.textSizePreview);
        // UTF-8 is given both in the MIME type and as the encoding argument, so the non-ASCII
        // sample text is decoded with the same charset.
        textSizePreview.loadData(
                "<html><body>" +
                        "這是文章內文字體調整示範。請因應閣下手機或平板機屏幕大小與個人喜好，調整適合的文字字體大小，實際效果將即時顯示在本欄內。<br><br>"+
                        "注意，文字字體大小調節僅適用文章內文上。" +
                        "</body></html>",
                "text/html; charset=utf-8",
                "utf-8");
        int articleTextSize = preferencesUtils.getArticleTextSize();
        websettings = textSizePreview.getSettings();
        // 99999 means no size saved yet: keep the WebView's default zoom
        if (articleTextSize==99999){
            articleTextSize = websettings.getTextZoom();
        }
        // This applies only to the preview's own settings. Articles elsewhere get the size only
        // from the saved preference.
        websettings.setTextZoom(articleTextSize);
    }

    private void initView() {
        final Resources resources = getResources();
        headerLogo = (TextView) findViewById(R.id.header_logo_button);
        headerLogo.setText(resources.getText(R.string.text_size));
        textSize = (LinearLayout) findViewById(R.id.textSize);
        textSize.setVisibility(View.VISIBLE);
        headerback = (ImageView) findViewById(R.id.header_back);
        headerback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        textSizeIcon = (TextView) findViewById(R.id.textSizeIcon);
        Typeface font = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
        textSizeIcon.setTypeface(font);
        textSizeIcon.setText(String.valueOf('\ue920'));
        discreteSeekBar = (DiscreteSeekBar) findViewById(R.id.textSizeSeek);
        Log.d("test","text size = " + preferencesUtils.getArticleTextSize());
        // Progress is the stored percentage divided by ten with integer division, so 130 gives 13
        // and 125 gives 12. When no size is saved, 100 is stored and the seek bar keeps the
        // progress set by its layout.
        if(preferencesUtils.getArticleTextSize()!=99999) {
            discreteSeekBar.setProgress(preferencesUtils.getArticleTextSize()/10);
        }else {
            preferencesUtils.setArticleTextSize(100);


        }
        // The listener is attached after the initial setProgress, so that call neither saves nor
        // tracks anything. It does not check fromUser, so every reported change is saved.
        discreteSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                Log.d("test", "seek bar value = " + value);
                // Each step is scaled by ten before saving and applying, so value 11 becomes zoom
                // 110. The analytics label carries the raw step value, not the percentage.
                preferencesUtils.setArticleTextSize(value * 10);
                websettings.setTextZoom(value * 10);

                application.trackEvent(SetTextSizeActivity.this,
                        getResources().getString(R.string.ga_category_setting),
                        getResources().getString(R.string.ga_action_font_size),
                        String.valueOf(value));
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });




    }

}
