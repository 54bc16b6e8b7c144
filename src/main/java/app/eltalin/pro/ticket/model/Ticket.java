/*
 * Ticket member data held as plain fields behind getters. Only the ticket id, amount, name,
 * username, user id and the two colours have setters; label, createdAt, balance, active,
 * updatedAt, total and attachments have getters only, so nothing in this class assigns them.
 */
package app.eltalin.pro.ticket.model;

import app.eltalin.pro.inc.model.Offer;

import java.util.ArrayList;

/**
 * A ticket member: the user's id, username, name and avatar colours, and the ticket's id. The
 * message adapter keys members by getUserId().
 */
public class Ticket {

    private String username;
    private String userId;
    private String name;
    private String label;
    private String createdAt;
    private String ticketId;
    private double balance;
    private boolean active;
    /**
     * Both colours are plain ints set and read as a pair of separate fields.
     */
    private int bgColor;
    private int textColor;
    private long updatedAt;
    private double amount;
    private double total;
    /**
     * getAttachments returns this list itself, so a caller's changes to it show here; it has no
     * initializer.
     */
    private ArrayList<Offer> attachments;

    public ArrayList<Offer> getAttachments() {
        return attachments;
    }


    public long getUpdatedAt() {
        return updatedAt;
    }

    public boolean isActive() {
        return active;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * amount is the only number with a setter; total and balance are read-only here.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getTotal() {
        return total;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Joins id, username and name with ':'; null fields print as "null".
     */
    @Override
    public String toString() {
        return getUserId() +":" + getUsername()+":"+getName();
    }

    public double getBalance() {
        return balance;
    }

    public String getLabel() {
        return label;
    }
}
