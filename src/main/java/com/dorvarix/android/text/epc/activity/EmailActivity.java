/*
 * Lists emails in a ListView. updateWithConnection replaces emailLists with the result from
 * EmailDao, and setData wraps whatever emailLists holds in a new EmailAdapter. The back button's
 * target depends on the toMain extra.
 */
package com.dorvarix.android.text.epc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dorvarix.android.text.base.BaseActivity;
import com.dorvarix.android.text.epc.adapter.EmailAdapter;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.dao.EmailDao;
import com.dorvarix.android.text.epc.model.Email;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.List;

public class EmailActivity extends BaseSlidingMenuFragmentActivity {

    private ListView emailListView;
    /**
     * Starts empty so setData always has a non-null list, even before any load.
     */
    private List<Email> emailLists = new ArrayList<Email>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the extra is absent. When true, back opens MainActivity before
        // finishing, so leaving this screen lands on the main screen.
        final boolean toMain = getIntent().getBooleanExtra("toMain", false);
        View back = findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (toMain) {
                    Intent intent = new Intent();
                    intent.setClass(EmailActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }
        });

        emailListView = (ListView) findViewById(R.id.email_listView);
        // Starts the base class's update task; the list is loaded through the overrides below.
        new BaseActivity.UpdateAsyncTask().execute();
    }

    @Override
    public void setContentView() {
        super.setContentView(R.layout.activity_email);
    }

    @Override
    public void updateWithConnection(boolean isBasicView) {
        emailLists = EmailDao.getInstance(this).getEmail();
    }

    @Override
    public void setData() {
        // A fresh adapter is built on each call, so the view always reflects the current
        // emailLists reference.
        EmailAdapter adapter = new EmailAdapter(this, emailLists);
        emailListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        PreferencesUtils.getInstance(this);
        super.onResume();
    }
}
