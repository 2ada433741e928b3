/*
 * Drives the browser control through the web server that the activity starts on port 8080. Each
 * test reads or changes settings with requests to pages such as index.html, addText.html and
 * resetSlot.html. It then checks the returned HTML and App.ss or App.pl. Calls to run between
 * requests let the app's queued work finish before the checks.
 */
package dorravik.ca.remoteprompter.Server;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.AppTestBase;
import dorravik.ca.remoteprompter.Prompter.PrompterActivity;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The browser control, through the app's own web server as the app starts it. */
public class ServerTest extends AppTestBase {

    @Before
    public void startApp() throws Exception {
        setWifi("127.0.0.1", "255.0.0.0");
        start(PrompterActivity.class);
        run(300);
    }

    @Test
    public void indexShowsSlotsAndSettingsAndJogsAndSelects() throws Exception {
        // The index page starts with text size 2, its default.
        String page = http("/", null, null);
        assertTrue(page.contains("SLOT 5"));
        assertTrue(page.contains("<span class=\"title\">TEXT SIZE</span><span class=\"value\">2</span>"));

        // The !J!1 value moves the setting on by one, so 2 becomes 3.
        page = http("/index.html?text_size=!J!1", null, null);
        assertEquals(3, App.ss.getEntity("text_size").intValue());
        assertTrue(page.contains("<span class=\"title\">TEXT SIZE</span><span class=\"value\">3</span>"));

        // Choosing slot_1 loads its text into the prompter; the 400 ms run lets that happen.
        http("/index.html?select_slot=slot_1", null, null);
        run(400);
        assertFalse(App.pl.isNoText());
        // The served image holds the PNG signature in its first bytes.
        assertTrue(http("/PLUS.png", null, null).contains("PNG"));
    }

    @Test
    public void aCommandWaitsWhileTheRestOfItsPacketIsRead() throws Exception {
        // the select is in the address; the posted body is still on its way
        try (Socket s = new Socket("127.0.0.1", 8080)) {
            OutputStream out = s.getOutputStream();
            // The headers promise a 2-byte body that is only written after the 400 ms run, so the
            // server must wait for it before acting.
            out.write(("POST /index.html?select_slot=slot_1 HTTP/1.1\r\nContent-Type: text/plain\r\n"
                    + "Content-Length: 2\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            run(400);
            out.write("ok".getBytes(StandardCharsets.US_ASCII));
            // This read blocks until the server answers, so the request is complete before the
            // socket closes.
            s.getInputStream().read();
        }
        run(400);
        assertFalse(App.pl.isNoText());
    }

    @Test
    public void aCommandStillRunsAfterABrowserRequestThatFails() throws Exception {
        try {
            // A setting that does not exist makes the server drop the connection.
            http("/index.html?no_such_setting=1", null, null);
        } catch (IOException expected) {
            // the server drops the connection
        }
        App.ss.dispatch().setValue("select_slot", "slot_1", Dispatcher.SRC.UI);   // T on the phone
        run(400);
        assertFalse(App.pl.isNoText());
    }

    @Test
    public void uploadFillsASlotAndTheConfirmDialogClearsIt() throws Exception {
        // The chosen slot name comes back as the upload field's name.
        assertTrue(http("/addText.html?url-select-slot=slot_2", null, null).contains("name=\"slot_2\""));
        // the slot comes back as text in the page and as a value in the Yes button's address
        assertTrue(http("/addText.html?url-select-slot=a%3Cb", null, null).contains("name=\"a&lt;b\""));
        // The apostrophe stays percent-encoded, since the address sits inside single quotes.
        assertTrue(http("/resetSlot.html?url-select-slot=it%27s", null, null).contains("url-clear-slot=it%27s'"));
        String page = http("/index.html", "slot_2", "Ladies and gentlemen");
        // The posted text is stored with a trailing newline.
        assertEquals("Ladies and gentlemen\n", App.ss.getEntity("slot_2").stringValue());
        assertTrue(page.contains("Ladies and gentlemen"));

        page = http("/resetSlot.html?url-select-slot=slot_2", null, null);
        assertTrue(page.contains("url-clear-slot=slot_2"));
        http("/index.html?url-clear-slot=slot_2", null, null);
        assertEquals("", App.ss.getEntity("slot_2").stringValue());

        http("/index.html?text_size=5", null, null);
        assertTrue(http("/resetDefaults.html", null, null).contains("url-reset-defaults"));
        // Resetting the defaults brings text size from 5 back to 2.
        http("/index.html?url-reset-defaults", null, null);
        assertEquals(2, App.ss.getEntity("text_size").intValue());
    }

    @Test
    public void aGroupMustBeGivenFirstAndARemoteDisplayIsForbidden() throws Exception {
        App.ss.getEntity("group").set("ABCD");
        // While the group is unknown, the page asks for it and ignores the setting.
        assertTrue(http("/index.html?text_size=5", null, null).contains("name=\"group\""));
        assertEquals(2, App.ss.getEntity("text_size").intValue());
        // The group typed in lower case is accepted.
        assertTrue(http("/index.html?group=abcd", null, null).contains("SLOT 5"));
        http("/index.html?text_size=5", null, null);
        assertEquals(5, App.ss.getEntity("text_size").intValue());

        App.con = App.CON.SERVER;
        // With con set to SERVER and a fresh timeout, the phone counts as another device's
        // display, and its own control page says so.
        App.ss.server().timeout = System.currentTimeMillis();
        assertTrue(http("/", null, null).contains("remote display"));
    }
}
