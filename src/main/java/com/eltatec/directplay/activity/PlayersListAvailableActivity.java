package com.eltatec.directplay.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.eltatec.R;
import com.eltatec.base.activity.ExtendedActivity;
import com.eltatec.directplay.fragment.PlayTabPlayersAvailable;

/**
 * Available players screen for the tablet layout of the find tab, where the play screen shows no
 * players tab: it hosts the same PlayTabPlayersAvailable fragment, which brings its own sort and
 * search menu.
 */
public class PlayersListAvailableActivity extends ExtendedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTabs.setVisibility(View.GONE);
        setTitle(R.string.direct_play_tab_players);

        // The fragment is retained: after a re-creation the fragment manager puts it back itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_frame, PlayTabPlayersAvailable.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home button closes the screen
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
