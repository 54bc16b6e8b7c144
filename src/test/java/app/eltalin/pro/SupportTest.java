/*
 * Drives SupportActivity's ticket chat end to end against StubServer. It covers creating and
 * listing tickets, chatting with a team member, the delivery status of sent messages in the local
 * ticketMessage table, push messages and their notifications, and TicketAdapter row rebinding.
 * setUp signs in account HC1001 before every test. Messages that start on the server reach the app
 * only after Host.connectPushes, so tests that expect them call it first. callAs plays the other
 * side of the chat, and storedStatus reads the app's database to tell confirmed, pending and
 * absent messages apart.
 */
package app.eltalin.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.eltalin.pro.inc.database.EltaLinDatabase;
import app.eltalin.pro.ticket.TicketAdapter;
import app.eltalin.pro.ticket.model.TicketContact;

import eltalin.server.StubServer;

import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = RuntimeEnvironment.getApplication();
        Host.signIn(server, "HC1001");
    }

    /** Another member's app calling ticket.php. */
    private JSONObject callAs(String username, String action, String form) throws Exception {
        // Returns the parsed reply; for "create" its "data" field holds the new ticket id, which
        // later "send" calls pass as ticket.
        return Host.callAs(server, username, "ticket", action, form);
    }

    private SupportActivity openSupport() {
        // Opening through the main menu also checks that action_support starts SupportActivity.
        MainActivity main = Host.launch(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_support);
        return Host.next(SupportActivity.class);
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(SupportActivity support, int id, String text) {
        ((EditText) support.findViewById(id)).setText(text);
    }

    private void send(SupportActivity support, String text) {
        type(support, R.id.message_input, text);
        support.findViewById(R.id.send_message).performClick();
    }

    /**
     * Looks the message up by its text and reads the first match only: 1 once the server confirmed
     * it, 0 while pending, -1 when no row is stored yet.
     */
    private int storedStatus(String text) {
        try (Cursor rows = new EltaLinDatabase(app).getReadableDatabase()
                .rawQuery("SELECT status FROM ticketMessage WHERE message = ?", new String[]{text})) {
            return rows.moveToFirst() ? rows.getInt(0) : -1;
        }
    }

    /** Asha opens a chat with Meera from the team list, which starts a ticket with her. */
    private SupportActivity chatWithMeera() throws Exception {
        Host.connectPushes(server);
        // These extras ask the activity to open a chat with member 1003. The row announcing that
        // the chat started shows the ticket was created.
        SupportActivity support = Host.show(SupportActivity.class,
                new Intent(app, SupportActivity.class).putExtra("type", "chatWithMember").putExtra("username", "1003"));
        Host.row(support.findViewById(R.id.container), R.id.list, "Asha Verma started the chat.");
        return support;
    }

    @Test
    public void newTicketIsCreatedStoredAndListed() throws Exception {
        Host.connectPushes(server);
        SupportActivity support = openSupport();
        // The no-ticket prompt shows that the list loaded empty before a ticket is created.
        Host.waitUntil(() -> Host.texts(support).contains(support.getString(R.string.prompt_no_ticket)));
        support.findViewById(R.id.newTicket).performClick();
        Host.waitUntil(() -> support.findViewById(R.id.createTicket) != null);

        // With both fields empty, the click only flags the title as required.
        support.findViewById(R.id.createTicket).performClick();
        assertEquals(support.getString(R.string.error_field_required), ((EditText) support.findViewById(R.id.title)).getError());
        type(support, R.id.title, "Withdrawal pending");
        type(support, R.id.message, "My withdrawal is still pending.");
        support.findViewById(R.id.createTicket).performClick();
        Host.row(support.findViewById(R.id.container), R.id.list, "My withdrawal is still pending.");
        // Status 1 means the server confirmed the ticket's opening message.
        assertEquals(1, storedStatus("My withdrawal is still pending."));

        // Back leaves the thread for the ticket list, whose row shows the title with the last
        // message; clicking the row reopens the thread.
        support.onBackPressed();
        View row = Host.row(support.findViewById(R.id.container), R.id.list, "Withdrawal pending");
        assertTrue(Host.texts(row).contains("My withdrawal is still pending."));
        row.performClick();
        Host.row(support.findViewById(R.id.container), R.id.list, "My withdrawal is still pending.");
    }

    @Test
    public void ticketWithoutConnectionReportsError() throws Exception {
        SupportActivity support = openSupport();
        support.findViewById(R.id.newTicket).performClick();
        Host.waitUntil(() -> support.findViewById(R.id.createTicket) != null);
        type(support, R.id.title, "Help");
        type(support, R.id.message, "Anyone there?");
        // The create call fails while the server is unreachable, and the app reports it in a
        // toast.
        Host.whileServerUnreachable(() -> {
            support.findViewById(R.id.createTicket).performClick();
            String offline = support.getString(R.string.error_no_internet_connection);
            Host.waitUntil(() -> offline.equals(ShadowToast.getTextOfLatestToast()));
        });
        // Both fields stay editable after the failure, so the ticket can be sent again.
        assertTrue(support.findViewById(R.id.title).isFocusableInTouchMode());
        assertTrue(support.findViewById(R.id.message).isFocusableInTouchMode());
    }

    @Test
    public void chatWithMemberStartsTicketAndThreadShowsTheirMessages() throws Exception {
        SupportActivity support = chatWithMeera();
        // The first ticket on the server is the one the chat opened, titled after the other
        // member's name.
        JSONObject ticket = server.data().getJSONArray("tickets").getJSONObject(0);
        assertEquals("Chat with Meera Iyer", ticket.getString("title"));

        // 701 is the id the server gave this ticket. The member's reply arrives by push and shows
        // with the sender's name, which opens their profile when tapped.
        callAs("HC1003", "send", "ticket=701&message=" + URLEncoder.encode("Hi Asha!", "UTF-8"));
        View theirs = Host.row(support.findViewById(R.id.container), R.id.list, "Hi Asha!");
        assertTrue(Host.texts(theirs).contains("Meera Iyer"));
        theirs.findViewById(R.id.name).performClick();
        Intent profile = Host.nextIntent();
        assertEquals("HC1003", profile.getStringExtra("username"));

        // The same push posts a notification whose tap intent reopens ticket 701 through the
        // openTicket type.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SupportActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("openTicket", tap.getStringExtra("type"));
        assertEquals("701", tap.getStringExtra("ticketId"));
    }

    @Test
    public void sentMessageIsConfirmedAndFailedOneShowsClockUntilResentOnConnectivity() throws Exception {
        SupportActivity support = chatWithMeera();

        send(support, "Thanks!");
        Host.waitUntil(() -> storedStatus("Thanks!") == 1);

        // While unreachable, the message is kept with status 0 and its row shows the clock icon.
        Host.whileServerUnreachable(() -> {
            send(support, "Are you there?");
            Host.waitUntil(() -> storedStatus("Are you there?") == 0);
            ImageView status = Host.row(support.findViewById(R.id.container), R.id.list, "Are you there?").findViewById(R.id.status);
            assertEquals(R.drawable.ic_access_time, shadowOf(status.getDrawable()).getCreatedFromResId());
        });
        // The pending row stays stored until the resend is answered.
        new app.eltalin.pro.inc.NetworkStateChecker().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The status is still 0 just after the broadcast and turns 1 only later, once the server
        // confirms the resend.
        assertEquals(0, storedStatus("Are you there?"));
        Host.waitUntil(() -> storedStatus("Are you there?") == 1);
        View resent = Host.row(support.findViewById(R.id.container), R.id.list, "Are you there?");
        // The row's icon changes from the clock to the check when the resend is confirmed.
        Host.waitUntil(() -> shadowOf(((ImageView) resent.findViewById(R.id.status)).getDrawable()).getCreatedFromResId() == R.drawable.ic_check);
    }

    @Test
    public void messageAnsweredAfterAReloadIsShownOnce() throws Exception {
        SupportActivity support = chatWithMeera();
        send(support, "One");
        // Forcing a reload of ticket 701 right after sending, while the send may not yet be
        // answered, must still leave exactly one row for the message.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcastSync(new Intent("ticketMessage").putExtra("ticketId", "701"));
        Host.waitUntil(() -> storedStatus("One") == 1
                && java.util.Collections.frequency(Host.texts(support.findViewById(R.id.list)), "One") == 1);
    }

    @Test
    public void messageForUnknownTicketIsFetchedThenStored() throws Exception {
        // The ticket is created before pushes are connected, so the app has never seen it when the
        // "send" push arrives. It must fetch the ticket, titled "Team plan", and then store the
        // message.
        JSONObject created = callAs("HC1003", "create", "title=Team%20plan&message=" + URLEncoder.encode("Shall we plan?", "UTF-8") + "&user=1001");
        Host.connectPushes(server);
        callAs("HC1003", "send", "ticket=" + created.getString("data") + "&message=" + URLEncoder.encode("Ping", "UTF-8"));
        Host.waitUntil(() -> "Team plan".equals(new EltaLinDatabase(app).getTicket("701").getTitle()));
        Host.waitUntil(() -> storedStatus("Ping") == 1);
    }

    @Test
    public void openTicketPushOpensStoredTicket() throws Exception {
        Host.connectPushes(server);
        SupportActivity support = openSupport();
        callAs("HC1003", "create", "title=Team%20plan&message=" + URLEncoder.encode("Shall we plan?", "UTF-8") + "&user=1001");
        Host.waitUntil(() -> "Team plan".equals(new EltaLinDatabase(app).getTicket("701").getTitle()));
        // An openTicket push to HC1001 makes the open support screen show that ticket's thread.
        server.push(server.account("HC1001"), new JSONObject().put("type", "openTicket").put("ticketId", "701"), null, null);
        Host.row(support.findViewById(R.id.container), R.id.list, "Shall we plan?");
    }

    @Test
    public void plainPushPostsNotificationThatOpensItsUrl() throws Exception {
        Host.connectPushes(server);
        // A push carrying only a url, a title and a body posts a notification on the default
        // channel, and tapping it opens SplashScreen with the url as its data.
        server.push(server.account("HC1001"), new JSONObject().put("url", "https://rewards.example/news/weekend"), "Weekend special", "Double coins!");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Weekend special", shadowOf(notification).getContentTitle().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://rewards.example/news/weekend", tap.getDataString());
    }

    @Test
    public void ticketRowReboundToATicketWithoutMessagesShowsNoOldMessage() {
        TicketContact answered = new TicketContact();
        answered.setTitle("Payout delayed");
        // The colour is given as the decimal string of an ARGB int.
        answered.setBgColor(String.valueOf(0xFF2563EB));
        answered.setLastMessage("We are on it");
        answered.setLastMessageTime(String.valueOf(System.currentTimeMillis() / 1000));
        TicketContact fresh = new TicketContact();
        fresh.setTitle("Coins missing");
        fresh.setBgColor(String.valueOf(0xFF16A34A));
        TicketAdapter adapter = new TicketAdapter(Arrays.asList(answered, fresh), null);
        TicketAdapter.TicketViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        // Binding the same holder first to a ticket with a last message and then to one without
        // checks that the second bind empties the message and time texts instead of keeping the
        // old ones.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals("", row.messageText.getText().toString());
        assertEquals("", row.timeText.getText().toString());
    }
}
