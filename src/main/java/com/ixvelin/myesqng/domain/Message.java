/*
 * Holds the fields of a message as Strings, filled through setters after the no-argument
 * constructor.
 */
package com.ixvelin.myesqng.domain;

public class Message {

    private String messageId;

    private String userId;

    private String message;

    private String messageType;

    /**
     * Kept as a String here, while MessageDatabase.insertMessage takes message time as a long.
     */
    private String messageTime;

    private String status;

    private String subject;

    private String date;

    private String recipient;

    private String attachment;

    /**
     * Every field starts null.
     */
    public Message(){

    }
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * messageTime, messageType, status, recipient and attachment have setters but no getters in
     * this class.
     */
    public void setMessageTime(String messageTime) {
        this.messageTime = messageTime;
    }

    /**
     * Returns the date field, not messageTime.
     */
    public String getDate() {
        return date;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSubject() {
        return subject;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }
}
