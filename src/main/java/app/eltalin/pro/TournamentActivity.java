package app.eltalin.pro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.activezone.DashboardFragment;
import app.eltalin.pro.gamezone.TournamentAdapter;
import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.inc.model.Tournament;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One tournament, shown as in the tournament list, with its tasks below it.
 */
public class TournamentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament);
        Tournament tournament = (Tournament) getIntent().getSerializableExtra("tournament");
        setTitle(tournament.getTitle());

        RecyclerView header = findViewById(R.id.tournament);
        header.setLayoutManager(new LinearLayoutManager(this));
        header.setAdapter(new TournamentAdapter(new ArrayList<>(Collections.singletonList(tournament)), null));

        if (savedInstanceState == null) {
            DashboardFragment tasks = DashboardFragment.newInstance(new LoginManager(this).getLoginKey());
            tasks.setPlace("tournament");
            tasks.setOfferId(tournament.getId());
            getSupportFragmentManager().beginTransaction().replace(R.id.tasks, tasks).commit();
        }
    }
}
