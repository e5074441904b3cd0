/*
 * Holds the message codes shared with the download threads, maps a MIME subtype to a file
 * extension, and lists finished downloads. Completed records whose file no longer exists on disk
 * are deleted from the database and dropped from the returned list.
 */
package solvonor.donwload;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Description:utils for util
 */
public class DownloadUtil {
    /**
     * Negative codes mark failures and positive ones success or progress; all serve as
     * Message.what values.
     */
    static final int FAIL_TARGET_LENGTH = -1;
    static final int FAIL_TARGET_UNKNOWN_TYPE = -2;
    static final int FAIL_DIRETORY_ERR = -3;
    static final int FAIL_NEW_FILE_ERR = -4;
    static final int FAIL_DOWNLOAD_THREAD = -5;
    static final int SUC_START_LOAD = 1;
    static final int SUC_THREAD_FINISH = 2;
    static final int DOWNLOAD_PROGRESS = 3;
    static final int UPDATE_PROGRESS = 4;
    static final String FLAG_APK = ".vnd.android.package-archive";
    static final String FLAG_MP3 = ".mp3";
    static final String FLAG_STREAM = ".octet-stream";

    /**
     * format file type
     *
     * @param mimeType mime type description
     */
    static String formatType(String mimeType) {
        // Exact matches only: ".vnd.android.package-archive" becomes ".apk", while ".octet-stream"
        // or any other value is returned unchanged.
        if (FLAG_APK.equals(mimeType)) {
            return ".apk";
        } else if (FLAG_MP3.equals(mimeType)) {
            return ".mp3";
        }
        return mimeType;
    }

    //return the item which download completed
    public static List<DownloadItem> getCompleteDownload(Context context) {
        List<DownloadItem> completeItems = DownloadDBHelper.getInstance(context).getCompleteItems();
        // Walks backward so removing an entry does not shift the indices still to be visited.
        for (int i = completeItems.size() - 1; i >= 0; i--) {
            if (!new File(completeItems.get(i).filePath).exists()) {
                DownloadItem item = completeItems.get(i);
                // Deleting the record too keeps a missing file from being listed again on the next
                // call.
                DownloadDBHelper.getInstance(context).deleteCompleteItem(item);
                completeItems.remove(item);
            }
        }
        return completeItems;
    }
}
