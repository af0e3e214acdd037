/*
 * Carries one upload's details between JavaScript and the native side. The JSON constructor fills
 * what the page supplies, and the setters fill the rest, such as the manager id, the upload URL
 * and the server's answers. Every field starts null or false until it is set, and comments stay
 * null until setComments is called.
 */
package com.velsavio.upload.data;

import java.util.List;

import org.json.JSONObject;

/**
 * One upload: the file, where it goes and what the server answered, plus the comments and star
 * the app keeps on it once stored.
 */
public class UploadMetadata {

    private String uploadManagerId;

    /* A file: URI */
    private String filePath;

    private String fileKey;

    private String uploadUrl;

    private String video;

    private String media;

    private String s3file;

    private String hash;

    private String crewId;

    private String uploadId;

    private List<UploadComment> comments;

    private boolean starred;

    public UploadMetadata() {
    }

    /**
     * Reads the object JavaScript hands to enqueue.
     */
    public UploadMetadata(JSONObject json) {
        // Only these five texts and the star come from the JSON. uploadManagerId, uploadUrl,
        // video, s3file, hash and comments stay null here.
        filePath = optString(json, "filePath");
        fileKey = optString(json, "fileKey");
        media = optString(json, "media");
        crewId = optString(json, "crewId");
        uploadId = optString(json, "uploadId");
        // optBoolean gives false when "starred" is missing or is not a boolean.
        starred = json.optBoolean("starred");
    }

    private static String optString(JSONObject json, String key) {
        // A missing key and a JSON null both give Java null, because isNull is true for either.
        // Any other value is turned into text, so 42 becomes "42".
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getUploadManagerId() {
        return uploadManagerId;
    }

    public void setUploadManagerId(String uploadManagerId) {
        this.uploadManagerId = uploadManagerId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getS3file() {
        return s3file;
    }

    public void setS3file(String s3file) {
        this.s3file = s3file;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getCrewId() {
        return crewId;
    }

    public void setCrewId(String crewId) {
        this.crewId = crewId;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public List<UploadComment> getComments() {
        return comments;
    }

    public void setComments(List<UploadComment> comments) {
        this.comments = comments;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    @Override
    public String toString() {
        // video, s3file and comments are left out, so they never appear in this text.
        return "UploadMetadata{uploadManagerId=" + uploadManagerId + ", filePath=" + filePath + ", fileKey=" + fileKey
                + ", uploadUrl=" + uploadUrl + ", media=" + media + ", hash=" + hash + ", crewId=" + crewId
                + ", uploadId=" + uploadId + ", starred=" + starred + "}";
    }
}
