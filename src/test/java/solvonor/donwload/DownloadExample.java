/*
 * Runs a real download, configured by system properties, under Robolectric. The test thread starts
 * the entity and pumps the main looper until a callback ends the run, then prints every download
 * that DownloadUtil lists.
 */
package solvonor.donwload;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The example: an app's part, with Robolectric as its host. It downloads -Durl into -Ddir in
 * -Dthreads ranges, prints what the listener hears, then the files that the library lists.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    /**
     * Set by onFinished or onError; the loop below spins until either has come.
     */
    private boolean done;

    @Test
    public void download() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // threads defaults to 3 when -Dthreads is not given.
        DownloadEntity entity = new DownloadEntity(context, System.getProperty("dir"),
                System.getProperty("url"), Integer.getInteger("threads", 3));
        entity.setOnDownloadInfoListenr(new OnDownloadProgressListener() {
            @Override
            public void onNewInfo(String filePath, long offSet, long count) {
                System.out.println("onNewInfo " + filePath + " " + offSet + "/" + count);
            }

            @Override
            public void onFinished(String filePath) {
                System.out.println("onFinished " + filePath);
                done = true;
            }

            @Override
            public void onError(String filePath, int errorCode, String msg) {
                System.out.println("onError " + filePath + " " + errorCode + " " + msg);
                done = true;
            }
        });
        entity.start();
        // Listener calls run on the main looper, so it must be idled here; there is no time limit,
        // and only a callback setting done ends the loop.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        for (DownloadItem item : DownloadUtil.getCompleteDownload(context)) {
            System.out.println("listed " + item.url + " -> " + item.filePath + ", " + item.fileSize
                    + " bytes, completed " + item.isCompleted);
        }
    }
}
