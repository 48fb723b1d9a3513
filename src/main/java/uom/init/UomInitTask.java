/*
 * Does one preferences write off the main thread. Run execute with a Context as the first
 * argument, and doInBackground marks UOM_initialized as true through PreferenceStore's synchronous
 * commit.
 */
package uom.init;

import android.content.Context;
import android.os.AsyncTask;

import com.fenremex.security.util.PreferenceStore;

/**
 * Start-up of the UOM build, run in the background from the splash screen: it records the build
 * as initialized ("UOM_initialized"), as the ZSO build's activation records "ZSO_initialized".
 */
public class UomInitTask extends AsyncTask<Context, Void, Void> {

    @Override
    protected Void doInBackground(Context... params) {
        // params[0] must be present. Passing no argument makes this throw
        // ArrayIndexOutOfBoundsException.
        PreferenceStore.getInstance(params[0]).putBoolean("UOM_initialized", true);
        return null;
    }
}
