package com.aliyun.vodplayer.downloader;

/**
 * Stand-in for the Aliyun downloader's settings (com.aliyun.vodplayer.downloader.
 * AliyunDownloadConfig): where downloads go, the decryption image file, and how many run at once.
 */
public class AliyunDownloadConfig {
    private String downloadDir;
    private String secretImagePath;
    private int maxNums = 1;

    public String getDownloadDir() {
        return downloadDir;
    }

    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }

    public String getSecretImagePath() {
        return secretImagePath;
    }

    public void setSecretImagePath(String secretImagePath) {
        this.secretImagePath = secretImagePath;
    }

    public int getMaxNums() {
        return maxNums;
    }

    public void setMaxNums(int maxNums) {
        this.maxNums = maxNums;
    }
}
