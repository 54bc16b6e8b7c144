/*
 * Shows the signed-in user's stored profile in an editable form and posts changes to the server.
 * onCreate reads the login key and builds a date dialog. onViewCreated fills the form and header
 * from UserDataPrefs. The save button calls saveProfile, which sends a form POST through
 * RequestManager's queue. The reply either stores the returned name in the session and shows its
 * "msg" lines, or shows its "err" lines. setLoading hides the save button while a request is
 * pending and brings it back when any reply or error arrives.
 */
package app.eltalin.pro.payout;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.eltalin.pro.EditProfile;
import app.eltalin.pro.R;
import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.UserDataPrefs;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.hbb20.CountryCodePicker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

	/**
	 * Argument key written by newInstance and read back in onCreate; both must use the same
	 * string.
	 */
	private static final String LOGIN_KEY = "loginKey";
	private String loginKey;
	private UserDataPrefs session;
	private ProgressBar progressBar;
	private MaterialButton saveButton;
	private EditText nameInput;
	private Spinner genderSpinner;
	private EditText professionInput;
	private CountryCodePicker countryPicker;
	private EditText dobInput;

	private ImageView avatarView;
	private TextView nameText, usernameText;
	private LinearLayout userBox;

	public ProfileFragment() {
		// Required empty public constructor
	}

	/**
	 * Factory that passes the login key through the arguments Bundle, so the fragment can be
	 * recreated with the empty constructor.
	 */
	public static ProfileFragment newInstance(String loginKey) {
		ProfileFragment fragment = new ProfileFragment();
		Bundle args = new Bundle();
		args.putString(LOGIN_KEY, loginKey);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments loginKey stays null, and saveProfile then appends the text "null" to
		// its URL.
		if (getArguments() != null) {
			loginKey = getArguments().getString(LOGIN_KEY);
		}
		// Session preferences supply every initial field value and receive the name returned after
		// a successful save.
		session = new UserDataPrefs(getContext());

		// Runs when a date is picked; it copies the choice into the shared calendar and writes it
		// into the date field.
		final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				// The month from the picker counts from zero, so one is added, and no zero padding
				// is applied; the third month's fifth day gives "YYYY-3-5".
				String dob = String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth);
				dobInput.setText(dob);
			}
		};

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// Built once per fragment instance. It opens on the calendar's current date, which the
		// calendar field's initializer sets to the moment of construction.
		datePickerDialog = new DatePickerDialog(this.getContext(), android.R.style.Theme_Holo_Light_Dialog_MinWidth, dateSetListener, year, month, day);
		datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_pager_profile, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		progressBar = view.findViewById(R.id.progressBar);
		nameInput = view.findViewById(R.id.name);
		countryPicker = view.findViewById(R.id.country);
		professionInput = view.findViewById(R.id.profession);
		genderSpinner = view.findViewById(R.id.gender);
		saveButton = view.findViewById(R.id.action_save);
		dobInput = view.findViewById(R.id.dob);

		// The date field gets its text only through the picker, so tapping it opens the dialog.
		dobInput.setOnClickListener(v -> showDatePicker(v));

		nameInput.setText(session.getName());

		// The stored gender is matched against the spinner adapter's entries; an empty value
		// selects the first entry.
		if (!TextUtils.isEmpty(session.getGender())) {
			ArrayAdapter adapter = (ArrayAdapter) genderSpinner.getAdapter();
			int position = adapter.getPosition(session.getGender());
			genderSpinner.setSelection(position);
		} else {
			genderSpinner.setSelection(0);
		}

		professionInput.setText(session.getProfession());

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfile();
			}
		});



		userBox = view.findViewById(R.id.userbox);
		nameText = view.findViewById(R.id.text_name);
		usernameText = view.findViewById(R.id.text_username);
		avatarView = view.findViewById(R.id.avatar);
		// The avatar loads only when a URL is stored. Load errors are ignored, which leaves the
		// view's default image in place.
		if (!TextUtils.isEmpty(session.getAvatar())) {
			RequestManager.getInstance(getContext()).getImageLoader().get(session.getAvatar(), new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
					avatarView.setImageBitmap(response.getBitmap());
				}

				@Override
				public void onErrorResponse(VolleyError arg0) {
				}
			});
		}
		// The stored country is an ISO name code, the same form saveProfile reads back with
		// getSelectedCountryNameCode.
		countryPicker.setCountryForNameCode(session.getCountry());
		nameText.setText(session.getName());
		usernameText.setText("ID:" + session.getUsername());
		// Tapping the header opens EditProfile for the current username.
		userBox.setOnClickListener(v -> openEditProfile(v));
	}


	/**
	 * Initialized at construction, so it is already set when onCreate reads it to seed the dialog;
	 * the date listener updates it afterwards.
	 */
	final Calendar calendar = Calendar.getInstance();
	DatePickerDialog datePickerDialog;

	private void showDatePicker(View v) {
		datePickerDialog.show();
	}

	private void openEditProfile(View v) {
		Intent intent = new Intent(getContext(), EditProfile.class);
		intent.putExtra("username", session.getUsername());
		startActivity(intent);
	}

	/**
	 * Sends all form fields at once; the spinner's display text goes as the gender value and the
	 * date field's text goes as typed by the picker, only once a date is picked.
	 */
	private void saveProfile() {
		// Hides the save button right away, so it cannot be tapped again while this request is
		// pending.
		setLoading(true);
		showSuccess(getString(R.string.prompt_processing));

		// The login key goes in the query string; the form fields go in the POST body through
		// getParams.
		String url = "https://rewards-portal.example/ajax/profile.php?__nonce=YOUR_API_NONCE&loginKey=" + loginKey;
		final String name = nameInput.getText().toString();
		final String country = countryPicker.getSelectedCountryNameCode();
		final String profession = professionInput.getText().toString();
		// The spinner's display text is sent as it is shown, which is the same text onViewCreated
		// matches when restoring the gender.
		final String gender = genderSpinner.getSelectedItem().toString();

		final Map<String, String> params = new HashMap<>();
		params.put("name", name);
		params.put("country", country);
		params.put("gender", gender);
		params.put("profession", profession);
		// "dob" is left out when the field is empty, which is the case until the picker has been
		// used.
		if (!TextUtils.isEmpty(dobInput.getText())) {
			params.put("dob", dobInput.getText().toString());
		}

		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						handleResponse(result);
					}

					// Reads status 200 as success. Any other status shows each "err" entry, and
					// any parse failure or missing key shows the exception message.
					private void handleResponse(String result) {
						setLoading(false);
						try {
							JSONObject object = new JSONObject(result);
							if (object.getInt("status") == 200) {
								JSONObject data = object.getJSONObject("data");
								// Only the name is written back to the session; the other saved
								// fields are not refreshed from the reply.
								session.setName(data.getString("name"));
								JSONArray messages = object.getJSONArray("msg");
								for (int i = 0; i < messages.length(); i++)
									showSuccess(messages.getString(i));
							} else {
								JSONArray messages = object.getJSONArray("err");
								for (int i = 0; i < messages.length(); i++)
									showError(messages.getString(i));

							}
						} catch (Exception e) {
							showError(e.getMessage());
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors restore the button and tell the user.
						setLoading(false);
						showError(saveButton.getResources().getString(R.string.error_server));
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		RequestManager.getInstance(getContext()).addToRequestQueue(postRequest);
	}

	private void showSuccess(String messageString) {
		// Skipped when the activity is finishing, since there is no live view left for the
		// Snackbar.
		if (AppUtils.isActivityFinishing(getContext()))
			return;
		Snackbar snackbar = Snackbar.make(saveButton, messageString, Snackbar.LENGTH_LONG);
		snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorSuccess));
		snackbar.show();
	}

	private void showError(String messageString) {
		if (AppUtils.isActivityFinishing(getContext()))
			return;
		// Any exception while building or showing the error Snackbar is swallowed, so a failed
		// message never interrupts the response handling.
		try {
			Snackbar snackbar = Snackbar.make(saveButton, messageString, Snackbar.LENGTH_LONG);
			snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorError));
			snackbar.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Swaps the save button and the progress bar, so exactly one of them is visible.
	 */
	private void setLoading(Boolean isLoading) {
		if (AppUtils.isActivityFinishing(getContext()))
			return;
		if (isLoading) {
			progressBar.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
		} else {
			saveButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}
}
