package app.eltalin.pro.inc.model;

/**
 * One line of a quiz leaderboard from quiz.php leaderboard; Gson fills it.
 */
public class LeaderboardUser {
    /**
     * A missing key leaves the avatar, name or username null and rank or points 0.
     * RankItemView.setAvatarUrl loads nothing for a null avatar.
     */
    private String avatar;
    private String name;
    private String username;
    private int rank;
    private int points;

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public int getRank() {
        return rank;
    }

    public int getPoints() {
        return points;
    }
}
