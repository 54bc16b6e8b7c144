package app.eltalin.pro.inc.model;

/**
 * One quiz from quiz.php; Gson fills it, so the field names are the JSON keys. It travels between
 * the quiz screens as JSON in the "quiz" extra.
 */
public class Quiz {
    private int id;
    private int ownerId;
    /**
     * joinId has no getter. It still travels when the quiz is written back to JSON for the "quiz"
     * extra.
     */
    private int joinId;
    private String title;
    private String thumbnailUrl;
    private int entryFee;
    private int prizeType;
    private int prizeAmount;
    private int userEntries;
    private int playerCount;
    private boolean live;
    /**
     * These are seconds, so multiply by 1000 before comparing with System.currentTimeMillis().
     */
    private long endTime;
    private long resultTime;
    /**
     * For example, 300 gives five minutes for all the questions together.
     */
    private int timeLimit;

    public int getId() {
        return id;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setJoinId(int joinId) {
        this.joinId = joinId;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getEntryFee() {
        return entryFee;
    }

    /** 1 is a money prize in rupees; any other type is coins. */
    public int getPrizeType() {
        return prizeType;
    }

    public int getPrizeAmount() {
        return prizeAmount;
    }

    public int getUserEntries() {
        return userEntries;
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public boolean isLive() {
        return live;
    }

    /** Epoch seconds. */
    public long getEndTime() {
        return endTime;
    }

    /** Epoch seconds. */
    public long getResultTime() {
        return resultTime;
    }

    /** Seconds for the whole quiz. */
    public int getTimeLimit() {
        return timeLimit;
    }
}
