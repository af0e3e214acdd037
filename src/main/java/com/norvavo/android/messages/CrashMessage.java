package com.norvavo.android.messages;

import com.norvavo.android.util.Protocol;

/**
 * An application crash, reported as an issue of type CRASH.
 */
public class CrashMessage extends Message {

	public CrashMessage() {
		super(Protocol.MC.MessageType.CRASH);
	}

	@Override
	public Protocol.MC.MessageGroup getGroup() {
		return Protocol.MC.MessageGroup.ISSUE;
	}

	/**
	 * The message is the throwable's class and message, as Throwable.toString() gives them:
	 * "java.lang.IllegalStateException: broken".
	 */
	public void setMessage(Throwable throwable) {
		setMessage(throwable.toString());
	}

	/**
	 * The process is usually about to end, so the packet is sent at once.
	 */
	@Override
	public boolean requireSendNow() {
		return true;
	}
}
