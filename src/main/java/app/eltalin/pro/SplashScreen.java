package app.eltalin.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.eltalin.pro.inc.LoginManager;

/**
 * Launcher. Checks the stored session with the server and opens the screen that fits its state.
 */
public class SplashScreen extends AppCompatActivity implements LoginManager.LoginCallback {

    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        messageText = findViewById(R.id.splash_message);
        new LoginManager(this).validateSession(this);
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
        finish();
    }

    @Override
    public void onLoggedIn() {
        open(MainActivity.class);
    }

    @Override
    public void onServerError(String error) {
        findViewById(R.id.splash_progress).setVisibility(View.GONE);
        messageText.setText(error);
    }

    @Override
    public void onSessionExpired() {
        open(LoginActivity.class);
    }

    @Override
    public void onPhoneMissing() {
        open(PhoneVerification.class);
    }

    @Override
    public void onProfileIncomplete() {
        open(UpdateSponsor.class);
    }

    @Override
    public void onFirstLaunch() {
        open(WelcomeActivity.class);
    }
}
