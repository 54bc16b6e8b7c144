package app.eltalin.pro;

import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.adapter.ReferralListAdapter;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's profile, opened with the "username" extra: name, username, avatar and the details
 * that the server gives, grouped.
 */
public class EditProfile extends AppCompatActivity {

    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        messageText = findViewById(R.id.message);
        Map<String, String> params = Collections.singletonMap("username", getIntent().getStringExtra("username"));
        String url = "https://rewards.example/ajax/profile.php?action=get&__nonce=YOUR_API_NONCE&loginKey=" + new LoginManager(this).getLoginKey();
        RequestManager.getInstance(this).addToRequestQueue(new StringRequest(Request.Method.POST, url, this::showProfile,
                error -> messageText.setText(R.string.error_no_internet_connection)) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }

    private void showProfile(String response) {
        try {
            JSONObject answer = new JSONObject(response);
            if (answer.getInt("status") != 200) {
                messageText.setText(answer.getString("err"));
                return;
            }
            JSONObject user = answer.getJSONObject("data");
            ((TextView) findViewById(R.id.name)).setText(user.getString("name"));
            ((TextView) findViewById(R.id.username)).setText(user.getString("username"));
            ImageView avatar = findViewById(R.id.avatar);
            RequestManager.getInstance(this).getImageLoader().get(user.getString("avatar"), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer image, boolean isImmediate) {
                    if (image.getBitmap() != null) {
                        avatar.setImageBitmap(image.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            List<ReferralListAdapter.ReferralGroup> groups = new ArrayList<>();
            HashMap<String, List<ReferralListAdapter.ReferralItem>> items = new HashMap<>();
            JSONArray details = user.getJSONArray("details");
            for (int i = 0; i < details.length(); i++) {
                JSONObject group = details.getJSONObject(i);
                groups.add(new ReferralListAdapter.ReferralGroup(group.getString("title"), group.getString("count")));
                List<ReferralListAdapter.ReferralItem> rows = new ArrayList<>();
                JSONArray groupItems = group.getJSONArray("items");
                for (int j = 0; j < groupItems.length(); j++) {
                    rows.add(new ReferralListAdapter.ReferralItem(groupItems.getJSONObject(j).getString("label"),
                            groupItems.getJSONObject(j).getString("value")));
                }
                items.put(group.getString("title"), rows);
            }
            ExpandableListView list = findViewById(R.id.details);
            list.setAdapter(new ReferralListAdapter(this, groups, items));
            for (int i = 0; i < groups.size(); i++) {
                list.expandGroup(i);
            }
        } catch (JSONException e) {
            messageText.setText(R.string.error_server);
        }
    }
}
