/*
 * Sends a view intent with a fixed iqsrc URI to a named activity in another package, from a
 * short-lived activity that finishes right away. stopDab starts this activity from the given
 * context. If the target app is not installed, the failure is logged and nothing else happens.
 */
package com.talnotix.magicsdr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/*
 * Delegate which stops the rtl_tcp_andro driver
 */

public class RtlDabDelegateDestroyer extends Activity
{
    private static final String TAG = "RtlDabDelegateDestroyer";

    public static void stopDab(Context context) {
        Intent intent = new Intent(context, RtlDabDelegateDestroyer.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            Intent intent_rtl_tcp = new Intent(Intent.ACTION_VIEW);
            intent_rtl_tcp.setClassName("marto.rtl_tcp_andro", "com.sdrtouch.rtlsdr.DeviceOpenActivity");
            intent_rtl_tcp.setData(Uri.parse("iqsrc://-x"));
            startActivity(intent_rtl_tcp);

        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "stopDab exception");
        }

        // Runs whether or not the launch succeeded, so this activity never stays on screen.
        finish();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }


}
