/*
 * A plain Serializable holder for one offer's display text, payout, links and help settings, so
 * the whole object can be put in an intent extra. Every field is a String except showHelpButton.
 * Each field has a getter and a setter, except offerId, which can only be set.
 */
package app.eltalin.pro.inc.model;

import java.io.Serializable;

/**
 * One offer from offer.php, filled by DashboardFragment and carried to OfferActivity.
 */
public class Offer implements Serializable {
    /**
     * Because the class is Serializable, every field type must be serializable too; String and
     * boolean are.
     */
    private String title;
    private String description;
    private String rule;
    /**
     * Write-only here: there is no getter for it.
     */
    private String offerId;
    /**
     * Held as a String, so no numeric parsing or formatting happens in this class.
     */
    private String payout;
    private String thumbnail;
    private String buttonText;
    private String url;
    /**
     * helpButtonText, helpText and helpUrl belong with showHelpButton, which is false unless set.
     */
    private String helpButtonText;
    private String helpText;
    private String helpUrl;
    private boolean showHelpButton;
    private String intro;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getPayout() {
        return payout;
    }

    public void setPayout(String payout) {
        this.payout = payout;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHelpButtonText() {
        return helpButtonText;
    }

    public void setHelpButtonText(String helpButtonText) {
        this.helpButtonText = helpButtonText;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public boolean isShowHelpButton() {
        return showHelpButton;
    }

    public void setShowHelpButton(boolean showHelpButton) {
        this.showHelpButton = showHelpButton;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }
}
