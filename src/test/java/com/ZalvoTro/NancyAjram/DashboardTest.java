/*
 * Checks the Dashboard list from outside: a fresh Dashboard is set up, a row is tapped and the
 * activity intent it starts is read back from Robolectric's record. The row count and labels are
 * checked, then the two store rows. Row 5 opens the app's store page over the web. Row 6 opens a
 * market URI only when the package manager resolves a view intent for it, and the web page
 * otherwise.
 */
package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Every call sets up its own Dashboard, so taps never share state; the result is null if the
     * row started no activity.
     */
    private static Intent tapRow(int position) {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        ListView list = dashboard.getListView();
        list.performItemClick(null, position, position);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void listsTheSevenItemsAndOpensAStoreRow() {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        ListView list = dashboard.getListView();
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Songs 1", list.getAdapter().getItem(0));
        assertEquals("More apps", list.getAdapter().getItem(6));

        Intent opened = tapRow(5);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.ZalvoTro.NancyAjram",
                opened.getDataString());
    }

    @Test
    public void storeLinkOpensTheMarketAppWhenOneTakesIt() {
        // A fake activity registered for exactly this view intent makes the market URI resolvable,
        // which is the case where row 6 must keep the market URI.
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "store.app";
        market.activityInfo.name = "store.app.Main";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=ZalvoTro"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, market);

        assertEquals("market://developer?id=ZalvoTro", tapRow(6).getDataString());
    }

    @Test
    public void storeLinkFallsBackToTheWebPage() {
        assertEquals("http://play.google.com/store/apps/developer?id=ZalvoTro", tapRow(6).getDataString());
    }
}
