/*
 * Part of the server stand-in: gamezone.php, addReward.php and the game pages themselves.
 */
package eltalin.server;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

final class Games {

    private Games() { }

    /** The games, as a plain array with the fields the list reads. */
    static JSONArray games(StubServer server) throws Exception {
        JSONArray all = server.data.getJSONArray("games");
        JSONArray shown = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject game = all.getJSONObject(i);
            shown.put(new JSONObject().put("thumbnail", game.getString("thumbnail")).put("title", game.getString("title"))
                    .put("url", game.getString("url")).put("type", game.getString("type")));
        }
        return shown;
    }

    /** Credits a game's reward, up to the game's limit for the day. */
    static JSONObject addReward(StubServer server, Call call) throws Exception {
        JSONObject game = null;
        JSONArray all = server.data.getJSONArray("games");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(call.param("game"))) {
                game = all.getJSONObject(i);
            }
        }
        int amount = Integer.parseInt(call.param("amount"));
        if (game == null || amount <= 0) {
            return StubServer.refuseText("This reward is not valid.");
        }
        if (!call.account.has("gameRewards")) {
            call.account.put("gameRewards", new JSONObject());
        }
        JSONObject rewards = call.account.getJSONObject("gameRewards");
        String key = game.getString("id") + "@" + LocalDate.now();
        int today = rewards.optInt(key);
        if (today + amount > game.getInt("dailyLimit")) {
            return StubServer.refuseText("You have reached today's limit for " + game.getString("title") + ".");
        }
        rewards.put(key, today + amount);
        call.account.put("coins", call.account.optInt("coins") + amount);
        return StubServer.ok().put("msg", "You won " + amount + " coins!");
    }

    /** A game's page: it reports its reward to the app through the page's Android bridge. */
    static String page(String gameId) {
        return "<!DOCTYPE html><html><body><h1>" + gameId + "</h1>"
                + "<button onclick=\"Android.setColor('#0EA5E9', document.title)\">Theme</button>"
                + "<button onclick=\"Android.reward('" + gameId + "', 5)\">Win 5 coins</button>"
                + "<button onclick=\"Android.showInterstitial()\">Break</button></body></html>";
    }
}
