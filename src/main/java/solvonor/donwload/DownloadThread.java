/*
 * Downloads one byte range of a URL over HTTP GET and writes it into a local file at the same
 * offsets, using a Handler to report back. The requested range runs from the resume point
 * startOffset to initOffset + length - 1. Each chunk read is written at the current offset, saved
 * to the database and posted as a DOWNLOAD_PROGRESS message carrying a ProcessInfo. Once the loop
 * ends, SUC_THREAD_FINISH is posted. A bad HTTP status or any exception posts
 * FAIL_DOWNLOAD_THREAD. setStop may be called from another thread to end the loop early.
 */
package solvonor.donwload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Description:download thread
 */
class DownloadThread extends Thread {

    private DownloadInfo downloadInfo;
    private Handler handler;
    /**
     * Volatile so a setStop call from another thread is seen by the read loop, which checks it
     * once per chunk.
     */
    private volatile boolean isStop;
    private Context appCtx;

    /**
     * Milliseconds, applied to the connection inside run, so setTimeOut only has effect if called
     * before the thread starts.
     */
    private int readTmOut = 10 * 1000;//10s
    private int connectTmOut = 10 * 1000;//10s

    DownloadThread(Context appCtx, DownloadInfo downloadInfo, Handler handler) {
        this.downloadInfo = downloadInfo;
        this.handler = handler;
        this.appCtx = appCtx;
    }

    void setTimeOut(int readOut, int connectOut) {
        readTmOut = readOut;
        connectTmOut = connectOut;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Local cursor advanced by each chunk written; downloadInfo.startOffset keeps the point
        // this run began at, for the Range header and ProcessInfo.
        long startOffset = downloadInfo.startOffset;
        try {
            URL url = new URL(downloadInfo.url);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setReadTimeout(readTmOut);
            con.setConnectTimeout(connectTmOut);
            // The Range end is inclusive: with initOffset 0 and length 1000, a run resuming at 400
            // sends bytes=400-999.
            con.setRequestProperty("Range", "bytes=" + downloadInfo.startOffset + "-" + (downloadInfo.initOffset + downloadInfo.length - 1));
            con.connect();
            // 206 carries the range asked for and is written from startOffset. 200 carries the whole
            // file, so it is taken only when the whole file was asked for; else it is a failure.
            if ((con.getResponseCode() == HttpURLConnection.HTTP_OK && downloadInfo.startOffset == 0 && downloadInfo.length == downloadInfo.wholeLength) || con.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                InputStream is = con.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                byte buf[] = new byte[2048];
                int len = 0;
                RandomAccessFile tempFile = new RandomAccessFile(downloadInfo.filePath, "rw");
                // A stop request or interrupt is only noticed between chunks of at most 2048
                // bytes.
                while ((len = bis.read(buf)) != -1 && !isStop && !isInterrupted()) {
                    // Writes go to the absolute offset tracked in startOffset rather than relying
                    // on the file's current position.
                    tempFile.seek(startOffset);
                    tempFile.write(buf, 0, len);
                    startOffset += len;
                    //update progress
                    DownloadDBHelper.getInstance(appCtx).updateDLOffset(downloadInfo.url, downloadInfo.filePath, downloadInfo.length, downloadInfo.initOffset, startOffset, downloadInfo.wholeLength);
                    Message message = handler.obtainMessage(DownloadUtil.DOWNLOAD_PROGRESS);
                    ProcessInfo processInfo = new ProcessInfo();
                    processInfo.startOffset = downloadInfo.startOffset;
                    processInfo.nowOffset = startOffset;
                    message.obj = processInfo;
                    handler.sendMessage(message);
                }
                con.disconnect();
                handler.sendEmptyMessage(DownloadUtil.SUC_THREAD_FINISH);
                tempFile.close();
                bis.close();
            } else {
                Message message = handler.obtainMessage(DownloadUtil.FAIL_DOWNLOAD_THREAD);
                // arg1 carries the HTTP status; on the exception path arg1 stays 0.
                message.arg1 = con.getResponseCode();
                handler.sendMessage(message);
            }
        } catch (final Exception e) {
            // Records how far this run got before failing, so the bytes already written can be
            // resumed from.
            DownloadDBHelper.getInstance(appCtx).updateDLOffset(downloadInfo.url, downloadInfo.filePath, downloadInfo.length, downloadInfo.initOffset, startOffset, downloadInfo.wholeLength);
            handler.sendEmptyMessage(DownloadUtil.FAIL_DOWNLOAD_THREAD);
            Log.e("db", "download thread exception: ");
            e.printStackTrace();
        }
    }

    void setStop(boolean stop) {
        isStop = stop;
    }

}
