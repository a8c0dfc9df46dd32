/*
 * Checks that RtlDabDelegateDestroyer.stopDab starts the RtlDabDelegateDestroyer activity from the
 * given activity, and that this activity, on create, sends a VIEW intent with the stop URI to the
 * driver's activity when one is installed and finishes either way. The stopDab helper does the
 * system's part: it takes the intent that stopDab started and creates the activity from it.
 */
package com.talnotix.magicsdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class RtlDabDelegateDestroyerTest
{
    private static final ComponentName DRIVER =
            new ComponentName("marto.rtl_tcp_andro", "com.sdrtouch.rtlsdr.DeviceOpenActivity");

    private Activity main;

    @Before
    public void setUp() throws Exception
    {
        main = Host.launchApp();
        // With checkActivities on, startActivity throws for an intent that no installed activity
        // resolves, so the test without the driver also checks that nothing unresolved is started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** Runs stopDab from MainActivity and the activity that it starts. */
    private Activity stopDab()
    {
        RtlDabDelegateDestroyer.stopDab(main);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RtlDabDelegateDestroyer.class.getName(), started.getComponent().getClassName());
        // Only create runs, so the sent intent and the finish must both come from onCreate.
        return Robolectric.buildActivity(RtlDabDelegateDestroyer.class, started).create().get();
    }

    @Test
    public void stopDabSendsTheStopUriToTheDriverAndFinishes()
    {
        // The driver app, installed: its activity takes iqsrc:// URIs.
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(DRIVER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("iqsrc");
        packageManager.addIntentFilterForActivity(DRIVER, filter);
        Activity destroyer = stopDab();

        Intent sent = shadowOf(destroyer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(DRIVER, sent.getComponent());
        // The URI is compared as a string, so any change to the stop URI fails here.
        assertEquals("iqsrc://-x", sent.getDataString());
        assertTrue(destroyer.isFinishing());
    }

    @Test
    public void stopDabWithoutTheDriverOnlyFinishes()
    {
        Activity destroyer = stopDab();

        assertNull(shadowOf(destroyer).getNextStartedActivity());
        assertTrue(destroyer.isFinishing());
    }
}
