/*
 * A read-only holder for one tournament's display text, counts and flags. It has only getters, so
 * its values can come only from deserialisation. Serializable lets it be passed in an intent
 * extra.
 */
package app.eltalin.pro.inc.model;

import java.io.Serializable;

/**
 * One tournament from tournament.php; Gson fills it, so the field names are the JSON keys.
 */
public class Tournament implements Serializable {
    private String id;
    private String thumbnail;
    private String title;
    private String participationText;
    private String startText;
    private String actionText;
    /**
     * Both counts are Strings, not numbers, so any arithmetic on them needs parsing first.
     */
    private String maxParticipants;
    private String participants;
    /**
     * The three flags stay false when the JSON leaves them out.
     */
    private boolean actionDisabled;
    private boolean featured;
    private boolean active;

    public String getId() {
        return id;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public String getParticipationText() {
        return participationText;
    }

    public String getStartText() {
        return startText;
    }

    public String getActionText() {
        return actionText;
    }

    public String getMaxParticipants() {
        return maxParticipants;
    }

    public String getParticipants() {
        return participants;
    }

    public boolean isActionDisabled() {
        return actionDisabled;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isActive() {
        return active;
    }
}
