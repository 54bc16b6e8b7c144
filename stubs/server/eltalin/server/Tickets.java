/*
 * Part of the server stand-in: ticket.php (create, send, getTicketData) and the pushes that the
 * real backend sends through FCM for them.
 */
package eltalin.server;

import org.json.JSONArray;
import org.json.JSONObject;

final class Tickets {

    private Tickets() { }

    /** A member's id in tickets: the username without its "HC". */
    static String memberId(JSONObject account) throws Exception {
        return account.getString("username").replace("HC", "");
    }

    static JSONObject ticket(StubServer server, Call call) throws Exception {
        JSONArray tickets = server.data.getJSONArray("tickets");
        switch (call.action()) {
            case "create":
                return create(server, call, tickets);
            case "send":
                JSONObject ticket = find(tickets, call.param("ticket"));
                if (ticket == null || !isMember(ticket, call.account) || call.param("message").trim().isEmpty()) {
                    return StubServer.refuse("This message can't be sent.");
                }
                JSONObject message = addMessage(server, ticket, call.account, call.param("message").trim());
                for (String member : members(ticket)) {
                    if (!member.equals(memberId(call.account))) {
                        server.push(server.account("HC" + member), new JSONObject().put("type", "ticketMessage")
                                .put("ticketId", ticket.getString("ticketId")).put("message", message.toString()),
                                call.account.getString("name"), message.getString("message"));
                    }
                }
                return StubServer.ok().put("data", message);
            case "getTicketData":
                JSONObject asked = find(tickets, call.param("ticketId"));
                if (asked == null || !isMember(asked, call.account)) {
                    return StubServer.refuse("No such ticket.");
                }
                server.push(call.account, ticketPush(server, asked), null, null);
                return StubServer.ok();
            default:
                return null;
        }
    }

    private static JSONObject create(StubServer server, Call call, JSONArray tickets) throws Exception {
        String title = call.param("title").trim();
        String text = call.param("message").trim();
        JSONObject with = call.param("user").isEmpty() ? null : server.account("HC" + call.param("user"));
        if (!call.param("user").isEmpty() && with == null) {
            return StubServer.refuse("No member has the ID " + call.param("user") + ".");
        }
        if (with == null && (title.isEmpty() || text.isEmpty())) {
            return StubServer.refuse("Please enter a subject and a message.");
        }
        JSONObject ticket = new JSONObject().put("ticketId", String.valueOf(701 + tickets.length()))
                .put("title", title.isEmpty() ? "Chat with " + with.getString("name") : title)
                .put("time", String.valueOf(System.currentTimeMillis() / 1000)).put("userId", memberId(call.account))
                .put("members", new JSONArray().put(memberId(call.account)))
                .put("messages", new JSONArray());
        if (with != null) {
            ticket.getJSONArray("members").put(memberId(with));
        }
        tickets.put(ticket);
        addMessage(server, ticket, call.account, text.isEmpty() ? call.account.getString("name") + " started the chat." : text);
        for (String member : members(ticket)) {
            server.push(server.account("HC" + member), ticketPush(server, ticket), null, null);
        }
        return StubServer.ok().put("data", ticket.getString("ticketId"));
    }

    /** The "ticket" push: the ticket, its members and its last message. */
    private static JSONObject ticketPush(StubServer server, JSONObject ticket) throws Exception {
        JSONArray users = new JSONArray();
        for (String member : members(ticket)) {
            JSONObject account = server.account("HC" + member);
            users.put(new JSONObject().put("userId", member).put("username", account.getString("username"))
                    .put("name", account.getString("name")));
        }
        JSONArray messages = ticket.getJSONArray("messages");
        return new JSONObject().put("type", "ticket").put("ticketId", ticket.getString("ticketId"))
                .put("ticket", new JSONObject().put("ticketId", ticket.getString("ticketId")).put("title", ticket.getString("title"))
                        .put("time", ticket.getString("time")).put("userId", ticket.getString("userId")).toString())
                .put("users", users.toString())
                .put("message", messages.getJSONObject(messages.length() - 1).toString());
    }

    private static JSONObject addMessage(StubServer server, JSONObject ticket, JSONObject sender, String text) throws Exception {
        int count = 0;
        JSONArray tickets = server.data.getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) {
            count += tickets.getJSONObject(i).getJSONArray("messages").length();
        }
        JSONObject message = new JSONObject().put("messageId", String.valueOf(9001 + count)).put("message", text)
                .put("time", String.valueOf(System.currentTimeMillis() / 1000)).put("userId", memberId(sender));
        ticket.getJSONArray("messages").put(message);
        return message;
    }

    private static JSONObject find(JSONArray tickets, String id) throws Exception {
        for (int i = 0; i < tickets.length(); i++) {
            if (tickets.getJSONObject(i).getString("ticketId").equals(id)) {
                return tickets.getJSONObject(i);
            }
        }
        return null;
    }

    private static java.util.List<String> members(JSONObject ticket) throws Exception {
        java.util.List<String> members = new java.util.ArrayList<>();
        for (int i = 0; i < ticket.getJSONArray("members").length(); i++) {
            members.add(ticket.getJSONArray("members").getString(i));
        }
        return members;
    }

    private static boolean isMember(JSONObject ticket, JSONObject account) throws Exception {
        return members(ticket).contains(memberId(account));
    }
}
