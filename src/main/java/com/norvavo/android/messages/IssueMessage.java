/*
 * Issue-group message that carries a rating, file attachments and a random local issue id. Its
 * data object adds to Message's type and text: attachment count and issue id only when attachments
 * exist, and the rating only when it is positive. requireSendNow is true for every instance.
 */
package com.norvavo.android.messages;

import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.session.Attachment;
import com.norvavo.android.util.Protocol;
import com.norvavo.android.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class IssueMessage extends Message {
	private int rating = 0;
    /**
     * Generated once per instance, and written as issue_id only when at least one attachment
     * exists.
     */
    private String localIssueId = Strings.randomString();
    private List<Attachment> attachments = new ArrayList<Attachment>();
	
	public IssueMessage(Protocol.MC.MessageType type) {
		super(type);
	}

	@Override
	public Protocol.MC.MessageGroup getGroup() {
		return Protocol.MC.MessageGroup.ISSUE;
	}

    public void addAttachment(File attachment, File overlay) {
        // Each call adds one file paired with its overlay, and duplicates are not checked.
        attachments.add(new Attachment(attachment, overlay));
    }

    public int getAttachmentCount() {
        return attachments.size();
    }

    public List<Attachment> getAttachments() {
        // This is a read-only view, so attachments added later still show through it.
        return Collections.unmodifiableList(attachments);
    }

    public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

    @Override
    public JSONObject toDataJson() {
        JSONObject message = super.toDataJson();

        // For example, with two attachments the data gains num_attachments 2 and issue_id. With
        // none, neither key is written.
        if (getAttachmentCount() > 0) {
            JsonUtils.safePut(message, "num_attachments", getAttachmentCount());
            JsonUtils.safePut(message, "issue_id", localIssueId);
        }

        // The default rating of 0, and any negative value, leave the key out.
        if (getRating() > 0) {
            JsonUtils.safePut(message, "rating", getRating());
        }

        return message;
    }

    public String getLocalIssueId() {
        return localIssueId;
    }

	@Override
	public boolean requireSendNow() {
		return true;
	}
}
