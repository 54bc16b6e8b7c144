/*
 * Tests the profile page, the team and sponsor lists, and the EditProfile screen for signed-in
 * members, checking both what the views show and what the server stores. open signs a member in,
 * launches MainActivity, switches to a page and waits for a view that marks that page as loaded.
 * It also keeps the activity in main, which the tests then use for texts and intents. Failed saves
 * are produced with Host.whileServerUnreachable, and the team list is checked again after its view
 * is rebuilt.
 */
package app.eltalin.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import app.eltalin.pro.inc.UserDataPrefs;
import app.eltalin.pro.inc.adapter.ReferralListAdapter;

import eltalin.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private StubServer server;
    /**
     * Set by open or by the test itself, and kept in a field so lambdas and helpers can reach the
     * current screen.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
    }

    private View open(String username, int page) throws Exception {
        Host.signIn(server, username);
        main = Host.launch(MainActivity.class);
        Host.openPage(main, page);
        // The profile page counts as ready once its save button exists, and the other pages once
        // their total view exists.
        Host.waitUntil(() -> main.findViewById(page == R.id.navigation_profile ? R.id.action_save : R.id.total) != null);
        // Returns the page container, so later lookups stay inside the current page.
        return main.findViewById(R.id.main_container);
    }

    @Test
    public void profileShowsStoredFieldsAndSavesChanges() throws Exception {
        View profile = open("HC1001", R.id.navigation_profile);
        EditText name = profile.findViewById(R.id.name);
        assertEquals("Asha Verma", name.getText().toString());
        assertEquals("Female", ((Spinner) profile.findViewById(R.id.gender)).getSelectedItem().toString());
        // The username is shown with an ID: prefix.
        assertTrue(Host.texts(profile).contains("ID:HC1001"));

        profile.findViewById(R.id.dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 2 is written as 3 in the dob text.
        picker.updateDate(2001, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dob text is year-month-day with no zero padding.
        Host.waitUntil(() -> "2001-3-5".equals(((EditText) profile.findViewById(R.id.dob)).getText().toString()));

        name.setText("Asha V. Rao");
        profile.findViewById(R.id.action_save).performClick();
        Host.waitUntil(() -> Host.texts(main).contains("Your profile is saved."));
        // A successful save also updates the locally stored name.
        assertEquals("Asha V. Rao", new UserDataPrefs(main).getName());
        JSONObject account = server.account("HC1001");
        // The picked date reached the server with the save, and the gender kept its stored value.
        assertEquals("2001-3-5", account.getString("dob"));
        assertEquals("Female", account.getString("gender"));

        // Tapping the user box asks for EditProfile with the member's own username.
        profile.findViewById(R.id.userbox).performClick();
        Intent intent = Host.nextIntent();
        assertEquals("HC1001", intent.getStringExtra("username"));
        // EditProfile is started by the test with the intent the app asked for.
        EditProfile screen = Host.show(EditProfile.class, intent);
        Host.waitUntil(() -> Host.texts(screen).contains("Asha V. Rao"));
        ExpandableListAdapter details = ((ExpandableListView) screen.findViewById(R.id.details)).getExpandableListAdapter();
        // Group 1 of the details list is the team, and child 0 is its only member.
        assertEquals("Team", ((ReferralListAdapter.ReferralGroup) details.getGroup(1)).groupTitle);
        assertEquals("Meera Iyer", ((ReferralListAdapter.ReferralItem) details.getChild(1, 0)).label);
    }

    @Test
    public void profileWithoutNameIsRefused() throws Exception {
        View profile = open("HC1001", R.id.navigation_profile);
        ((EditText) profile.findViewById(R.id.name)).setText("");
        profile.findViewById(R.id.action_save).performClick();
        Host.waitUntil(() -> Host.texts(main).contains("Please enter your name."));
        // The refused save sent nothing, so the server still holds the old name.
        assertEquals("Asha Verma", server.account("HC1001").getString("name"));
    }

    @Test
    public void saveWithoutAPickedDateKeepsTheStoredOneAndAFailedSaveIsTold() throws Exception {
        View profile = open("HC1001", R.id.navigation_profile);
        ((EditText) profile.findViewById(R.id.name)).setText("Asha V. Rao");
        profile.findViewById(R.id.action_save).performClick();
        Host.waitUntil(() -> Host.texts(main).contains("Your profile is saved."));
        // No date was picked, so the stored date went back unchanged.
        assertEquals("2001-4-12", server.account("HC1001").getString("dob"));

        Host.whileServerUnreachable(() -> {
            profile.findViewById(R.id.action_save).performClick();
            Host.waitUntil(() -> Host.texts(main).contains(main.getString(R.string.error_server)));
        });
        // After the failed save, the save button shows again for a retry.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.action_save).getVisibility());
    }

    @Test
    public void teamListsMembersWhoCanBeCalledOrChattedWith() throws Exception {
        View team = open("HC1001", R.id.navigation_team);
        // The first lookup waits for the member's row in the first view.
        Host.row(team, R.id.list, "Meera Iyer");
        // The list loads again with a view made anew.
        Host.recreateView(main.getSupportFragmentManager().findFragmentById(R.id.main_container));
        // After the view is rebuilt, the row is looked up in the new container, not the old one.
        View row = Host.row(main.findViewById(R.id.main_container), R.id.list, "Meera Iyer");
        // The team count shows one member.
        assertTrue(Host.texts(team).contains("1"));
        row.findViewById(R.id.phone).performClick();
        // The phone button dials the member's stored number.
        assertEquals("tel:+919812345678", Host.nextIntent().getDataString());
        row.findViewById(R.id.whatsapp).performClick();
        Intent chat = Host.nextIntent();
        assertEquals(SupportActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("chatWithMember", chat.getStringExtra("type"));
        // The chat intent carries only the digits of the member's username, 1003.
        assertEquals("1003", chat.getStringExtra("username"));
    }

    @Test
    public void emptyTeamShowsZero() throws Exception {
        // HC1003 has no team members, so the count shows 0.
        View team = open("HC1003", R.id.navigation_team);
        Host.waitUntil(() -> Host.texts(team).contains("0"));
    }

    @Test
    public void sponsorListShowsTheSponsor() throws Exception {
        Host.signIn(server, "HC1001");
        main = Host.launch(MainActivity.class);
        // The sponsor list is reached from the options menu rather than the bottom navigation.
        shadowOf(main).clickMenuItem(R.id.action_sponsor);
        Host.row(main.findViewById(R.id.main_container), R.id.list, "EltaLin Team");
    }

    @Test
    public void unknownUsernameShowsServerError() throws Exception {
        Host.signIn(server, "HC1001");
        // An unknown username is passed straight to EditProfile, and the server's refusal text is
        // shown.
        EditProfile screen = Host.show(EditProfile.class, new Intent().putExtra("username", "HC4040"));
        Host.waitUntil(() -> Host.texts(screen).contains("No member has the username HC4040."));
    }
}
