/*
 * Stand-in (upload service library, see UploadServiceConfig): the state of one upload.
 */
package net.gotev.uploadservice.data;

/**
 * Unlike the library's class, this holds no file list, elapsed time or upload rate.
 */
public class UploadInfo {

    private final String uploadId;
    private final long startTime;
    private final long uploadedBytes;
    private final long totalBytes;
    private final int numberOfRetries;

    public UploadInfo(String uploadId, long startTime, long uploadedBytes, long totalBytes, int numberOfRetries) {
        this.uploadId = uploadId;
        this.startTime = startTime;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
        this.numberOfRetries = numberOfRetries;
    }

    public String getUploadId() {
        return uploadId;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getProgressPercent() {
        return totalBytes > 0 ? (int) (uploadedBytes * 100 / totalBytes) : 0;
    }
}
