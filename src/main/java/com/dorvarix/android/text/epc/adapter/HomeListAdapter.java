/*
 * Shows home-feed articles held as string-keyed maps, using a larger layout for the first row and
 * the regular item layout for the rest. Each bind fills the headline, channel name and display
 * time from the map. It then adds a size suffix to the image file name and downloads the image on
 * a background task that sets the bitmap when done. addAll appends further results and refreshes
 * the list.
 */
package com.dorvarix.android.text.epc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvarix.android.text.util.StringUtils;
import com.dorvarix.ps.text.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeListAdapter extends BaseAdapter {

    private LayoutInflater myInflater;
    private ArrayList<Map<String, Object>> output;

    public HomeListAdapter(Context context, ArrayList<Map<String, Object>> output) {
        myInflater = LayoutInflater.from(context);
        this.output = output;
    }

    /**
     * Creates the backing list if it is null before appending, so results can be added to an
     * adapter built without a list; tmp itself must be non-null.
     */
    public void addAll(ArrayList<Map<String, Object>> tmp) {
        Log.v("this", tmp.size() + " resultsize");
        if (output == null) {
            output = new ArrayList<>();
        }

        output.addAll(tmp);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return output.size();
    }

    @Override
    public Object getItem(int position) {
        return output.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;

        // Position 0 always gets the first-item layout. convertView is not reused, so every call
        // inflates a new row.
        if (position == 0) {
            rowView = myInflater.inflate(R.layout.home_list_first_item, null);
        } else {
            rowView = myInflater.inflate(R.layout.home_list_item, null);
        }

        TextView nameView = (TextView) rowView.findViewById(R.id.name);
        TextView displayTimeView = (TextView) rowView.findViewById(R.id.displayTime);
        TextView channelView = (TextView) rowView.findViewById(R.id.channel);

        if (output.size() != 0) {

            Map<String, Object> tmp = output.get(position);

            nameView.setText(tmp.get("headline").toString());
            // text joins contentimport, label and the first author's name with " | ", skipping any
            // value that is null or prints as "null". For example, contentimport A and label B
            // give "A | B".
            String text = "";

            if (tmp.get("contentimport") != null) {
                text = text + tmp.get("contentimport").toString();
            }

            if (tmp.get("label") != null) {
                if (tmp.get("label") != null && !"null".equals(tmp.get("label").toString())) {
                    text = text + " | " + tmp.get("label").toString();
                }
            }

            if (tmp.get("articleAuthors") != null) {
                if (tmp.get("articleAuthors") != null && !"null".equals(tmp.get("articleAuthors").toString())) {
                    // articleAuthors is read as a list of maps, and only the authorName of its
                    // first entry is used.
                    text = text + " | " + ((Map<String, Object>) ((List<Object>) tmp.get("articleAuthors"))
                            .get(0)).get("authorName").toString();
                }
            }

            if (tmp.get("channelCode") != null) {
                channelView.setText(StringUtils.getChannelName(tmp.get("channelCode").toString()));
            }

            // The display time needs both the time string and the date string; if either is
            // missing, the field is left blank.
            if (tmp.get("publishTimeStr") != null && tmp.get("publishDateStr") != null) {
                displayTimeView
                        .setText(StringUtils.getDisplayDate(tmp.get("publishTimeStr").toString(), tmp.get("publishDateStr").toString()));
            } else {
                displayTimeView.setText("");
            }

            String imgname = tmp.get("imageName").toString();
            if (!"null".equals(imgname)) {
                // The name is split at dots and only its first two parts are kept, so "pic.jpg"
                // becomes "pic_600.jpg" for row 0 and "pic_135.jpg" for other rows. The download
                // URL is the prefix followed by that name.
                String[] tmps = imgname.split("\\.");
                // the first row shows the large image, the others the thumbnail
                if (position == 0) {
                    imgname = tmps[0] + "_600." + tmps[1];
                } else {
                    imgname = tmps[0] + "_135." + tmps[1];
                }

                String imgprefix = tmp.get("prefix").toString();

                new DownloadImageTask((ImageView) rowView.findViewById(R.id.imglogo))
                        .execute(new String[] { imgprefix + imgname });
            }
        }

        return rowView;
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Opens the URL stream and decodes it into a bitmap. On any failure the error is logged
         * and null is returned, and onPostExecute passes that null to the ImageView.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
