/*
 * Downloads one URL into a local file split into byte blocks, each fetched by a DownloadThread,
 * and resumes from blocks stored through DownloadDBHelper. start() probes the URL with a HEAD
 * request on a new thread and posts the result to handler; startLoadThread then records the file,
 * reuses stored blocks or splits afresh, and executeDLThread starts one thread per unfinished
 * block. Threads report back through handler messages that update progress and finishedNum, while
 * a Timer posts ticks that pass progress to the listener and mark the file completed once it
 * reaches fileSize. resume, interrupt and getHistoryProgress depend on state.
 */
package solvonor.donwload;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadEntity {

	/**
	 * Values for state: STARTED when threads launch, PAUSED from interrupt or when every block
	 * ends, FINISHED when progress reaches fileSize, INIATED from the constructor and
	 * clearHistory.
	 */
	private static final int INIATED = 0;

	private static final int STARTED = 1;

	private static final int PAUSED = 2;

	private static final int FINISHED = 3;

	private int state;

	private static final String ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	public String dir;

	/**
	 * Milliseconds handed to each DownloadThread; the HEAD probe in start uses its own fixed
	 * values.
	 */
	private int readTmOut = 10000, connectTmOut = 10000;

	/**
	 * Number of blocks a fresh download is split into, and the count checkFinish waits for.
	 */
	private int downloadThreadNum = 1;

	private int reportPeriod = 100;

	private Timer timer;

	private TimerTask progrsTmrTask;

	private Context appCtx;

	private String urlString, filePath;

	/**
	 * progress sums the bytes done across blocks, from stored offsets and thread reports; fileSize
	 * is the whole length from the HEAD probe or the stored blocks.
	 */
	private long fileSize, progress = 0;

	/**
	 * Blocks ended so far, counting both blocks found finished in storage and thread finish or
	 * failure messages.
	 */
	private int finishedNum = 0;

	private ExecutorService exeService;

	/**
	 * Maps a block's start offset to the last offset reported for it, so each report adds only its
	 * new bytes to progress.
	 */
	private LongSparseArray<Long> offsetInfo;

	private DownloadDBHelper dbHelper;

	private OnDownloadProgressListener listener;

	/**
	 * Codes: negatives are errors, and all reach the listener as error type -1. 1 carries the
	 * DownloadInfo built by start(), 4 is a timer tick, 3 carries a ProcessInfo, and 2 or -5 (a
	 * failed thread) means a thread ended.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadUtil.FAIL_DIRETORY_ERR:// directory error
				reportError(-1, "创建下载目录失败");
				break;

			case DownloadUtil.FAIL_TARGET_UNKNOWN_TYPE:// type error

				reportError(-1, "意外的错误类型");
				break;

			case DownloadUtil.FAIL_TARGET_LENGTH:// size error
				reportError(-1, "目标文件大小小于0");
				break;
			case DownloadUtil.FAIL_NEW_FILE_ERR:// local file error
				reportError(-1, "创建本地文件失败");
				break;
			case DownloadUtil.SUC_START_LOAD:// 目录创建成功

				startLoadThread((DownloadInfo) msg.obj);

				break;

			case DownloadUtil.UPDATE_PROGRESS:// progress refresh

				updateProgress();

				break;

			case DownloadUtil.DOWNLOAD_PROGRESS:// process info of a thread

				updateProcessInfo((ProcessInfo) msg.obj);

				break;

			// Reported, then falls through, so a failed thread counts toward checkFinish like a finished one.
			case DownloadUtil.FAIL_DOWNLOAD_THREAD:
				reportError(-1, "下载线程失败");
			case DownloadUtil.SUC_THREAD_FINISH:// a thread has ended

				finishedNum++;

				checkFinish();

				break;

			default:
				break;
			}
		}
	};

	public void setTimeOut(int readTMO, int connectTMO) {
		this.readTmOut = readTMO;
		this.connectTmOut = connectTMO;
	}

	private void reportError(int errorType, String msg) {
		if (listener != null) {
			listener.onError(urlString, errorType, msg);
		}
	}

	/**
	 * Runs from a thread-ended message, or straight from startLoadThread when every stored block
	 * is already done.
	 */
	private void checkFinish() {
		if (finishedNum == downloadThreadNum) {
			Log.i(DownloadEntity.class.getSimpleName(),
					"stop progress-report timer");
			state = PAUSED;
			// Posted back to the thread running checkFinish; ticks go on for two more report
			// periods, 200 ms by default, before the timer task is cancelled and onFinished fires.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (progrsTmrTask != null) {
						progrsTmrTask.cancel();
					}
					if (listener != null) {
						listener.onFinished(urlString);
					}
				}
			}, reportPeriod * 2);
		}
	}

	/**
	 * Example: a block starting at 400 first reports 500, so 400 is stored as its last offset and
	 * progress grows by 100; a later report of 650 adds 150 and stores 650.
	 */
	private void updateProcessInfo(ProcessInfo processInfo) {

		if (offsetInfo == null) {
			offsetInfo = new LongSparseArray<Long>();
		}

		synchronized (this) {
			long keyStart = processInfo.startOffset;
			Long localNowOffset = offsetInfo.get(keyStart);
			if (localNowOffset == null) {
				offsetInfo.put(keyStart, keyStart);
				localNowOffset = offsetInfo.get(keyStart);
			}
			progress += processInfo.nowOffset - localNowOffset;
			offsetInfo.put(keyStart, processInfo.nowOffset);
		}

	}

	/**
	 * Called on each tick; listener is non-null here because startTimer returns early without one.
	 */
	private void updateProgress() {
		listener.onNewInfo(urlString, progress, fileSize);
		// Exact equality: completion is recorded only when the block sums add up to fileSize.
		// Later ticks repeat these writes, and insertCompleteItem replaces the matching row each
		// time.
		if (progress == fileSize) {
			dbHelper.deleteDownloadItem(urlString);
			DownloadItem item = new DownloadItem();
			item.url = urlString;
			item.fileSize = fileSize;
			item.filePath = filePath;
			item.isCompleted = true;
			dbHelper.insertCompleteItem(item);
			state = FINISHED;
		}
	}

	/**
	 * Without a listener no timer runs, so there are no ticks and updateProgress never records
	 * completion.
	 */
	private void startTimer() {
		if (listener == null) {
			return;
		}
		if (timer == null) {
			timer = new Timer();
		}
		if (progrsTmrTask != null) {
			progrsTmrTask.cancel();
		}
		// The task runs on the Timer's thread and only posts UPDATE_PROGRESS, so updateProgress
		// and the listener run on the handler's thread.
		progrsTmrTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(DownloadUtil.UPDATE_PROGRESS);
			}

		};
		timer.schedule(progrsTmrTask, 0, reportPeriod);
	}

	/**
	 * 
	 * @param context
	 * @param dirName
	 *            , null or empty is accepted
	 * @param urlString
	 * @param threadNum
	 */
	public DownloadEntity(final Context context, String dirName,
			final String urlString, final int threadNum) {
		this.urlString = urlString;
		// A null or empty dirName falls back to <external storage>/<package name>/download.
		if (TextUtils.isEmpty(dirName)) {
			this.dir = ROOT + File.separator + context.getPackageName()
					+ File.separator + "download";
		} else {
			this.dir = dirName;
		}
		downloadThreadNum = threadNum;

		this.appCtx = context;

		this.dbHelper = DownloadDBHelper.getInstance(appCtx);
		this.state = INIATED;
	}

	/**
	 * Returns at once; every outcome arrives as a handler message, failures as listener errors and
	 * success as SUC_START_LOAD carrying the DownloadInfo.
	 */
	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(urlString);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("HEAD");
					connection
							.setRequestProperty(
									"User-Agent",
									"Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.3) Gecko/2008092510 Ubuntu/8.04 (hardy) Firefox/3.0.3");
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);

					String type = "", fname = "";
					long contentLength = -1;

					// Any status other than 200 leaves contentLength at -1, which fails the length
					// check below.
					int code = connection.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						contentLength = connection.getContentLength();
						type = connection.getContentType();
						// Only the media type before any parameters is used: "application/pdf;
						// charset=x" gives index 11, and ".pdf" goes to formatType. Without a
						// slash, type keeps the raw header value; a missing header makes split
						// throw, which the catch reports as an unknown type.
						String split[] = type.split(";");
						int index = split[0].indexOf("/");
						if (index > 0 && index < split[0].length()) {
							type = DownloadUtil.formatType("."
									+ split[0].substring(index + 1));
						}
						Log.i("Download", "contentLength -> " + contentLength
								+ "    type -> " + type);
						// The name starts as the URL's path and query; a Content-Disposition
						// filename= value replaces it with quotes removed, so attachment;
						// filename="a.zip" gives a.zip.
						fname = url.getFile();
						String disposition = connection
								.getHeaderField("Content-Disposition");
						if (!TextUtils.isEmpty(disposition)) {
							String key = "filename=";
							if (disposition.contains(key)) {
								int nameindex = disposition.indexOf(key);
								fname = disposition.substring(nameindex
										+ key.length()).replace("\"", "");
							}
						}

					}

					if (contentLength <= 0) {
						// 文件大小错误
						handler.sendEmptyMessage(DownloadUtil.FAIL_TARGET_LENGTH);
						return;
					}

					if (TextUtils.isEmpty(type)) {
						handler.sendEmptyMessage(DownloadUtil.FAIL_TARGET_UNKNOWN_TYPE);
						return;
					}
					// 创建目录
					File file = new File(dir);
					Log.i("Download", "dir -> " + dir);
					if (!file.exists()) {
						if (!file.mkdirs()) {
							handler.sendEmptyMessage(DownloadUtil.FAIL_DIRETORY_ERR);
							return;
						}
					}

					Message msg = handler
							.obtainMessage(DownloadUtil.SUC_START_LOAD);

					DownloadInfo info = new DownloadInfo();
					info.url = urlString;
					info.wholeLength = contentLength;
					info.type = type;

					// Keeps the last path segment and cuts a query: "/files/a.zip?x=1" gives
					// "a.zip". A name starting with ? keeps it, since only an index above 0 cuts.
					String[] segs = fname.split("/");
					String fileName = segs[segs.length - 1];
					int queryIndex = fileName.indexOf("?");
					if (queryIndex > 0) {
						fileName = fileName.substring(0, queryIndex);
					}
					if (!fileName.contains(type)) {
						if (!type.equals(DownloadUtil.FLAG_STREAM)) {
							fileName = fileName + type;
						}
					}
					String localPath = dir + File.separator + fileName;
					info.filePath = localPath;

					File localFile = new File(localPath);
					// The canonical parent must be dir itself, so a name that resolves elsewhere,
					// such as "..", is refused with FAIL_NEW_FILE_ERR.
					File localParent = localFile.getCanonicalFile().getParentFile();
					if (localParent == null
							|| !localParent.getPath().equals(file.getCanonicalPath())) {
						handler.sendEmptyMessage(DownloadUtil.FAIL_NEW_FILE_ERR);
						return;
					}

					filePath = localPath;

					// 一 如果已经存在
					boolean localExist = localFile.exists();

					// An existing file is kept as it is, so stored blocks for it can be resumed.
					if (!localExist) {
						boolean created = localFile.createNewFile();

						if (!created) {
							handler.sendEmptyMessage(DownloadUtil.FAIL_NEW_FILE_ERR);
							return;
						}
					}

					msg.obj = info;

					msg.what = DownloadUtil.SUC_START_LOAD;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(DownloadUtil.FAIL_TARGET_UNKNOWN_TYPE);
				}
			}
		}).start();
	}

	/**
	 * Runs on the handler's thread; marks the file as not completed in the complete table, then
	 * reuses stored blocks or splits afresh.
	 */
	private void startLoadThread(DownloadInfo downloadInfo) {
		exeService = Executors.newCachedThreadPool();

		DownloadItem item = new DownloadItem();
		item.url = downloadInfo.url;
		item.isCompleted = false;
		item.filePath = downloadInfo.filePath;
		item.fileSize = downloadInfo.wholeLength;
		// 存入数据库,如果已经完成的记录，则更新之
		dbHelper.insertCompleteItem(item);

		List<DownloadInfo> downloadInfos = dispatchDownloadInfo(downloadInfo);

		if (downloadInfos.size() == 0) {
			// Every stored block is finished: the timer records the file as completed.
			fileSize = downloadInfo.wholeLength;
			startTimer();
			checkFinish();
		}
		executeDLThread(downloadInfos);

	}

	/**
	 * Reuses stored blocks if any remain, and returns none when all of them are finished;
	 * otherwise splits afresh and the last block takes the remainder. Example: 10 bytes over 3
	 * threads gives average ceil(10/3)=4, starts 0, 4, 8 and lengths 4, 4, 2.
	 */
	private List<DownloadInfo> dispatchDownloadInfo(DownloadInfo info) {
		List<DownloadInfo> downloadInfoList = getHistoryDownloadInfo();
		// Splits afresh only when nothing is stored; the old rows for the URL are deleted first.
		if (downloadInfoList.size() == 0 && finishedNum == 0) {
			dbHelper.deleteDownloadItem(info.url);
			// calculate each thread download length
			long averageLength = (long) Math.ceil((double) info.wholeLength
					/ downloadThreadNum);
			for (int i = 0; i < downloadThreadNum; i++) {
				DownloadInfo itemInfo = new DownloadInfo(info);
				itemInfo.wholeLength = info.wholeLength;
				itemInfo.startOffset = i * averageLength;
				itemInfo.initOffset = itemInfo.startOffset;
				if (i == downloadThreadNum - 1) {
					itemInfo.length = info.wholeLength - itemInfo.startOffset;
				} else {
					itemInfo.length = averageLength;
				}
				downloadInfoList.add(itemInfo);
			}
		}
		return downloadInfoList;
	}

	/**
	 * Loads stored blocks, drops those already done and rebuilds progress from all of them. If the
	 * recorded file is gone, the rows are deleted, an error is reported with code
	 * FAIL_NEW_FILE_ERR rather than -1, and an empty list returns with progress and finishedNum
	 * unchanged.
	 */
	private List<DownloadInfo> getHistoryDownloadInfo() {
		List<DownloadInfo> downloadInfoList = dbHelper
				.getHistryDownloadInfo(urlString);
		// check for file existence
		if (downloadInfoList.size() > 0) {
			File localFile = new File(downloadInfoList.get(0).filePath);
			if (!localFile.exists()) {
				dbHelper.deleteDownloadItem(urlString);
				reportError(DownloadUtil.FAIL_NEW_FILE_ERR, "创建本地文件失败");
				return new ArrayList<DownloadInfo>();
			}
		}
		// calculate progress
		progress = 0;
		finishedNum = 0;
		// delete parts which are complete
		for (int i = downloadInfoList.size() - 1; i >= 0; i--) {
			DownloadInfo info = downloadInfoList.get(i);
			// Walking from the end keeps each removal from skipping the next element.
			if ((info.startOffset - info.initOffset) == info.length) {
				downloadInfoList.remove(info);
				finishedNum += 1;
			}
			// Finished blocks count too, so progress covers the whole file: two blocks of length
			// 50 with 50 and 20 done give 70 and one finished block.
			progress += (info.startOffset - info.initOffset);
		}

		return downloadInfoList;
	}

	/**
	 * Nothing starts for an empty list. Every block carries the same wholeLength and path, so the
	 * first one gives fileSize and filePath, also on a resume from a new entity. offsetInfo is
	 * cleared so deltas start from each block's new start.
	 */
	private void executeDLThread(List<DownloadInfo> downloadInfos) {
		if (downloadInfos == null || downloadInfos.size() == 0) {
			return;
		}
		if (offsetInfo != null) {
			offsetInfo.clear();
		}

		if (threads == null) {
			threads = new ArrayList<DownloadThread>();
		}
		fileSize = downloadInfos.get(0).wholeLength;
		filePath = downloadInfos.get(0).filePath;
		threads.clear();
		for (DownloadInfo info : downloadInfos) {
			DownloadThread dth = new DownloadThread(appCtx, info, handler);
			dth.setTimeOut(readTmOut, connectTmOut);
			threads.add(dth);
			dth.start();
			state = STARTED;
		}
		startTimer();
	}

	private ArrayList<DownloadThread> threads;

	/**
	 * Continues from stored blocks without a new HEAD probe; ignored while STARTED, and an empty
	 * stored list starts nothing.
	 */
	public void resume() {
		if (state == STARTED) {
			return;
		}

		List<DownloadInfo> downloadInfos = getHistoryDownloadInfo();
		executeDLThread(downloadInfos);
	}

	/**
	 * Fraction of the file already stored, read without starting anything; throws while STARTED
	 * and returns 0 once FINISHED.
	 */
	public float getHistoryProgress() {
		if (state == STARTED) {
			throw new IllegalStateException("Download task has been started");
		} else if (state == FINISHED) {
			return 0;
		}

		long historyProgress = 0;
		// A total of 1 keeps the division defined when nothing is stored; the result is then 0.
		long totalLen = 1;

		List<DownloadInfo> historyInfos = dbHelper.getHistryDownloadInfo(urlString);
		if (historyInfos.size() > 0) {
			File localFile = new File(historyInfos.get(0).filePath);
			totalLen = historyInfos.get(0).wholeLength;
			if (!localFile.exists()) {
				dbHelper.deleteDownloadItem(urlString);
				return 0;
			}
		}

		for (DownloadInfo info : historyInfos) {
			historyProgress += (info.startOffset - info.initOffset);
		}
		// A fully stored file is moved to the complete table here and reported as 0, not 1.
		if (historyProgress == totalLen) {
			// 下载完成
			dbHelper.deleteDownloadItem(urlString);
			DownloadItem item = new DownloadItem();
			item.url = historyInfos.get(0).url;
			item.filePath = historyInfos.get(0).filePath;
			item.fileSize = historyInfos.get(0).wholeLength;
			item.isCompleted = true;
			dbHelper.insertCompleteItem(item);
			return 0;
		}
		// Example: blocks with 30 and 20 bytes done of a 100-byte file give 0.5.
		return (float) ((double) historyProgress / totalLen);
	}

	/**
	 * Deletes only the stored blocks for the URL; the complete table keeps its row.
	 */
	public void clearHistory() {
		DownloadDBHelper.getInstance(appCtx).deleteDownloadItem(urlString);

		state = INIATED;
	}

	/**
	 * Only acts while STARTED; asks each running thread to stop and forgets them.
	 */
	public void interrupt() {
		if (state != STARTED) {
			return;
		}
		for (DownloadThread thread : threads) {
			thread.setStop(true);
		}
		threads.clear();
		state = PAUSED;
	}

	public String getDownloadUrl() {
		return urlString;
	}

	public void setReportPeriod(int milis) {
		this.reportPeriod = milis;
	}

	@Override
	public int hashCode() {
		return urlString.hashCode() + dir.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof DownloadEntity)) {
			return super.equals(o);
		}

		return urlString.equals(((DownloadEntity) o).urlString)
				&& dir.equals(((DownloadEntity) o).dir);
	}

	/**
	 * Must be set before the download begins for progress ticks to run, since startTimer checks
	 * it.
	 */
	public void setOnDownloadInfoListenr(OnDownloadProgressListener listener) {
		this.listener = listener;
	}
}
