package app.eltalin.pro.ticket.model;

import app.eltalin.pro.inc.model.Offer;

import java.util.ArrayList;

/**
 * Ticket data holder. Here it serves as a member entry keyed by getTicketId() in the message
 * adapter's map.
 */
public class Ticket {

    private String category;
    private String ticketId;
    private String title;
    private String label;
    private String createdAt;
    private String lastReply;
    private double balance;
    private boolean active;
    private int priority;
    private int unreadCount;
    private long updatedAt;
    private double amount;
    private double total;
    /**
     * No setter exists for attachments, so it stays null unless assigned inside this class.
     */
    private ArrayList<Offer> attachments;

    public ArrayList<Offer> getAttachments() {
        return attachments;
    }


    /**
     * Stored as a long, unlike createdAt, which is kept as a string.
     */
    public long getUpdatedAt() {
        return updatedAt;
    }

    public boolean isActive() {
        return active;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getTotal() {
        return total;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getLastReply() {
        return lastReply;
    }

    public void setLastReply(String lastReply) {
        this.lastReply = lastReply;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Joins id, category and title with ':'; null fields print as "null".
     */
    @Override
    public String toString() {
        return getTicketId() +":" + getCategory()+":"+getTitle();
    }

    public double getBalance() {
        return balance;
    }

    public String getLabel() {
        return label;
    }
}
