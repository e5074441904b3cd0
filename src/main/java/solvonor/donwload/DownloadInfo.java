package solvonor.donwload;

/**
 * each download request is associated with a downloadInfo
 * Each downloadThread is associated with a downloadInfo 
 */
class DownloadInfo {
	long initOffset;// the beginning offset initially
	long startOffset;// the beginning offset
	long length;
	long wholeLength;
	String filePath;
	String url;
	String type;

	public DownloadInfo() {
	}

	/**
	 * Both offsets stay 0 here; callers set them.
	 */
	public DownloadInfo(DownloadInfo info) {
		this.wholeLength = info.wholeLength;
		this.length = info.length;
		this.url = info.url;
		this.type = info.type;
		this.filePath = info.filePath;
	}
}
