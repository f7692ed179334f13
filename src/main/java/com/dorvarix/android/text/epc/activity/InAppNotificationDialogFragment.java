/*
 * Shows an in-app notification page in a WebView inside a dialog that the back key cannot close.
 * The URL comes from newInstance and is reread in onCreate. onResume widens the window to 98
 * percent of the screen, and onCreateView wires the close button, a "not today" checkbox stored
 * through PreferencesUtils, and the WebView. Link handling depends on the platform: on API 24 and
 * later, redirects stay in the WebView and other links open in an external app, while on older
 * versions a flag set by the first touch decides. An SSL error cancels the load and dismisses the
 * dialog.
 */
package com.dorvarix.android.text.epc.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.util.DateUtils;
import com.dorvarix.ps.text.R;

import java.util.Date;

public class InAppNotificationDialogFragment extends DialogFragment {
    private String url;
    /**
     * Becomes true on the first touch-down inside the WebView and is never cleared. The pre-API-24
     * link handler uses it to tell user taps from automatic redirects.
     */
    private boolean notRedirect = false;

    /**
     * The URL is also kept in the arguments bundle, so a recreated dialog loads it again.
     */
    public static InAppNotificationDialogFragment newInstance(String url){
        InAppNotificationDialogFragment fragment = new InAppNotificationDialogFragment();
        fragment.setUrl(url);
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
    }

    /**
     * The empty onBackPressed keeps the back key from closing the dialog, so only the close button
     * or an SSL error dismisses it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AppCompatDialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {

            }
        };
    }

    /**
     * The window size is set here because the dialog window exists by now. On a 1080-pixel-wide
     * display the width becomes (int)(1080*0.98) = 1058, the height wraps the content, and the
     * dialog is centered.
     */
    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        Point size = new Point();
        WindowManager windowManager = window.getWindowManager();
        windowManager.getDefaultDisplay().getSize(size);
        int width = size.x;
        int widthS = (int) (width*0.98);
        window.setLayout(widthS, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_fragment_inapp,container,false);
        ImageView close = (ImageView) view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        final PreferencesUtils preferencesUtils = PreferencesUtils.getInstance(getContext());
        final AppCompatCheckBox todayNotShowCheck = (AppCompatCheckBox) view
                .findViewById(R.id.todayNotShowCheck);
        // Checking the box stores today's date formatted as yyyyMMdd, and unchecking it stores an
        // empty string, both through setTodayNotShow.
        todayNotShowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(todayNotShowCheck.isChecked()){
                    preferencesUtils.setTodayNotShow(DateUtils.dateToString(new Date(),"yyyyMMdd"));
                    Log.d("inApp", "today not show is checked"+" "+DateUtils.dateToString(new Date(),"yyyyMMdd")+" "+preferencesUtils.getTodayNotShow());
                }else{
                    preferencesUtils.setTodayNotShow("");
                    Log.d("inApp", "today not show is not checked");
                }
            }
        });
        WebView webView = (WebView) view.findViewById(R.id.inAppUrl);
        webView.loadUrl(url);
        // Returning true consumes the long click, so the WebView's own long-press handling does
        // not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // Returns false so the WebView still receives the touch; the only effect here is setting
        // notRedirect on ACTION_DOWN.
        webView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.getId() == R.id.inAppUrl && motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    Log.i("inApp", "notRedirect have change");
                    notRedirect =true;
                }
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.i("inApp", "shouldOverrideUrlLoading "+url);
                // Redirects load inside the WebView. Any other navigation is handed to an external
                // app through ACTION_VIEW, and if no app can handle it the link is only logged.
                // Returning true in every case stops the WebView from loading the URL itself.
                if(request.isRedirect()){
                    Log.i("inApp","isRedirect");
                    view.loadUrl(request.getUrl().toString());
                }else{
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString())));
                    } catch (ActivityNotFoundException e) {
                        Log.w("inApp", "no app for " + request.getUrl());
                    }
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("inApp", "shouldOverrideUrlLoading lower API"+url);
                // Before any touch, navigation is treated as a redirect and loaded in place. After
                // the user has touched the page, it opens externally, as on newer APIs.
                if(notRedirect){
                    Log.d("inApp", "notRedirect"+url);
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.w("inApp", "no app for " + url);
                    }
                }else{
                    Log.i("inApp", "lower API isRedirect");
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("inApp", "onPageStarted "+url);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("inApp", "onPageFinished "+url);
            }

            // The load is cancelled instead of proceeding, and the whole dialog closes.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.i("inApp", "have ss error");
                handler.cancel();
                dismiss();
            }
        });
        return view;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
