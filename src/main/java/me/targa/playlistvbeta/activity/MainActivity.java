/*
 * Starts the app on the watch history by putting a HistoryFragment into the activity's content
 * area.
 */
package me.targa.playlistvbeta.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import me.targa.playlistvbeta.history.HistoryFragment;

/** The launcher screen: the watch history, with the action bar that holds its menu. */
public class MainActivity extends AppCompatActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On a restore the fragment manager brings the earlier fragment back by itself, so only a
    // fresh start adds one; adding it again would stack a second list on top.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(android.R.id.content, HistoryFragment.newInstance(0, new HistoryFragment()))
          .commit();
    }
  }
}
