package de.ralvavo.simplevfr;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithNoMapsDialog() {
        MainActivity a = AppHarness.startMain().get();
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
