/*
 * Part of the server stand-in: wallet.php, invoice.php and earnCoinTask.php.
 */
package eltalin.server;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

final class Wallet {

    private Wallet() { }

    static JSONObject wallet(StubServer server, Call call) throws Exception {
        JSONObject settings = server.data.getJSONObject("wallet");
        int money = call.account.optInt("money");
        if ("redeem".equals(call.action())) {
            if (!call.param("paytm").matches("\\+?[0-9]{10,13}")) {
                return StubServer.refuseText("Please enter a valid Paytm number.");
            }
            if (money < settings.getInt("minWithdraw")) {
                return StubServer.refuseText(settings.getString("redeemActionText"));
            }
            JSONArray invoices = invoices(call.account);
            String id = "INV" + (1001 + invoices.length());
            invoices.put(new JSONObject().put("id", id).put("status", "Pending").put("amount", "₹" + money)
                    .put("dueDate", LocalDate.now().plusDays(7).toString()).put("url", "https://rewards.example/invoice/" + id));
            call.account.put("money", 0).put("paytm", call.param("paytm"));
            return StubServer.ok().put("msg", "Your withdrawal of ₹" + money + " is on its way.");
        }
        JSONArray cards = new JSONArray();
        JSONArray layout = settings.getJSONArray("cards");
        for (int i = 0; i < layout.length(); i++) {
            JSONObject card = new JSONObject(layout.getJSONObject(i).toString());
            card.put("balance", card.getString("balance").replace("{coins}", String.valueOf(call.account.optInt("coins")))
                    .replace("{money}", String.valueOf(money)));
            cards.put(card);
        }
        return StubServer.ok().put("total", "₹" + money).put("card", cards)
                .put("withdrawBalance", "₹" + money)
                .put("withdrawNotes", settings.getString("withdrawNotes"))
                .put("withdrawText", settings.getString("withdrawText"))
                .put("redeemActionText", settings.getString("redeemActionText"))
                .put("redeemBtnAllowed", money >= settings.getInt("minWithdraw"));
    }

    static JSONArray invoices(JSONObject account) throws Exception {
        if (!account.has("invoices")) {
            account.put("invoices", new JSONArray());
        }
        return account.getJSONArray("invoices");
    }

    /** get: the tasks not yet done today; done: credits a task's coins once a day and pushes the new balance. */
    static JSONObject earnTasks(StubServer server, Call call) throws Exception {
        String today = LocalDate.now().toString();
        if (!call.account.has("tasksDone")) {
            call.account.put("tasksDone", new JSONObject());
        }
        JSONObject done = call.account.getJSONObject("tasksDone");
        JSONArray tasks = server.data.getJSONArray("earnTasks");
        JSONArray open = new JSONArray();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            boolean doneToday = today.equals(done.optString(task.getString("id")));
            if ("done".equals(call.action()) && task.getString("id").equals(call.param("id"))) {
                if (doneToday) {
                    return StubServer.refuse("This task is already done today.");
                }
                done.put(task.getString("id"), today);
                call.account.put("coins", call.account.optInt("coins") + task.getInt("coins"));
                server.push(call.account, new JSONObject().put("type", "balanceUpdate")
                        .put("coins", call.account.getInt("coins")).put("hearts", call.account.optInt("lifes")), null, null);
                return StubServer.ok().put("msg", "Task completed.");
            }
            if (!doneToday) {
                open.put(task);
            }
        }
        if ("done".equals(call.action())) {
            return StubServer.refuse("No such task.");
        }
        return StubServer.ok().put("data", open).put("time", server.data.getInt("earnTaskSeconds"))
                .put("coins", call.account.optInt("coins"));
    }
}
