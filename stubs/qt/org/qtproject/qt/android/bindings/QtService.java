// Stand-in for Qt's QtService (Qt's Java classes are served by no registry reached here): a plain
// Service that, like Qt's, loads the app's native library when it is created.
package org.qtproject.qt.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtService extends Service
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        System.loadLibrary("magicsdr");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
