/*
 * Part of the server stand-in: login.php (login, validateKey, register, password).
 */
package eltalin.server;

import java.util.regex.Pattern;

import org.json.JSONArray;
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
    static JSONObject profile(StubServer server, JSONObject account) throws Exception {
        JSONObject profile = StubServer.ok();
        for (String field : StubServer.PROFILE_FIELDS) {
            profile.put(field, account.optString(field, ""));
        }
        return profile.put("referralUrl", "https://rewards.example/refer/" + account.getString("username"))
                .put("sponsor_bonus", account.optString("sponsor_bonus", server.data.getString("sponsorBonus")));
    }

    private static JSONObject signIn(StubServer server, Call call) throws Exception {
        JSONObject account = find(server, call.param("username"));
        if (account == null) {
            return StubServer.refuse("No account with this email or username.");
        }
        if (!account.getString("password").equals(call.param("password"))) {
            return StubServer.refuse("Incorrect password.");
        }
        server.linkDevice(call, account.getString("username"));
        return profile(server, account).put("key", server.newSession(account.getString("username")));
    }

    private static JSONObject validateKey(StubServer server, Call call) throws Exception {
        if (call.account == null) {
            return StubServer.refuseText(StubServer.SESSION_EXPIRED);
        }
        server.linkDevice(call, call.account.getString("username"));
        return profile(server, call.account).put("data", new JSONObject()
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
        server.linkDevice(call, username);
        return StubServer.ok().put("msg", "Your account " + username + " is ready.");
    }

    /** updateSponsor.php: sets the sponsor once and credits the bonus. */
    static JSONObject updateSponsor(StubServer server, Call call) throws Exception {
        if (!call.account.optString("sponsor").isEmpty()) {
            return StubServer.refuseText("You already have a sponsor.");
        }
        String code = call.param("sponsor").trim();
        JSONObject sponsor = find(server, code);
        if (sponsor == null || sponsor == call.account) {
            return StubServer.refuseText("No member has the code " + code + ".");
        }
        call.account.put("sponsor", sponsor.getString("username"));
        call.account.put("coins", call.account.optInt("coins") + Integer.parseInt(server.data.getString("sponsorBonus")));
        return StubServer.ok();
    }

    /** profile.php: another member's public profile (get), the phone step's save, or the profile form's. */
    static JSONObject profilePhp(StubServer server, Call call) throws Exception {
        if ("get".equals(call.action())) {
            return publicProfile(server, call.param("username"));
        }
        if (call.form.containsKey("phone")) {
            call.account.put("phone", call.param("phone"));
            call.account.put("country", call.param("country"));
            return StubServer.ok();
        }
        String name = call.param("name").trim();
        String dob = call.param("dob");
        if (name.isEmpty()) {
            return StubServer.refuse("Please enter your name.");
        }
        if (!dob.isEmpty() && !dob.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            return StubServer.refuse("Please pick your date of birth.");
        }
        for (String field : new String[]{"country", "gender", "profession"}) {
            call.account.put(field, call.param(field));
        }
        call.account.put("name", name);
        if (call.form.containsKey("dob")) {
            call.account.put("dob", dob);
        }
        return StubServer.ok().put("data", new JSONObject().put("name", name))
                .put("msg", new JSONArray().put("Your profile is saved."));
    }

    private static JSONObject publicProfile(StubServer server, String username) throws Exception {
        JSONObject member = find(server, username);
        if (member == null) {
            return StubServer.refuseText("No member has the username " + username + ".");
        }
        JSONArray about = new JSONArray();
        for (String field : new String[]{"country", "gender", "profession"}) {
            if (!member.optString(field).isEmpty()) {
                about.put(new JSONObject().put("label", field.substring(0, 1).toUpperCase() + field.substring(1)).put("value", member.getString(field)));
            }
        }
        JSONArray team = new JSONArray();
        for (JSONObject other : team(server, member)) {
            team.put(new JSONObject().put("label", other.getString("name")).put("value", other.getString("username")));
        }
        JSONArray details = new JSONArray()
                .put(new JSONObject().put("title", "About").put("count", "").put("items", about))
                .put(new JSONObject().put("title", "Team").put("count", String.valueOf(team.length())).put("items", team));
        return StubServer.ok().put("data", new JSONObject().put("name", member.getString("name"))
                .put("username", member.getString("username")).put("avatar", member.optString("avatar"))
                .put("details", details));
    }

    /** The accounts whose sponsor is the given one. */
    static java.util.List<JSONObject> team(StubServer server, JSONObject account) throws Exception {
        java.util.List<JSONObject> members = new java.util.ArrayList<>();
        for (JSONObject other : server.accounts.values()) {
            if (account.getString("username").equals(other.optString("sponsor"))) {
                members.add(other);
            }
        }
        return members;
    }

    /** referrals_new.php (the team) and sponsor.php (the sponsor), as list rows. */
    static JSONObject members(StubServer server, java.util.List<JSONObject> members) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject member : members) {
            rows.put(new JSONObject().put("display_name", member.getString("name"))
                    .put("username", member.getString("username"))
                    .put("phone", member.optString("phone")).put("whatsapp", member.optString("whatsapp"))
                    .put("username_clean", member.getString("username").replace("HC", "")));
        }
        return StubServer.ok().put("data", rows);
    }

    private static JSONObject password(StubServer server, Call call) throws Exception {
        JSONObject account = find(server, call.param("email").trim());
        if (account == null) {
            return StubServer.refuse("No account with this email.");
        }
        // No mail is sent here; the reply only names the account's stored email.
        return StubServer.ok().put("msg", "A link to set a new password was sent to " + account.getString("email") + ".");
    }
}
