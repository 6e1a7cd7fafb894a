/*
 * Resolves the launcher activity of the app's own package, builds it through its lifecycle under
 * Robolectric, and prints its action-bar title followed by each item of its list adapter.
 */
package com.ZalvoTro.NancyAjram;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command of the README: Robolectric stands in for the phone. It starts the
 * manifest's launcher activity, as the home screen would, and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match, so an app without a MAIN/LAUNCHER activity fails here with
        // an index error.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> screen =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the title and list are filled before they are
        // read; the cast fails unless the launcher is a SherlockListActivity.
        SherlockListActivity activity =
                (SherlockListActivity) Robolectric.buildActivity(screen, main).setup().get();
        System.out.println(activity.getSupportActionBar().getTitle());
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
