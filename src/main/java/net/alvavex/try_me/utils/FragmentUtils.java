/*
 * Swaps fragments inside one container view of a host activity and finds the fragment that
 * container holds now. Each swap runs a new transaction on the activity's support fragment
 * manager. Any exception is only written to the debug log, through a Utils built on the same
 * activity.
 */
package net.alvavex.try_me.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtils {
    private FragmentActivity fragmentActivity;
    private Utils utils;
    /**
     * Holds only the latest transaction, since each setFragment call overwrites it with a new one.
     */
    private FragmentTransaction fragmentTransaction;
    private int fragmentContainer;

    public FragmentUtils(FragmentActivity fragmentActivity, int containerID){
        this.fragmentActivity = fragmentActivity;
        fragmentContainer = containerID;

        utils = new Utils(fragmentActivity);
    }

    public Fragment getCurrentFragment(){
        return fragmentActivity.getSupportFragmentManager().findFragmentById(fragmentContainer);
    }

    public void setFragment(Fragment fragment){
        setFragment(fragment, false);
    }

    public void setFragment(Fragment fragment, boolean backStack){
        try {
            fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();

            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.replace(fragmentContainer, fragment);

            if(backStack) {
                // The entry gets no name, so Back undoes this replace and restores the previous
                // fragment.
                fragmentTransaction.addToBackStack(null);
            }

            fragmentTransaction.commit();

        }catch (Exception e){
            utils.showLog(e.getMessage());
        }
    }
}
