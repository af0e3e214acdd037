/*
 * Holds one comment on an upload: its text, its creation time as text, and whether it has been
 * read. Only the read flag can change after construction.
 */
package com.velsavio.upload.data;

public class UploadComment {

    private String comment;

    private String created;

    private boolean read;

    public UploadComment() {
    }

    public UploadComment(String comment, String created, boolean read) {
        this.comment = comment;
        this.created = created;
        this.read = read;
    }

    public String getComment() {
        return comment;
    }

    public String getCreated() {
        return created;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
