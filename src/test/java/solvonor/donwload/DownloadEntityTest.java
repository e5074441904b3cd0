/*
 * Robolectric tests that run DownloadEntity against a local RangeServer. They check what reaches
 * the listener, which bytes land on disk, which byte ranges the server was asked for, and what
 * DownloadUtil lists afterwards. Each test builds its own server and starts an entity. It then
 * calls pumpUntil to run the main looper until a Recorder field or the stored state shows the
 * expected outcome. startAndPause leaves a paused three-range download for the pause, clear and
 * resume tests to continue. tearDown releases any held ranges before it stops the server.
 */
package solvonor.donwload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadEntityTest {

    /**
     * Gives each test a fresh download directory, so file listings and derived names such as
     * app.apk start from an empty folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Assigned inside each test, either directly or through startAndPause; tearDown reads it to
     * release and stop whichever server the test used.
     */
    private RangeServer server;

    /** Records what the entity reports; every call comes on the main looper. */
    static class Recorder implements OnDownloadProgressListener {
        /**
         * offset starts at -1, so a wait such as offset == 15000 cannot be met before the first
         * report arrives; count is the total size the entity reports.
         */
        long offset = -1, count;
        boolean finished;
        /**
         * Zero means no error yet, so the tests wait for errorCode != 0 and then expect -1.
         */
        int errorCode;

        public void onNewInfo(String filePath, long offSet, long count) {
            this.offset = offSet;
            this.count = count;
        }

        public void onFinished(String filePath) {
            finished = true;
        }

        public void onError(String filePath, int errorCode, String msg) {
            this.errorCode = errorCode;
        }
    }

    @After
    public void tearDown() {
        // Held ranges would keep their handler threads waiting up to 30 seconds, so the latch is
        // released before the server stops with a one-second grace.
        if (server.hold != null) {
            server.hold.countDown();
        }
        server.server.stop(1);
    }

    /**
     * Runs the main looper, where the listener calls arrive, in 10 ms steps until done holds or
     * about ten seconds of real time pass; the final assert turns a timeout into a test failure.
     */
    private static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The looper's clock runs no faster than the real one that the timer keeps.
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private DownloadEntity entity(String url, String dir, Recorder recorder) {
        // Every entity built here splits its download into 3 ranges, which is why the 10-byte
        // tests expect the ranges 0-3, 4-7 and 8-9.
        DownloadEntity entity = new DownloadEntity(context, dir, url, 3);
        entity.setReportPeriod(20);
        entity.setOnDownloadInfoListenr(recorder);
        return entity;
    }

    /** The entries that getCompleteDownload lists for url. */
    private List<DownloadItem> listed(String url) {
        List<DownloadItem> items = new ArrayList<>();
        for (DownloadItem item : DownloadUtil.getCompleteDownload(context)) {
            if (item.url.equals(url)) {
                items.add(item);
            }
        }
        return items;
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same body on every run for a given length.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void downloadsRangesNamesTheFileAndListsIt() throws Exception {
        server = new RangeServer(randomBytes(10));
        server.type = "application/vnd.android.package-archive";
        server.disposition = "attachment; filename=\"app\"";
        String url = server.url("/files/other.bin?v=1");
        String dir = folder.getRoot().getPath();
        Recorder recorder = new Recorder();

        entity(url, dir, recorder).start();
        pumpUntil(() -> recorder.finished);

        // The name comes from the disposition's filename, and the test expects the .apk suffix for
        // this content type rather than other.bin from the URL path.
        File file = new File(dir, "app.apk");
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
        // Ranges arrive on concurrent threads, so they are compared sorted; 10 bytes over 3 ranges
        // give 4, 4 and 2 bytes.
        assertEquals(Arrays.asList("bytes=0-3", "bytes=4-7", "bytes=8-9"), server.sortedRanges());
        assertEquals(10, recorder.offset);
        assertEquals(10, recorder.count);
        // The completed entry records the final renamed path and the full size of 10.
        DownloadItem item = listed(url).get(0);
        assertTrue(item.isCompleted);
        assertEquals(file.getPath(), item.filePath);
        assertEquals(10, item.fileSize);

        // An entry whose file is gone is dropped from the list.
        assertTrue(file.delete());
        assertTrue(listed(url).isEmpty());
    }

    @Test
    public void errorsReachOnErrorAndNothingIsDownloaded() throws Exception {
        server = new RangeServer(randomBytes(10));
        File plainFile = folder.newFile("plain");
        // Each case has one fault: a 404 on HEAD, no Content-Type, a dir below a regular file, or
        // a filename of "..".
        String[][] cases = {
                // status, type, disposition, dir
                {"404", "application/octet-stream", null, folder.getRoot().getPath()},
                {"200", null, null, folder.getRoot().getPath()},
                {"200", "application/octet-stream", null, new File(plainFile, "sub").getPath()},
                {"200", "application/octet-stream", "attachment; filename=\"..\"", folder.getRoot().getPath()},
        };
        for (int i = 0; i < cases.length; i++) {
            server.status = Integer.parseInt(cases[i][0]);
            server.type = cases[i][1];
            server.disposition = cases[i][2];
            Recorder recorder = new Recorder();
            entity(server.url("/error" + i), cases[i][3], recorder).start();
            pumpUntil(() -> recorder.errorCode != 0);
            assertEquals(-1, recorder.errorCode);
        }
        // No GET was ever sent and the folder holds only the plain file, so every case failed
        // before any range was requested or any file was created.
        assertTrue(server.ranges.isEmpty());
        assertEquals(Arrays.asList("plain"), Arrays.asList(folder.getRoot().list()));
    }

    @Test
    public void aServerThatIgnoresRangesFailsTheRangesAndServesOneWholeRange() throws Exception {
        server = new RangeServer(randomBytes(10));
        // Each GET now gets status 200 and all 10 bytes instead of its range.
        server.ignoreRange = true;
        String dir = folder.getRoot().getPath();
        Recorder recorder = new Recorder();
        entity(server.url("/three.bin"), dir, recorder).start();
        pumpUntil(() -> recorder.errorCode != 0);
        assertEquals(-1, recorder.errorCode);
        // All three ranges fail, and nothing is left written in three.bin.
        assertEquals(0, new File(dir, "three.bin").length());

        Recorder whole = new Recorder();
        // A single range asks for all 10 bytes, so a 200 answer carrying the whole body still
        // fills one.bin correctly.
        DownloadEntity one = new DownloadEntity(context, dir, server.url("/one.bin"), 1);
        one.setOnDownloadInfoListenr(whole);
        one.start();
        pumpUntil(() -> whole.finished);
        assertArrayEquals(server.body, Files.readAllBytes(new File(dir, "one.bin").toPath()));
    }

    @Test
    public void startingAgainAfterARunWithoutListenerFinishesWithoutDownloading() throws Exception {
        server = new RangeServer(randomBytes(10));
        String url = server.url("/quiet.bin");
        String dir = folder.getRoot().getPath();
        // No listener is set, so progress is watched through the stored DownloadInfo rows instead
        // of callbacks.
        new DownloadEntity(context, dir, url, 3).start();
        // Without a listener every range is stored as finished, but the file is not completed.
        pumpUntil(() -> {
            long stored = 0;
            for (DownloadInfo info : DownloadDBHelper.getInstance(context).getHistryDownloadInfo(url)) {
                // startOffset - initOffset is what one range has written; the three add up to 10
                // once every range is done.
                stored += info.startOffset - info.initOffset;
            }
            return stored == 10;
        });
        Recorder recorder = new Recorder();

        entity(url, dir, recorder).start();
        pumpUntil(() -> recorder.finished);

        assertEquals(10, recorder.offset);
        // Still only the 3 requests of the first run: the second start finds every range finished
        // and only completes the file.
        assertEquals(3, server.ranges.size());
        assertTrue(listed(url).get(0).isCompleted);
    }

    /** Starts a 300000-byte download in 3 ranges and pauses it after 5000 bytes of each. */
    private DownloadEntity startAndPause(String url) throws Exception {
        Recorder recorder = new Recorder();
        server = new RangeServer(randomBytes(300000));
        server.hold = new CountDownLatch(1);
        server.holdAfter = 5000;
        DownloadEntity entity = entity(server.url(url), folder.getRoot().getPath(), recorder);
        entity.start();
        // Each of the three ranges stops after 5000 bytes, so an offset of 15000 means all of them
        // are held.
        pumpUntil(() -> recorder.offset == 15000);
        // Stored progress cannot be read while the entity is still running.
        assertThrows(IllegalStateException.class, entity::getHistoryProgress);
        entity.interrupt();
        // The paused ranges stay held; what is asked from now on is served whole.
        server.ranges.clear();
        server.holdAfter = Integer.MAX_VALUE;
        return entity;
    }

    @Test
    public void pauseRecordsProgressAndClearHistoryStartsOver() throws Exception {
        DownloadEntity entity = startAndPause("/clear.bin");
        // 15000 of 300000 bytes stored gives 0.05.
        assertEquals(0.05f, entity.getHistoryProgress(), 0.0001f);

        entity.clearHistory();
        assertEquals(0f, entity.getHistoryProgress(), 0f);
        entity.start();
        // After clearHistory, each range starts again from its beginning and is served whole.
        pumpUntil(() -> server.ranges.size() == 3);
        assertEquals(Arrays.asList("bytes=0-99999", "bytes=100000-199999", "bytes=200000-299999"), server.sortedRanges());
    }

    @Test
    public void resumeFromNewEntityCompletesTheFileAndListsItsPath() throws Exception {
        // A new entity for the same URL resumes from the stored offsets, so each range restarts
        // 5000 bytes in.
        startAndPause("/resume.bin");
        String url = server.url("/resume.bin");
        Recorder recorder = new Recorder();

        entity(url, folder.getRoot().getPath(), recorder).resume();
        pumpUntil(() -> recorder.finished);

        File file = new File(folder.getRoot(), "resume.bin");
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
        // Sorted as strings, so bytes=5000-99999 comes after the ranges that begin with 1 and 2.
        assertEquals(Arrays.asList("bytes=105000-199999", "bytes=205000-299999", "bytes=5000-99999"), server.sortedRanges());
        List<DownloadItem> items = listed(url);
        // One entry only: the paused run and the resume count as a single listed download.
        assertEquals(1, items.size());
        assertTrue(items.get(0).isCompleted);
        assertEquals(file.getPath(), items.get(0).filePath);
    }
}
