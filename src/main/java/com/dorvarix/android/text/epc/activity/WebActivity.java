/*
 * In-app browser that loads the url extra into a WebView with JavaScript, app cache and form
 * saving enabled. It keeps every link inside that WebView and shows a progress bar until loading
 * reaches 100. The header back icon and the hardware back key step through the WebView's history;
 * the close icon finishes, and the back key also finishes once there is no history left. It plugs
 * into BaseSlidingMenuFragmentActivity by overriding the base class's setContentView hook with the
 * web layout.
 */
package com.dorvarix.android.text.epc.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.ps.text.R;

public class WebActivity extends BaseSlidingMenuFragmentActivity {
    private EpcApp application;
    protected TextView article_closeButton;
    protected TextView article_backButton;
    private String url;
    private WebView webView;
    private String title = "";
    private ProgressBar progressBar;
    private ImageView header_refresh;

    /**
     * Supplies activity_web to the base class through its no-argument setContentView hook.
     */
    @Override
    public void setContentView() {
        super.setContentView(R.layout.activity_web);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (EpcApp) getApplication();

        // The intent must carry extras with a "url" entry; getExtras() returning null would throw
        // here.
        url = this.getIntent().getExtras().getString("url");

        // initView must run first, because initListener attaches listeners to the buttons that
        // initView looks up.
        initView();
        initListener();

    }


    private void initView() {

        article_closeButton = (TextView) findViewById(R.id.header_back);
        // The icons come from a bundled icon font, so each button's text is a single private-use
        // character drawn in that font.
        Typeface hketIconFont = Typeface.createFromAsset(getAssets(), "hket-icon.ttf");
        article_closeButton.setTypeface(hketIconFont);
        article_closeButton.setText(String.valueOf((char) 0xe901));

        article_backButton = (TextView) findViewById(R.id.header_web_back);
        article_backButton.setTypeface(hketIconFont);
        article_backButton.setText(String.valueOf((char) 0xe903));

        webView = (WebView) findViewById(R.id.webView);

        header_refresh = (ImageView) findViewById(R.id.header_refresh);
        // Hidden; nothing on this screen reloads the page.
        header_refresh.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        webView.setWebViewClient(mWebViewClient);
        webView.setWebChromeClient(mWebChromeClient);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setDefaultTextEncodingName("utf-8");


        // disable to long click copy action
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                // Returning true consumes the long press, so the WebView's own selection and copy
                // menu never opens.
                return true;
            }
        });

        // Loaded after both clients are set, so the first page already goes through them.
        webView.loadUrl(url);

    }

    private void initListener() {
        article_backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no history this does nothing, whereas the back key closes the screen in
                // that case.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        article_closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    /**
     * Field initialisers run before onCreate, so both clients exist when initView attaches them.
     * The bar hides at exactly 100 and shows again for any later load below 100.
     */
    WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int progress) {

            progressBar.setProgress(progress);
            progressBar.setVisibility(progressBar.getProgress() == 100 ? View.GONE : View.VISIBLE);
        }

    };

    /**
     * Sends every link into this same WebView instead of handing it to another app.
     */
    WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true; // then it is not handled by default action
        }

    };

    /**
     * Only the back key is intercepted: it goes back one page when possible and otherwise closes
     * the screen, and returning true stops the default back handling. Other keys fall through to
     * the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
