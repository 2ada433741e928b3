/*
 * Tests the phone acting as the remote display of another device, which sends it requests to
 * /ping.html over the app's own server on port 8080. The helper ping builds one such request, and
 * each test then checks App.con, the drawn lines and the settings as the pings come and go. The
 * setup gives the app a loopback wifi address before the activity starts.
 */
package dorravik.ca.remoteprompter.Server;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.AppTestBase;
import dorravik.ca.remoteprompter.Prompter.PrompterActivity;
import dorravik.ca.remoteprompter.Prompter.PrompterActivityTest;
import dorravik.ca.remoteprompter.Prompter.PrompterView;
import dorravik.ca.remoteprompter.R;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** This phone as the remote display of another, which pings its /ping.html. */
public class ConnectionTest extends AppTestBase {

    private PrompterView pv;

    @Before
    public void startApp() throws Exception {
        setWifi("127.0.0.1", "255.0.0.0");
        pv = start(PrompterActivity.class).findViewById(R.id.prompter_view);
        run(300);
    }

    private static String ping(String query, String text) throws Exception {
        // The sync tuple carries the current clock and the CLIENT role; group=NONE matches the
        // phone until its group is changed in the second test.
        String sync = "(,0.0,0.0,false," + System.currentTimeMillis() + ",CLIENT,,,)";
        // The text, when given, is posted under the field queue_aligned; a null text sends no
        // body.
        return http("/ping.html?sync=" + sync + "&group=NONE" + query, text == null ? null : "queue_aligned", text);
    }

    @Test
    public void aPingWithTextMakesThisADisplayOfItUntilThePingsStop() throws Exception {
        // The reply begins with a sync tuple like the one sent.
        assertTrue(ping("&mirror_srv=Y&text_size=7", "Hello from the client").startsWith("(,"));
        run(400);
        assertEquals(App.CON.SERVER, App.con);
        assertTrue(PrompterActivityTest.drawnLines(pv).contains("Hello from the client"));
        assertEquals(7, App.ss.getEntity("text_size").intValue());
        assertEquals("Y", App.ss.getEntity("mirror_srv").stringValue());

        // Six seconds without a ping drop the connection, and the pinged text size falls back to
        // its default of 2.
        run(6000);   // no more pings
        assertEquals(App.CON.NONE, App.con);
        assertEquals(2, App.ss.getEntity("text_size").intValue());
        assertTrue(App.pl.isNoText());
    }

    @Test
    public void aDisconnectEndsItAndAWrongGroupIsRefused() throws Exception {
        ping("", "Hello");
        assertEquals(App.CON.SERVER, App.con);
        ping("&disconnect=", null);
        run(300);
        assertEquals(App.CON.NONE, App.con);
        assertTrue(App.pl.isNoText());

        // Once the phone's group is ABCD, the NONE in each ping no longer matches.
        App.ss.getEntity("group").set("ABCD");
        assertTrue(ping("", "Hello").contains("<wrongGroup>"));
        assertEquals(App.CON.NONE, App.con);
    }
}
