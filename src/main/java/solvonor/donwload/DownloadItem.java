/*
 * Holds one file's url, local path, size and completion flag.
 */
package solvonor.donwload;

public class DownloadItem {
    public String url;

    public String filePath;

    public long fileSize;

    public boolean isCompleted;
}
