package com.brasanor.adapter;

/**
 * One message of the message list.
 */
public class ChatMsgEntity {
	private String name;
	private String date;
	private String text;
	private boolean msgType = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}
}
