package com.dorvarix.android.text.epc.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Callback of the loading tasks (ArticleAsyncTask, HomeListAsync, RelatedStocksAsyncTask,
 * ImageZoomListAsync). A task holds one as its public delegate and calls the method that matches
 * the kind of answer it loaded, on the main thread.
 */
public interface AsyncResponse {

    /** One article or object answer, from ArticleAsyncTask. */
    void processFinish(Map<String, Object> mObj);

    /** A list answer, from HomeListAsync. */
    void listFinish(ArrayList<Map<String, Object>> mList);

    /** An answer with the type it was requested as, from RelatedStocksAsyncTask. */
    void objectFinish(Map<String, Object> mObj, String type);

    /** The image list of an article, from ImageZoomListAsync. */
    void getImageList(List<Object> mObj);

    /** The end of a download, true when it finished. */
    void DownloadFinish(Boolean DownloadFinish);
}
