/*
 * Holds the fields of a version answer for a downloadable app (file name, size, MD5, download URL
 * and version name), each kept as a String and read or written through plain getters and setters
 * that do no checks.
 */
package com.pelnonix.cloudgame;

/**
 * The "data" object of the server's app version answer.
 */
public class AppVersionInfo {
    private String fileName;
    private String fileSize; // bytes
    private String md5;
    private String url;
    private String versionName;

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileSize() { return fileSize; }
    public void setFileSize(String fileSize) { this.fileSize = fileSize; }
    public String getMd5() { return md5; }
    public void setMd5(String md5) { this.md5 = md5; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
}
