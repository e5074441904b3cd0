package solvonor.donwload;

/**
 * Description:to callback download progress
 */
public interface OnDownloadProgressListener {

    /**
     * on new download info
     *
     * @param filePath filePath
     * @param offSet   now download offset
     * @param count    whole file count
     */
    void onNewInfo(String filePath, long offSet, long count);

    /**
     * on download finished
     *
     * @param filePath filePath
     */
    void onFinished(String filePath);

    /**
     * on download error
     *
     * @param filePath  filePath
     * @param errorCode error code
     * @param msg       message
     */

    void onError(String filePath, int errorCode, String msg);

}
