/*
 * Lists stored Email items with a title, the content and a delete button, keeping a ViewHolder in
 * each row's tag so rows can be reused. Binding a row sets that email's status to "Yes" and saves
 * it through EmailDao. Pressing delete removes the email from the in-memory list, refreshes the
 * list and deletes the email from storage on a background AsyncTask.
 */
package com.dorvarix.android.text.epc.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvarix.android.text.epc.dao.EmailDao;
import com.dorvarix.android.text.epc.model.Email;
import com.dorvarix.ps.text.R;

import java.util.List;

public class EmailAdapter extends BaseAdapter {

    private List<Email> emailLists;
    private Context context;

    LayoutInflater layoutInflater;

    public EmailAdapter(Context context, List<Email> emailLists) {
        this.context = context;
        this.emailLists = emailLists;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return emailLists.size();
    }

    @Override
    public Object getItem(int position) {
        return emailLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered; the holder kept in the tag
        // saves repeating the findViewById lookups on later binds.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = layoutInflater.inflate(R.layout.item_email_layout, null);
            holder.emailTitle = (TextView) convertView.findViewById(R.id.email_title);
            holder.emailContent = (TextView) convertView.findViewById(R.id.email_content);
            holder.emailDelete = (ImageView) convertView.findViewById(R.id.email_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Email email = emailLists.get(position);
        if (email != null) {
            holder.emailTitle.setText(email.getTitle());
            holder.emailTitle.getPaint().setFakeBoldText(true);
            holder.emailContent.setText(email.getContent());
            EmailDao emailDao = EmailDao.getInstance(context);
            // Every bind of a non-null email writes the status back through the DAO on the UI
            // thread, so the update runs again each time the row scrolls back into view.
            email.setStatus("Yes");
            emailDao.updateEmail(email);
        }
        holder.emailDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email captured for this bind is removed, not the position, so a later shift
                // in positions cannot change which item goes. The list is changed and refreshed at
                // once so the row disappears right away, while the storage delete runs in the
                // background.
                emailLists.remove(email);
                new DeleteEmailAsynctask().execute(email);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private final class ViewHolder {
        public TextView emailTitle;
        public TextView emailContent;
        public ImageView emailDelete;
    }

    private class DeleteEmailAsynctask extends AsyncTask<Email, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Email... params) {
            EmailDao emailDao = EmailDao.getInstance(context);
            emailDao.deleteEmail(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

        }
    }
}
