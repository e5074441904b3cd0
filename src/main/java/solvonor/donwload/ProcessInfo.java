package solvonor.donwload;

/**
 * Description:count down load info
 */
class ProcessInfo {
    /**
     * Both are byte positions in the file; their difference is bytes written this run.
     */
    public long nowOffset;//当前下载到的偏移位置
    public long startOffset;//开始下载偏移位置
}
