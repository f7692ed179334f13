/*
 * Shows web-page ads inside dialogs and sizes an inline banner web view to fit the screen.
 * showFullscreenAd and showAd each inflate ads_layout into a new Dialog, set up its WebView
 * through setWebView, load the given URL and make the close image cancel the dialog. Both store
 * that dialog in the shared static adsDialog, which hideAd cancels and clears. hasShownAd is
 * raised from a global-layout callback once the ad's web view has been laid out. setThumbAd
 * instead resizes a caller-supplied WebView so that a banner of a given logical size spans the
 * screen width.
 */
package com.dorvarix.android.text.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorvarix.android.flip.R;

public class AdUtil {
    /**
     * Holds the dialog most recently created by either show method. showAd cancels any earlier one
     * before replacing it, showFullscreenAd overwrites it without cancelling, and hideAd sets it
     * to null.
     */
    public static Dialog adsDialog;
    /**
     * Set to true from the web views' layout callbacks and never reset in this class.
     */
    public static boolean hasShownAd = false;

    /**
     * Full-screen variant that uses a black theme with no title bar. scale goes straight to
     * setInitialScale as a percentage, so 100 means 1:1. Any exception during setup is printed,
     * and the dialog may then not appear.
     */
    public static void showFullscreenAd(Activity context, String url, int scale) {
        try {
            adsDialog = new Dialog(context,
                    android.R.style.Theme_Black_NoTitleBar);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogContent = inflater.inflate(R.layout.ads_layout,
                    null);

            adsDialog.setContentView(dialogContent);
            // Being not cancelable, the dialog ignores back presses and outside touches, so only
            // the close image or hideAd closes it.
            adsDialog.setCancelable(false);

            final WebView adsWebView = (WebView) dialogContent.findViewById(R.id.adsWebView);
            setWebView(adsWebView);
            adsWebView.setPadding(0, 0, 0, 0);
            adsWebView.setInitialScale(scale);

            final ViewTreeObserver viewTreeObserver = adsWebView.getViewTreeObserver();
            // The listener runs on every layout pass of the view tree, so hasShownAd is set each
            // time, not only the first.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean isFirst = true;
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    hasShownAd = true;
                    if (isFirst) {
                        isFirst = false;
                    }
                }
            });

            adsWebView.loadUrl(url);

            ImageView closeImageView = (ImageView) dialogContent.findViewById(R.id.closeImageView);
            // Any touch event, including the initial down, cancels the dialog, and returning true
            // consumes it.
            closeImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    adsDialog.cancel();
                    return true;
                }
            });
            adsDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Popup variant that sizes the dialog window to the logical ad size, scaled to fit the screen
     * less a 64-pixel margin per axis. After the first layout it shrinks the web view to a
     * multiple of 8 pixels and zooms the page so that logicalWidth fills it. Any exception ends
     * setup without a message.
     */
    public static void showAd(Activity context, String url, final int logicalWidth, final int logicalHeight) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        try {
            // The usable area leaves 64 pixels in total per axis, so a 1080x1920 screen gives
            // 1016x1856.
            final float maxWidth = metrics.widthPixels - (float) 64;
            final float maxHeight = metrics.heightPixels - (float) 64;

            // Cancels a dialog left over from an earlier call, so that only one is tracked.
            if (adsDialog != null) {
                adsDialog.cancel();
            }
            adsDialog = new Dialog(context);
            // This must come before setContentView, because requesting a window feature after the
            // content is set throws.
            adsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogContent = inflater.inflate(R.layout.ads_layout,
                    null);

            adsDialog.setContentView(dialogContent);
            adsDialog.setCancelable(false);

            final WebView popupAdsWebView = (WebView) dialogContent.findViewById(R.id.adsWebView);
            popupAdsWebView.getSettings().setLayoutAlgorithm(
                    WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            setWebView(popupAdsWebView);

            // Keeps link navigation inside this web view instead of handing it to an external
            // browser.
            popupAdsWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            // Scale the ad to fit the screen, rounded down to a multiple of 0.25
            float ratio = Math.min(maxWidth / logicalWidth, maxHeight / logicalHeight);
            // Example: a 320x480 ad on 1016x1856 gives min(3.175, 3.866) = 3.175. Subtracting
            // 3.175 % 0.25 = 0.175 leaves 3.0, so the window becomes 960x1440. A ratio below 0.25
            // rounds to 0 and gives a zero-size window.
            ratio = (float) (ratio - (ratio % 0.25));
            adsDialog.getWindow().setLayout((int)(logicalWidth * ratio), (int)(logicalHeight * ratio));


            final ViewTreeObserver viewTreeObserver = popupAdsWebView.getViewTreeObserver();
            // Acts only on the first layout pass, when the web view first has a measured size from
            // the window set above.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean isFirst = true;
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (isFirst) {
                        isFirst = false;
                        hasShownAd = true;
                        float width = popupAdsWebView.getWidth();
                        float height = popupAdsWebView.getHeight();;
                        // Round the web view size down to a multiple of 8 pixels
                        width = width - (width % 8);
                        height = height - (height % 8);
                        Log.i("AdUtil", "soso Width: "+String.valueOf(width));
                        Log.i("AdUtil", "soso Height: "+String.valueOf(height));
                        // The rounded size replaces the web view's layout params, and the centring
                        // rules take effect only under a RelativeLayout parent. Example: a
                        // measured 957x1437 becomes 952x1432.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        params.addRule(RelativeLayout.CENTER_VERTICAL);
                        popupAdsWebView.setLayoutParams(params);
                        // This is the zoom percentage that makes logicalWidth page pixels span the
                        // view. For example, 952 / 320 * 100 = 297.5, which is truncated to 297.
                        popupAdsWebView.setInitialScale((int) ((width / logicalWidth) * 100));
                    }
                }
            });

            popupAdsWebView.loadUrl(url);

            ImageView closeImageView = (ImageView) dialogContent.findViewById(R.id.closeImageView);
            closeImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    adsDialog.cancel();
                    return true;
                }
            });

            // Returning true consumes every key event, so the dialog ignores all keys except back,
            // which cancels it.
            adsDialog.setOnKeyListener(new  DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        adsDialog.cancel();
                    }
                    return true;
                }
            });
            adsDialog.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Cancels whichever dialog was created last and clears the reference, so a later showAd has
     * nothing to cancel.
     */
    public static void hideAd() {
        if (adsDialog != null) {
            adsDialog.cancel();
            adsDialog = null;
        }
    }

    /**
     * Shared web view setup, called by all ad paths: it enables JavaScript and hides both scroll
     * bars.
     */
    public static void setWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Sizes a banner web view to the full screen width and scales its height by the same factor.
     * Null dimensions default to 1080x133. On a 720-pixel-wide screen, ratio = 1080/720 = 1.5 and
     * height = 133/1.5 = 88 pixels. The web view must already have layout params, because
     * getLayoutParams is dereferenced directly.
     */
    public static void setThumbAd(WebView webView, Activity context, Integer logicalWidth, Integer logicalHeight) {
        logicalWidth = logicalWidth == null ? 1080 : logicalWidth;
        logicalHeight = logicalHeight == null ? 133 : logicalHeight;

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float currentWidthPixels = metrics.widthPixels;

        float ratio = ((float) logicalWidth) / currentWidthPixels;

        int adHeightPixels = (int) (logicalHeight / ratio);

        ViewGroup.LayoutParams adsWebViewLayoutParams = webView.getLayoutParams();
        adsWebViewLayoutParams.width = (int) currentWidthPixels;
        adsWebViewLayoutParams.height = adHeightPixels;
        webView.setLayoutParams(adsWebViewLayoutParams);
        // Wide viewport together with overview mode lets the page zoom out to fit the view width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        setWebView(webView);
    }
}
