/*
 * Part of the server stand-in: quiz.php (list, hearts, joining, questions, answers, scores,
 * leaderboards) and user.php's balance.
 */
package eltalin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Quizzes {

    private Quizzes() { }

    static JSONObject quiz(StubServer server, Call call) throws Exception {
        JSONObject settings = server.data.getJSONObject("quizSettings");
        JSONObject account = call.account;
        switch (call.action()) {
            case "get_all":
                return list(server, account).put("heartCost", settings.getInt("heartCost"))
                        .put("coins", account.optInt("coins")).put("lifes", account.optInt("lifes"));
            case "buy_heart":
                if (account.optInt("coins") < settings.getInt("heartCost")) {
                    return StubServer.refuse("You don't have enough coins.");
                }
                account.put("coins", account.optInt("coins") - settings.getInt("heartCost"));
                account.put("lifes", account.optInt("lifes") + 1);
                return StubServer.ok();
            case "use_heart":
                if (account.optInt("lifes") == 0) {
                    return StubServer.refuse("You have no hearts left.");
                }
                account.put("lifes", account.optInt("lifes") - 1);
                return StubServer.ok();
            case "rank_breakup":
                return StubServer.ok().put("data", find(server, call.param("quizId")).getJSONArray("rankBreakup"));
            case "join_quiz":
                return join(server, account, find(server, call.param("quizId")));
            case "get_questions":
                return StubServer.ok().put("data", find(server, call.param("participateId")).getJSONArray("questions"))
                        .put("heartCost", settings.getInt("heartCost")).put("adAfterNQuestion", settings.getInt("adAfterNQuestion"));
            case "submit_answer":
                return answer(server, account, call);
            case "submit_quiz":
                return submit(server, account, call);
            case "leaderboard_tab":
                JSONArray tabs = new JSONArray();
                if (!"0".equals(call.param("quizId"))) {
                    tabs.put(new JSONObject().put("type", "quiz").put("title", "This quiz"));
                }
                return StubServer.ok().put("data", tabs.put(new JSONObject().put("type", "overall").put("title", "All time")));
            case "leaderboard":
                return leaderboard(server, call.param("type"), call.param("quizId"));
            default:
                return null;
        }
    }

    /** user.php field=balance: the coins and hearts. */
    static JSONObject balance(JSONObject account) throws Exception {
        return StubServer.ok().put("data", new JSONObject().put("balance", String.valueOf(account.optInt("coins")))
                .put("coins", account.optInt("coins")).put("lifes", account.optInt("lifes")));
    }

    private static JSONObject find(StubServer server, String id) throws Exception {
        JSONArray quizzes = server.data.getJSONArray("quizzes");
        for (int i = 0; i < quizzes.length(); i++) {
            if (String.valueOf(quizzes.getJSONObject(i).getInt("id")).equals(id)) {
                return quizzes.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("no quiz " + id);
    }

    private static JSONArray joins(StubServer server) throws Exception {
        return server.data.getJSONArray("joins");
    }

    private static JSONObject joinOf(StubServer server, String username, int quizId) throws Exception {
        JSONArray joins = joins(server);
        for (int i = 0; i < joins.length(); i++) {
            JSONObject join = joins.getJSONObject(i);
            if (join.getString("username").equals(username) && join.getInt("quizId") == quizId) {
                return join;
            }
        }
        return null;
    }

    /** The quizzes in rows by their row label, as the app reads them. */
    private static JSONObject list(StubServer server, JSONObject account) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Map<String, JSONArray> rows = new LinkedHashMap<>();
        JSONArray quizzes = server.data.getJSONArray("quizzes");
        for (int i = 0; i < quizzes.length(); i++) {
            JSONObject quiz = quizzes.getJSONObject(i);
            int players = 0;
            for (int j = 0; j < joins(server).length(); j++) {
                players += joins(server).getJSONObject(j).getInt("quizId") == quiz.getInt("id") ? 1 : 0;
            }
            JSONObject shown = new JSONObject();
            for (String key : new String[]{"id", "ownerId", "title", "thumbnailUrl", "entryFee", "prizeType", "prizeAmount", "live", "timeLimit"}) {
                shown.put(key, quiz.get(key));
            }
            shown.put("endTime", now + quiz.getLong("endsInSeconds")).put("resultTime", now + quiz.getLong("resultInSeconds"))
                    .put("playerCount", players)
                    .put("userEntries", joinOf(server, account.getString("username"), quiz.getInt("id")) == null ? 0 : 1);
            rows.computeIfAbsent(quiz.getString("row"), label -> new JSONArray()).put(shown);
        }
        JSONArray row = new JSONArray();
        for (Map.Entry<String, JSONArray> entry : rows.entrySet()) {
            row.put(new JSONObject().put("type", "quiz").put("label", entry.getKey()).put("data", entry.getValue()));
        }
        return StubServer.ok().put("row", row);
    }

    private static JSONObject join(StubServer server, JSONObject account, JSONObject quiz) throws Exception {
        String username = account.getString("username");
        if (joinOf(server, username, quiz.getInt("id")) != null) {
            return StubServer.refuse("You have already joined this quiz.");
        }
        int missing = quiz.getInt("entryFee") - account.optInt("coins");
        if (missing > 0) {
            return StubServer.refuse("You need " + missing + " more coins to join.");
        }
        account.put("coins", account.optInt("coins") - quiz.getInt("entryFee"));
        int joinId = 5000 + joins(server).length();
        joins(server).put(new JSONObject().put("username", username).put("quizId", quiz.getInt("id"))
                .put("joinId", joinId).put("answers", new JSONObject()).put("score", 0));
        return StubServer.ok().put("data", joinId);
    }

    /** Records the first pick of a question and counts it on the answer. */
    private static JSONObject answer(StubServer server, JSONObject account, Call call) throws Exception {
        JSONObject quiz = find(server, call.param("participateId"));
        JSONObject join = joinOf(server, account.getString("username"), quiz.getInt("id"));
        if (join == null) {
            return StubServer.refuse("You have not joined this quiz.");
        }
        JSONObject answers = join.getJSONObject("answers");
        if (answers.has(call.param("questionId"))) {
            return StubServer.refuse("This question is already answered.");
        }
        JSONArray questions = quiz.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            if (String.valueOf(question.getInt("id")).equals(call.param("questionId"))) {
                JSONArray choices = question.getJSONArray("answers");
                for (int j = 0; j < choices.length(); j++) {
                    JSONObject choice = choices.getJSONObject(j);
                    if (String.valueOf(choice.getInt("id")).equals(call.param("answerId"))) {
                        choice.put("picks", choice.getInt("picks") + 1);
                        question.put("total", question.getInt("total") + 1);
                        answers.put(call.param("questionId"), choice.getInt("id") == question.getInt("correctAnswerId"));
                        return StubServer.ok();
                    }
                }
            }
        }
        return StubServer.refuse("No such answer.");
    }

    /** The score: 100 a right answer, plus a point for each second left. */
    private static JSONObject submit(StubServer server, JSONObject account, Call call) throws Exception {
        JSONObject quiz = find(server, call.param("participateId"));
        JSONObject join = joinOf(server, account.getString("username"), quiz.getInt("id"));
        if (join == null) {
            return StubServer.refuse("You have not joined this quiz.");
        }
        int right = 0;
        JSONObject answers = join.getJSONObject("answers");
        for (java.util.Iterator<String> questions = answers.keys(); questions.hasNext(); ) {
            right += answers.getBoolean(questions.next()) ? 1 : 0;
        }
        long secondsLeft = Math.max(0, quiz.getInt("timeLimit") - Long.parseLong(call.param("timeTaken")) / 1000);
        int score = (int) (right * 100 + secondsLeft);
        join.put("score", score);
        return StubServer.ok().put("data", score);
    }

    /** Members ranked by their score in one quiz, or by all their scores together. */
    private static JSONObject leaderboard(StubServer server, String type, String quizId) throws Exception {
        Map<String, Integer> points = new LinkedHashMap<>();
        JSONArray joins = joins(server);
        for (int i = 0; i < joins.length(); i++) {
            JSONObject join = joins.getJSONObject(i);
            if ("overall".equals(type) || String.valueOf(join.getInt("quizId")).equals(quizId)) {
                points.merge(join.getString("username"), join.getInt("score"), Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(points.entrySet());
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray data = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            JSONObject member = server.account(ranked.get(i).getKey());
            data.put(new JSONObject().put("avatar", member.optString("avatar")).put("name", member.getString("name"))
                    .put("username", member.getString("username")).put("rank", i + 1).put("points", ranked.get(i).getValue()));
        }
        return StubServer.ok().put("data", data);
    }
}
