/*
 * The AsyncTask's background thread only hands the transfer to an outside executor and then waits
 * on its Future, checking once a second. download streams the response into the zip in 8 KB reads
 * and checks for interruption after each read. It turns the bytes read into whole percents, which
 * reportProgress publishes only when they change. onProgressUpdate and onPostExecute then call the
 * listeners on the main thread. Callers must set the executor, the set id and the listeners before
 * execute, because getZipFile and doInBackground read them.
 */
package com.dorvarix.android.text.epc.base;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Downloads one zip of a paper set: the "text" or the "images" part of set currentSetId for the
 * edition date given as destination. The URL is the first execute argument. The zip is written to
 * filesDir/iet_text/text/&lt;set&gt;/ or filesDir/iet_text/image/&lt;set&gt;/ as
 * &lt;date&gt;_&lt;set&gt;_&lt;type&gt;.zip, where the finish listener unpacks it.
 *
 * The transfer itself runs on the executor given with setsExecutor; shutting that executor down
 * with shutdownNow cancels it (a running transfer stops at its next read, a transfer not yet
 * started is never run). Progress goes to the progress listener in percent of the Content-Length,
 * or of the expected size in MB when the server sends none. When the task ends, whether the zip
 * arrived whole, failed or was cancelled, the finish listener is called once with the type and set
 * id. A download that did not complete leaves no zip or a partial one, which the listener's
 * unpacking rejects.
 */
public class DownloadAsyncTask extends AsyncTask<String, Integer, Boolean> {

    private static final String TAG = "DownloadAsyncTask";

    public interface OnProgressUpdateListener {
        void onUpdate(String setId, Integer progress);
    }

    public interface OnFinishListener {
        void onFinish(String type, String setId);
    }

    private final Context context;
    private final String type;
    private final String destination;
    /**
     * Expected size in MB. It is used only to estimate progress when the response carries no
     * Content-Length.
     */
    private final Double size;

    /**
     * Must be set before execute. Without it, submit throws inside doInBackground's try and the
     * task ends as failed.
     */
    private ExecutorService sExecutor;
    private String currentSetId;
    private OnProgressUpdateListener onProgressUpdateListener;
    private OnFinishListener onFinishListener;

    /**
     * Starts below every possible percent, so the first report, even 0, is published.
     */
    private int lastProgress = -1;

    /**
     * @param type        "text" or "images"
     * @param destination the edition date the zip belongs to
     * @param size        the expected size in MB
     */
    public DownloadAsyncTask(Context context, String type, String destination, Double size) {
        this.context = context;
        this.type = type;
        this.destination = destination;
        this.size = size;
    }

    public void setsExecutor(ExecutorService executor) {
        this.sExecutor = executor;
    }

    public void setCurrentSetId(String currentSetId) {
        this.currentSetId = currentSetId;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
        this.onProgressUpdateListener = listener;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.onFinishListener = listener;
    }

    private File getZipFile() {
        // Any type other than "images" (case ignored) goes to the text folder, while the file name
        // keeps type as given. Example: type "images", set "s" and destination "d" give
        // filesDir/iet_text/image/s/d_s_images.zip.
        String folder = type.equalsIgnoreCase("images") ? "image" : "text";
        File dir = new File(context.getFilesDir().getAbsolutePath() + "/iet_text/" + folder + "/" + currentSetId + "/");
        return new File(dir, destination + "_" + currentSetId + "_" + type + ".zip");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        final String url = params[0];
        final File zip = getZipFile();
        try {
            // FileOutputStream cannot create missing folders. The result is ignored because the
            // folder may already exist.
            zip.getParentFile().mkdirs();

            Future<Boolean> future = sExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return download(url, zip);
                }
            });
            while (true) {
                try {
                    // Returns download's result. An exception from download arrives as
                    // ExecutionException and a cancelled future as CancellationException; both end
                    // in the outer catch as false. Waiting one second at a time lets the loop
                    // check the executor between waits.
                    return future.get(1, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // shutdownNow drops a transfer that has not started; its future never ends.
                    if (sExecutor.isTerminated() && !future.isDone()) {
                        future.cancel(true);
                        Log.d(TAG, "cancelled before start: " + url);
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + url, e);
            return false;
        }
    }

    /**
     * Streams url into zip. Returns true when the whole body arrived, false when the thread was
     * interrupted first.
     */
    private boolean download(String fullURL, File zip) throws Exception {
        Log.d(TAG, "download " + fullURL + " to " + zip);
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(fullURL).openConnection();
        urlConnection.setConnectTimeout(30000);
        try {
            long total = urlConnection.getContentLength();
            if (total <= 0) {
                // Example: size 2.5 gives an estimate of 2621440 bytes.
                total = (long) (size * 1024 * 1024);
            }
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            OutputStream out = new FileOutputStream(zip);
            try {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // shutdownNow interrupts the worker thread. The flag is checked after every
                    // read, so the loop stops even while data keeps coming and leaves a partial
                    // zip.
                    if (Thread.currentThread().isInterrupted()) {
                        Log.d(TAG, "interrupted: " + fullURL);
                        return false;
                    }
                    out.write(buffer, 0, read);
                    downloaded += read;
                    if (total > 0) {
                        // Example: 1310720 of 2621440 bytes gives 50. The cap holds the value at
                        // 100 when the estimate is smaller than the real body.
                        reportProgress((int) Math.min(100, downloaded * 100 / total));
                    }
                }
                // Makes the listener end on 100 even when an estimated size was larger than the
                // body.
                reportProgress(100);
                return true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            urlConnection.disconnect();
        }
    }

    private void reportProgress(int progress) {
        // Many 8 KB reads fall within one percent. Publishing only changes keeps main-thread
        // updates to at most 101 per download.
        if (progress != lastProgress) {
            lastProgress = progress;
            publishProgress(progress);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (onProgressUpdateListener != null) {
            // Runs on the main thread. Passing the set id lets one listener follow several tasks.
            onProgressUpdateListener.onUpdate(currentSetId, values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // result is only logged. The listener gets no success flag and must judge the zip itself.
        Log.d(TAG, type + " of " + currentSetId + " downloaded: " + result);
        if (onFinishListener != null) {
            onFinishListener.onFinish(type, currentSetId);
        }
    }
}
