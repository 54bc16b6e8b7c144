package app.eltalin.pro.inc.model;

/**
 * One line of a quiz's prize table from quiz.php rank_breakup; Gson fills it.
 */
public class RankBreakup {
    /**
     * rank and payout are strings from the JSON, not numbers; nothing here parses them.
     */
    private String rank;
    private String payout;
    private int prizeType;

    public String getRank() {
        return rank;
    }

    public String getPayout() {
        return payout;
    }

    public int getPrizeType() {
        return prizeType;
    }
}
