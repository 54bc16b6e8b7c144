/*
 * Holds one message of a ticket thread with its id, sender id, text, time and send status, set
 * through a constructor or setters and never checked.
 */
package app.eltalin.pro.ticket.model;

public class TicketMessage {

    private String messageId;
    private String message;
    private String userId;
    private String time;
    private int status; //status 0 pending, 1 sent

    /**
     * The order of parameters puts userId before message; sendMessage passes a null id and a time
     * in seconds.
     */
    public TicketMessage(String messageId, String userId, String message, String time){
        this.messageId = messageId;
        this.message = message;
        this.userId = userId;
        this.time = time;
        this.status = 0;
    }

    /**
     * Leaves every String null and status 0; parseMessage and reloadMessages fill it through
     * setters.
     */
    public TicketMessage(){

    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
