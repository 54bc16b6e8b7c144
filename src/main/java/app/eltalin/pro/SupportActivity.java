package app.eltalin.pro;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Support tickets and chats with members.
 */
public class SupportActivity extends AppCompatActivity {
}
