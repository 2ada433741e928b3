package dorravik.ca.remoteprompter.MenuActivities;


import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.AppTestBase;
import dorravik.ca.remoteprompter.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Toasts need a view here, since the screen shows its errors through ST.bigToast.
 */
@Config(shadows = AppTestBase.ShadowToastWithView.class)
public class ConnectActivityTest extends AppTestBase {

    @Test
    public void spinnersSetOneOctetOfTheRemoteIpAndOneGroupLetter() throws Exception {
        setWifi("127.0.0.1", "255.0.0.0");
        ConnectActivity activity = start(ConnectActivity.class);
        spin(activity, R.id.cf_ip3, 3);
        assertEquals("127.0.3.1", App.ss.getEntity("remote_ip").stringValue());
        spin(activity, R.id.cf_g2, 3);
        assertEquals("NRNE", App.ss.getEntity("group").stringValue());
    }

    @Test
    public void withoutWifiOrWithABadIpNothingStarts() throws Exception {
        setWifi("", "");
        ConnectActivity activity = start(ConnectActivity.class);
        activity.findViewById(R.id.ca_auto_btn).performClick();
        assertEquals(activity.getString(R.string.connect_wifi_error), ShadowToast.getTextOfLatestToast());
        assertEquals(App.CON.NONE, App.con);

        setWifi("127.0.0.1", "255.0.0.0");
        // Longer than one 250 ms ping, so updateIp has already stored the new address before the
        // manual click.
        run(400);
        activity.findViewById(R.id.ca_manual_btn).performClick();     // remote_ip is still this phone's
        assertEquals(activity.getString(R.string.connect_bad_ip), ShadowToast.getTextOfLatestToast());
        assertEquals(App.CON.NONE, App.con);
    }

    @Test
    public void discoveryWithNoAnswerReturnsToNone() throws Exception {
        setWifi("127.0.0.1", "255.0.0.0");
        ConnectActivity activity = start(ConnectActivity.class);
        activity.findViewById(R.id.ca_auto_btn).performClick();
        assertEquals(App.CON.DISCOVER, App.con);
        assertFalse(activity.findViewById(R.id.ca_manual_btn).isEnabled());

        // Past DISCOVER_MS, 4000 ms, so keepConnection has dropped to NONE and the status change
        // has enabled the screen again.
        run(5000);
        assertEquals(App.CON.NONE, App.con);
        assertTrue(activity.findViewById(R.id.ca_manual_btn).isEnabled());
    }
}
