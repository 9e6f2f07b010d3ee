/*
 * Gives fragments one shared place to get their host activity.
 */
package me.targa.playlistvbeta.history;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/** The app's fragments reach their activity through getHostActivity. */
public class BaseFragment extends Fragment {

    protected FragmentActivity getHostActivity() {
        // Returns null before the fragment is attached and again after it is detached.
        return getActivity();
    }
}
