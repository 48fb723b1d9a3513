package com.fenremex.security;

import static com.fenremex.security.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.fenremex.security.service.ScanService;
import com.watchdog.security.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    private ResultActivity scanFromHome(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, button);
        ServiceController<ScanService> service = startScanService();
        ScanActivity scan = nextActivity(ScanActivity.class);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertTrue(scan.isFinishing());
        return nextActivity(ResultActivity.class);
    }

    @Test
    public void fastScanListsTheAppThatHoldsASignature() throws Exception {
        installApp("com.example.bad", "apk " + FILE_SIGNATURE + " body", "plain");
        installApp("com.example.good", "clean apk", "plain");
        ResultActivity result = scanFromHome(R.id.lytBtnFastScan);
        RecyclerView list = result.findViewById(R.id.listThreatsResult);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("3", text(result, R.id.txtValFilesScannedResultAlarm));
    }
}
