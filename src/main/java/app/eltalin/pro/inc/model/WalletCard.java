/*
 * Holds one wallet card's title, subtitle, balance, colour and list of buttons; the nested
 * CardButton describes each button. Both classes are plain getter and setter holders with no
 * checks. Colours therefore stay strings, and the button list may be null or empty.
 */
package app.eltalin.pro.inc.model;

import java.util.List;

/**
 * One balance card of the wallet, with its buttons, as wallet.php sends it.
 */
public class WalletCard {
    private String title;
    private String subtitle;
    /**
     * The balance is text, so this class does no numeric formatting on it.
     */
    private String balance;
    /**
     * A colour as a string; turning it into a colour value is left to whatever draws the card.
     */
    private String backgroundColor;
    /**
     * Null when nothing sets it, so code that iterates it should check for null first.
     */
    private List<CardButton> buttons;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public List<CardButton> getButtons() {
        return buttons;
    }

    public void setButtons(List<CardButton> buttons) {
        this.buttons = buttons;
    }

    /**
     * A button on a card: its text and colours, and the action it runs, a URL for the type "web".
     */
    public static class CardButton {
        private String text;
        private String backgroundColor;
        private String color;
        private String action;
        /**
         * type decides how action is read, and nothing here checks that the two agree.
         */
        private String type;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
