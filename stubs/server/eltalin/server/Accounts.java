/*
 * Part of the server stand-in: login.php (login, validateKey, register, password).
 */
package eltalin.server;

import java.util.regex.Pattern;

import org.json.JSONObject;

final class Accounts {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private Accounts() { }

    static JSONObject login(StubServer server, Call call) throws Exception {
        switch (call.action()) {
            case "":
                return signIn(server, call);
            case "validateKey":
                return validateKey(server, call);
            case "register":
                return register(server, call);
            case "password":
                return password(server, call);
            default:
                return null;
        }
    }

    /** Finds an account by its username or its email, ignoring case. */
    static JSONObject find(StubServer server, String name) throws Exception {
        for (JSONObject account : server.accounts.values()) {
            if (account.getString("username").equalsIgnoreCase(name) || account.getString("email").equalsIgnoreCase(name)) {
                return account;
            }
        }
        return null;
    }

    /** The account's profile fields, with "" for those never set. */
    static JSONObject profile(JSONObject account) throws Exception {
        JSONObject profile = StubServer.ok();
        for (String field : StubServer.PROFILE_FIELDS) {
            profile.put(field, account.optString(field, ""));
        }
        return profile.put("referralUrl", "https://rewards.example/refer/" + account.getString("username"));
    }

    private static JSONObject signIn(StubServer server, Call call) throws Exception {
        JSONObject account = find(server, call.param("username"));
        if (account == null) {
            return StubServer.refuse("No account with this email or username.");
        }
        if (!account.getString("password").equals(call.param("password"))) {
            return StubServer.refuse("Incorrect password.");
        }
        return profile(account).put("key", server.newSession(account.getString("username")));
    }

    private static JSONObject validateKey(StubServer server, Call call) throws Exception {
        if (call.account == null) {
            return StubServer.refuseText("Your session has expired. Please log in again.");
        }
        return profile(call.account).put("data", new JSONObject()
                .put("email", call.account.getString("email"))
                .put("key", call.param("loginKey")));
    }

    private static JSONObject register(StubServer server, Call call) throws Exception {
        String email = call.param("email").trim();
        String sponsor = call.param("sponsor").trim();
        if (call.param("name").trim().isEmpty()) {
            return StubServer.refuse("Please enter your name.");
        }
        if (!EMAIL.matcher(email).matches()) {
            return StubServer.refuse("Please enter a valid email address.");
        }
        if (call.param("password").length() < 6) {
            return StubServer.refuse("The password needs at least 6 characters.");
        }
        if (find(server, email) != null) {
            return StubServer.refuse("An account with this email already exists.");
        }
        if (!sponsor.isEmpty() && server.account(sponsor) == null) {
            return StubServer.refuse("Sponsor " + sponsor + " does not exist.");
        }
        String username = "HC" + (1000 + server.accounts.size());
        server.accounts.put(username, new JSONObject()
                .put("username", username)
                .put("email", email)
                .put("password", call.param("password"))
                .put("name", call.param("name").trim())
                .put("sponsor", sponsor)
                .put("trackId", call.param("trackId")));
        return StubServer.ok().put("msg", "Your account " + username + " is ready.");
    }

    private static JSONObject password(StubServer server, Call call) throws Exception {
        JSONObject account = find(server, call.param("email").trim());
        if (account == null) {
            return StubServer.refuse("No account with this email.");
        }
        return StubServer.ok().put("msg", "A link to set a new password was sent to " + account.getString("email") + ".");
    }
}
