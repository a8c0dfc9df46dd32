// Stand-in for Qt's QtActivity (Qt's Java classes are served by no registry reached here): a plain
// Activity; the app's Qt user interface is not part of this repo.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Empty, unlike Qt's, which loads Qt and starts the app's native code.
 */
public class QtActivity extends Activity
{
}
