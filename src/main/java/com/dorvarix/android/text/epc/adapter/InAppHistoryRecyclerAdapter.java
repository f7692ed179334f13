/*
 * Lists in-app notification history entries, each held as a string-keyed map, in a RecyclerView.
 * Binding fills the headline, description, date, url and id text views from the map. Clicking a
 * row reads the url and id back from those views, dismisses any open notification dialog and shows
 * a new dialog for the url. It then sends a background request that marks the notification as
 * read.
 */
package com.dorvarix.android.text.epc.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvarix.android.text.epc.activity.InAppNotificationDialogFragment;
import com.dorvarix.android.text.epc.base.NotificationAsyncTask;
import com.dorvarix.ps.text.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class InAppHistoryRecyclerAdapter extends RecyclerView.Adapter<InAppHistoryRecyclerAdapter.NormalTextViewHolder> {
    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private ArrayList<Map<String, Object>> response;

    public InAppHistoryRecyclerAdapter(Context context, ArrayList<Map<String, Object>> response) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        this.response = response;
    }

    @Override
    public NormalTextViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        final View view = mLayoutInflater.inflate(R.layout.inapp_history_item, viewGroup, false);
        return new NormalTextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NormalTextViewHolder normalTextViewHolder, int position) {
        // Values are compared with the text "null", so a title that prints as "null" shows a fixed
        // fallback headline and such a description shows empty text. The title, description, url
        // and id keys must be present, because each value is converted with toString.
        if (!response.get(position).get("title").toString().equals("null"))
            normalTextViewHolder.headline.setText(response.get(position).get("title").toString());
        else
            normalTextViewHolder.headline.setText("沒有標題");
        if (!response.get(position).get("description").toString().equals("null"))
            normalTextViewHolder.description.setText(response.get(position).get("description").toString());
        else
            normalTextViewHolder.description.setText("");
        normalTextViewHolder.url.setText(response.get(position).get("url").toString());
        normalTextViewHolder.id.setText(response.get(position).get("id").toString());

        // startTimes must be a Long holding epoch milliseconds. It is shown as the hour and minute
        // first, followed by the year, month and day separated by slashes.
        Date d = new Date((Long) response.get(position).get("startTimes"));
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm yyyy/MM/dd", Locale.ENGLISH);
        normalTextViewHolder.date.setText(sdf.format(d));
    }

    @Override
    public int getItemCount() {
        return response.size();
    }

    public static class NormalTextViewHolder extends RecyclerView.ViewHolder {
        TextView headline, description, date, url, id, dateIcon;

        Context mContext;
        NotificationAsyncTask.NotificationAsyncCallback notificationAsyncCallback;

        NormalTextViewHolder(View itemView) {
            super(itemView);
            headline = (TextView) itemView.findViewById(R.id.headline);
            description = (TextView) itemView.findViewById(R.id.description);
            date = (TextView) itemView.findViewById(R.id.date);
            dateIcon = (TextView) itemView.findViewById(R.id.dateIcon);
            // Loads the icon font from the app assets each time a holder is created and shows one
            // of its glyphs as the date icon.
            dateIcon.setTypeface(Typeface.createFromAsset(itemView.getContext().getAssets(), "hket-icon.ttf"));
            dateIcon.setText(String.valueOf('\uE912'));
            url = (TextView) itemView.findViewById(R.id.url);
            id = (TextView) itemView.findViewById(R.id.id);

            mContext = itemView.getContext();

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("NormalTextViewHolder", "onClick--> position = " + getPosition());
                    // The click handler casts the row's context to AppCompatActivity, because it
                    // needs that activity's support FragmentManager.
                    FragmentTransaction ft = ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction();

                    Fragment prev = ((AppCompatActivity) mContext).getSupportFragmentManager().findFragmentByTag("InAppNotification");
                    // Any open dialog that carries the same tag is dismissed first, so only one
                    // notification dialog is shown at a time.
                    if (prev != null) {
                        Log.d("inApp", "have prev dialog fragment");
                        DialogFragment df = (DialogFragment) prev;
                        df.dismiss();
                    }

                    // The transaction goes on the back stack, so popping the back stack removes
                    // the dialog again.
                    ft.addToBackStack(null);
                    InAppNotificationDialogFragment dialogFragment = InAppNotificationDialogFragment.newInstance(url.getText().toString());
                    dialogFragment.show(ft, "InAppNotification");

                    notificationAsyncCallback = new NotificationAsyncTask.NotificationAsyncCallback() {
                        @Override
                        public void notificationResponse(String result) {
                            Log.d("inApp", "inApp response = " + result);
                        }
                    };
                    // The ID placeholder is replaced with the row's id text and the READ
                    // placeholder with "true", which gives the request that marks this
                    // notification read. The callback only logs the server's reply.
                    String setInAppNotificationStatusUrl = "http://textapp.api.example/epcapp-app/text-api-epc/push/setInAppNotificationStatus?id=ID&read=READ"
                            .replace("ID", id.getText().toString());
                    setInAppNotificationStatusUrl = setInAppNotificationStatusUrl.replace("READ", "true");
                    Log.d("inApp", "set status url = " + setInAppNotificationStatusUrl);
                    // Runs on the thread pool executor, so this request can proceed alongside
                    // other AsyncTasks instead of waiting in the default serial queue.
                    new NotificationAsyncTask(notificationAsyncCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, setInAppNotificationStatusUrl);
                }
            });
        }
    }
}
