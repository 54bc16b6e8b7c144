/*
 * Part of the server stand-in: the home screen's data: offer.php, notification.php,
 * tournament.php and activeZone.php.
 */
package eltalin.server;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Home {

    private Home() { }

    /** The data file's offers for the place, without those for apps already installed. */
    static JSONObject offers(StubServer server, Call call) throws Exception {
        Set<String> installed = new HashSet<>();
        for (int i = 0; call.form.containsKey("package[" + i + "]"); i++) {
            installed.add(call.form.get("package[" + i + "]"));
        }
        String offerId = call.param("offerId");
        JSONArray all = server.data.getJSONArray("offers");
        JSONArray shown = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject offer = all.getJSONObject(i);
            boolean forPlace = offer.getString("place").equals(call.param("place"));
            boolean forId = offerId.isEmpty() || offerId.equals(offer.getString("offerId")) || offerId.equals(offer.optString("tournament"));
            if (forPlace && forId && !installed.contains(offer.optString("package"))) {
                shown.put(offer);
            }
        }
        return StubServer.ok().put("data", new JSONObject().put("offer", shown));
    }

    static JSONObject notification(StubServer server, Call call) throws Exception {
        JSONArray all = server.data.getJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("location").equals(call.param("location"))) {
                return StubServer.ok().put("data", all.getJSONObject(i));
            }
        }
        return new JSONObject().put("status", 404);
    }

    static JSONObject tournaments(StubServer server) throws Exception {
        return StubServer.ok().put("data", server.data.getJSONArray("tournaments"));
    }

    /**
     * get: the points of each day of this month and the bonuses earned by the account's visits
     * and by its team's; add: records today's visit once.
     */
    static JSONObject activeZone(StubServer server, Call call) throws Exception {
        JSONObject account = call.account;
        JSONArray visits = account.optJSONArray("visits");
        if (visits == null) {
            visits = new JSONArray();
            account.put("visits", visits);
        }
        if ("add".equals(call.action())) {
            String day = call.param("dateTime");
            if (!visitedOn(visits, day)) {
                visits.put(day);
            }
            return StubServer.ok();
        }
        JSONObject zone = server.data.getJSONObject("activeZone");
        JSONArray points = zone.getJSONArray("dailyLoginPoints");
        LocalDate today = LocalDate.now();
        JSONArray month = new JSONArray();
        for (int day = 1; day <= today.lengthOfMonth(); day++) {
            month.put(points.getInt((day - 1) % points.length()));
        }
        int bonus = earned(visits, month, today);
        int team = 0;
        for (JSONObject member : server.accounts.values()) {
            JSONArray memberVisits = member.optJSONArray("visits");
            if (account.getString("username").equals(member.optString("sponsor")) && memberVisits != null) {
                team += earned(memberVisits, month, today) * zone.getInt("teamSharePercent") / 100;
            }
        }
        return StubServer.ok().put("bonus", String.valueOf(bonus)).put("teamBonus", String.valueOf(team))
                .put("total", String.valueOf(bonus + team)).put("dailyLoginPoints", month);
    }

    private static boolean visitedOn(JSONArray visits, String day) throws Exception {
        for (int i = 0; i < visits.length(); i++) {
            if (visits.getString(i).equals(day)) {
                return true;
            }
        }
        return false;
    }

    /** The points of the visited days of this month. */
    private static int earned(JSONArray visits, JSONArray month, LocalDate today) throws Exception {
        int sum = 0;
        for (int i = 0; i < visits.length(); i++) {
            LocalDate day = LocalDate.parse(visits.getString(i));
            if (day.getYear() == today.getYear() && day.getMonth() == today.getMonth()) {
                sum += month.getInt(day.getDayOfMonth() - 1);
            }
        }
        return sum;
    }
}
