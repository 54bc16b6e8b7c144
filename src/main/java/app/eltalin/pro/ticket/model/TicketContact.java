/*
 * Seven String fields, each with a plain getter and setter and no checks, so any of them is null
 * until set; times and colour are kept as text and never parsed here.
 */
package app.eltalin.pro.ticket.model;

/**
 * A ticket as the ticket list shows it: its title, colour and creator, and its latest message.
 */
public class TicketContact {

    /**
     * Kept as a String, unlike the int colours in Ticket, so turning it into a colour is up to the
     * reader.
     */
    private String bgColor;
    private String userId;
    private String createdAt;
    private String ticketId;
    private String lastMessage;
    private String title;
    private String lastMessageTime;

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(String lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

}
