/*
 * Menu screen with a search box and shortcut buttons. The toggle picks the search kind: keyword
 * search sends the text to MainActivity with search extras, and stock search sends it as a code to
 * StockActivity. Both search kinds log an analytics event. While the search box has focus, the
 * search-type selector replaces the bottom buttons. A tap outside the box drops focus and hides
 * the keyboard. The notification, Facebook and desktop buttons log an event before closing, and
 * the Facebook and desktop buttons also open a link in an external viewer.
 */
package com.dorvarix.android.text.epc.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import belka.us.androidtoggleswitch.widgets.BaseToggleSwitch;
import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.widget.EditTextBackEvent;
import com.dorvarix.android.text.util.NetworkStateUtils;
import com.dorvarix.ps.text.R;

import mehdi.sakout.fancybuttons.FancyButton;

public class MenuActivity extends BaseSlidingMenuFragmentActivity {

    private FancyButton bookMarks;
    private FancyButton facebook;
    private FancyButton notification;
    private FancyButton desktop;
    private EditTextBackEvent searchView;
    private LinearLayout selectSearchType;
    private ToggleSwitch select;
    private TextView guillotine_hamburger ;
    private RelativeLayout setting;
    private LinearLayout buttomLayout;
    private FancyButton download;
    /**
     * Application object used for every trackEvent call on this screen.
     */
    private EpcApp application;
    private TextView clearButton;
    /**
     * True picks the article and video search through MainActivity, false the stock-code search
     * through StockActivity. It starts true, matching the first toggle.
     */
    private Boolean isKeyword;

    @Override
    public void setContentView() {
        super.setContentView(R.layout.setting);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the layout above the keyboard instead of covering it; the keyboard
        // stays hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        application = (EpcApp) getApplication();

        initView();
    }



