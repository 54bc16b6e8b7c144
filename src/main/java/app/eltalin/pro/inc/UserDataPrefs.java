/*
 * Stores the user's profile as strings in the "userData" preferences file, one key per field. Each
 * setter writes and commits at once, and each getter returns the empty string for a key never
 * written. LoginManager fills every field from the validation answer and reads the phone and
 * sponsor to choose its callback.
 */
package app.eltalin.pro.inc;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDataPrefs {

    private Context context;
    private SharedPreferences prefs;

    public UserDataPrefs(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("userData", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    /**
     * commit writes to disk before returning, so each setter blocks the caller; LoginManager's run
     * of setters performs one disk write per field.
     */
    private void putString(String key, String value){
        SharedPreferences.Editor editor = getEditor();
        editor.putString(key, value);
        editor.commit();
    }

    public void setUsername(String username) {
        putString("username", username);
    }

    public void setName(String name) {
        putString("name", name);
    }

    public void setReferralUrl(String url) {
        putString("referralUrl", url);
    }

    public void setEmail(String email) {
        putString("email", email);
    }

    public void setPaytm(String paytm) {
        putString("paytm", paytm);
    }

    public void setBank(String bank) {
        putString("bank", bank);
    }

    /**
     * Stored under "accountNo", while LoginManager reads this value from the answer's "account"
     * field.
     */
    public void setAccountNo(String accountNo) {
        putString("accountNo", accountNo);
    }

    public void setBranch(String branch) {
        putString("branch", branch);
    }

    public void setIfsc(String ifsc) {
        putString("ifsc", ifsc);
    }

    public void setPayee(String payee) {
        putString("payee", payee);
    }

    public void setPan(String pan) {
        putString("pan", pan);
    }

    public void setAadhaar(String aadhaar) {
        putString("aadhaar", aadhaar);
    }

    /**
     * The value is stored under "country" whatever form the caller passes.
     */
    public void setCountry(String countryCode) {
        putString("country", countryCode);
    }

    public void setPhone(String phoneNo) {
        putString("phone", phoneNo);
    }

    public void setProfession(String profession) {
        putString("profession", profession);
    }

    public void setGender(String gender) {
        putString("gender", gender);
    }

    public void setSponsor(String sponsor) {
        putString("sponsor", sponsor);
    }

    /**
     * The key "sponsor_bonus" matches the field name in the server answer.
     */
    public void setSponsorBonus(String bonus) {
        putString("sponsor_bonus", bonus);
    }

    public void setAvatar(String url) {
        putString("avatar", url);
    }

    public void setDob(String date) {
        putString("dob", date);
    }

    /**
     * Every getter returns the empty string when its key was never written.
     */
    public String getName() {
        return prefs.getString("name", "");
    }

    public String getUsername() {
        return prefs.getString("username", "");
    }

    public String getReferralUrl() {
        return prefs.getString("referralUrl", "");
    }

    public String getPaytm() {
        return prefs.getString("paytm", "");
    }

    public String getEmail() {
        return prefs.getString("email", "");
    }

    public String getBank() {
        return prefs.getString("bank", "");
    }

    public String getAccountNo() {
        return prefs.getString("accountNo", "");
    }

    public String getIfsc() {
        return prefs.getString("ifsc", "");
    }

    public String getBranch() {
        return prefs.getString("branch", "");
    }

    public String getPayee() {
        return prefs.getString("payee", "");
    }

    public String getCountry() {
        return prefs.getString("country", "");
    }

    public String getProfession() {
        return prefs.getString("profession", "");
    }

    public String getGender() {
        return prefs.getString("gender", "");
    }

    /**
     * LoginManager treats a value shorter than 10 characters, the empty default included, as a
     * missing phone.
     */
    public String getPhone() {
        return prefs.getString("phone", "");
    }

    public String getSponsor() {
        return prefs.getString("sponsor", "");
    }

    public String getSponsorBonus() {
        return prefs.getString("sponsor_bonus", "");
    }

    public String getAvatar() {
        return prefs.getString("avatar", "");
    }
}