    @Override
    public void finish() {
        super.finish();
        // No enter animation (0) for the screen shown next, and a fade-out for this one.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    public void initView() {

        setting = (RelativeLayout) findViewById(R.id.settingView);
        buttomLayout = (LinearLayout)findViewById(R.id.linearLayout2);


        selectSearchType = (LinearLayout)findViewById(R.id.selectSearchType) ;
        select = (ToggleSwitch)findViewById(R.id.select);
        isKeyword = true;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Each of the two toggles takes half the screen width; for example, 1080 px gives 540 px
        // each.
        select.setToggleWidth( width / 2);
        select.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // The first toggle searches articles and videos, the second a stock code.
                isKeyword = position == 0;
            }
        });


        guillotine_hamburger = (TextView) findViewById(R.id.guillotine_hamburger);

        // Icon font loaded from assets; the private-use code point set below is drawn as a glyph
        // from it.
        Typeface myFont = Typeface.createFromAsset(this.getAssets(), "hket-icon.ttf");
        guillotine_hamburger.setTypeface(myFont);
        guillotine_hamburger.setText(String.valueOf('\ue901'));

        guillotine_hamburger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The hamburger icon only closes the menu.
                finish();

            }
        });


        bookMarks = (FancyButton) findViewById(R.id.book_marks);

        bookMarks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Closes the menu without logging any tracking event.
                        finish();



                    }
                });

        notification = (FancyButton) findViewById(R.id.notification);


        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logs the note action under the right-drawer category with an empty label before
                // closing.
                application.trackEvent(MenuActivity.this, getResources().getString(R.string.ga_category_right_drawer), getResources().getString(R.string.ga_action_note), "");

                finish();


            }

        });

        facebook = (FancyButton) findViewById(R.id.facebook);


        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                application.trackEvent(MenuActivity.this, getResources().getString(R.string.ga_category_right_drawer), getResources().getString(R.string.ga_action_facebook), "");


                // ACTION_VIEW lets the system choose an app for the link taken from resources.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getResources().getString(R.string.facebook_link))));

                finish();


            }

        });

        desktop = (FancyButton) findViewById(R.id.desktop);

        desktop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                application.trackEvent(MenuActivity.this, getResources().getString(R.string.ga_category_right_drawer), getResources().getString(R.string.ga_action_desktop), "");


                // Opens the desktop site in an external viewer after logging the action.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.newsportal.example/")));
                finish();


            }
        });


        // The clear button is wired only if the layout contains it.
        if(this.findViewById(R.id.clearButton)!=null) {
            clearButton = (TextView) findViewById(R.id.clearButton);
            Typeface font = Typeface.createFromAsset(this.getAssets(), "hket-icon.ttf");
            clearButton.setTypeface(font);
            clearButton.setTextColor(ContextCompat.getColor(this,R.color.footer_not_select));

            clearButton.setText(String.valueOf('\ue911'));
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Emptying the text triggers onTextChanged with length 0, which hides the
                    // clear button again.
                    searchView.setText("");
                }
            });

        }
        // All search behaviour, including the touch handler on the setting view, is set up only
        // when the layout has a search box.
        if(this.findViewById(R.id.searchView)!=null) {
            searchView = (EditTextBackEvent) findViewById(R.id.searchView);
            searchView.addTextChangedListener(new TextWatcher() {

                @Override

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A non-empty box shows the clear button. INVISIBLE keeps its space, so the
                    // text field does not shift.
                    if (s.length()> 0) {

                        clearButton.setVisibility(View.VISIBLE);

                    } else if (s.length()<= 0) {


                        clearButton.setVisibility(View.INVISIBLE);
                    }

                }



                @Override
                public void afterTextChanged(Editable s) {
                }});



            searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                    // Only the send action is handled; other actions fall through to return false
                    // so the default handling runs.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {

                        // hide keyboard
                        // check Network connection first
                        if (NetworkStateUtils.isInternetConnected(MenuActivity.this)) {
                            searchView.clearFocus();
                            InputMethodManager imm = (InputMethodManager) exampleView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(exampleView.getWindowToken(), 0);

                            if (isKeyword) {

                                //send search keyword to MainActivity
                                String keywords = "文章及短片："+exampleView.getText().toString();
                                // The label prefixes the query with its search kind, so both kinds
                                // share one analytics action.
                                application.trackEvent(MenuActivity.this, getResources().getString(R.string.ga_category_search), getResources().getString(R.string.ga_action_common_search),keywords);
                                Intent Mainintent = new Intent(getApplicationContext(), MainActivity.class);
                                Mainintent.putExtra("tabsReplace", false);
                                Mainintent.putExtra("searchReplace", true);
                                Mainintent.putExtra("keyword", exampleView.getText().toString());
                                // NEW_TASK is set because the start goes through the application
                                // context, not through this activity.
                                Mainintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // MainActivity gets the search title as its header, and menuHeader
                                // false.
                                Mainintent.putExtra("headerName", getResources().getText(R.string.search).toString());
                                Mainintent.putExtra("menuHeader", false);
                                getApplicationContext().startActivity(Mainintent);
                            } else {

                                String stockID = "股票代碼："+exampleView.getText().toString();
                                application.trackEvent(MenuActivity.this, getResources().getString(R.string.ga_category_search), getResources().getString(R.string.ga_action_common_search),stockID);

                                //send search code to StockActivity
                                Intent Stockintent = new Intent(getApplicationContext(), StockActivity.class);
                                // StockActivity receives the raw text as "code", without the label
                                // prefix used for tracking.
                                Stockintent.putExtra("menuHeader", false);
                                Stockintent.putExtra("code", exampleView.getText().toString());
                                Stockintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplicationContext().startActivity(Stockintent);
                            }

                            // Closing the menu and returning true consumes the send action.
                            finish();
                            return true;


                        } else {
                            // Offline: the dialog is shown and the keyboard hidden, the menu stays
                            // open, and the method falls through to return false.
                            showOfflineDialog(searchView);
                            searchView.clearFocus();
                            InputMethodManager imm = (InputMethodManager) exampleView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(exampleView.getWindowToken(), 0);

                        }
                    }
                    return false;
                }
            });

            searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Focus swaps the bottom buttons (GONE, freeing their space) for the
                    // search-type selector.
                    if (hasFocus == true) {
                        Log.d("test", "on focus");
                        selectSearchType.setVisibility((View.VISIBLE));
                        buttomLayout.setVisibility((View.GONE));
                    } else {
                        Log.d("test", "lost focus");
                        selectSearchType.setVisibility((View.GONE));
                        buttomLayout.setVisibility((View.VISIBLE));
                    }
                }
            });


            // Taps anywhere on the settings view outside the search box drop its focus.
            setting.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (searchView.isFocused()) {
                            Rect outRect = new Rect();
                            searchView.getGlobalVisibleRect(outRect);

                            // Raw screen coordinates are compared with the global visible rect,
                            // since both use screen space. For example, a tap at y=900 below a box
                            // spanning 200–300 clears focus.
                            if (!outRect.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                                searchView.clearFocus();
                                InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }
                    }
                    // Returning false lets the touch continue to the views beneath.
                    return false;
                }
            });
        }


    }

}
