package dorravik.ca.remoteprompter.Server;

import android.util.Log;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.BaseActivity;
import dorravik.ca.remoteprompter.Prompter.PrompterView;
import dorravik.ca.remoteprompter.ST;
import dorravik.ca.remoteprompter.Store.Entity;
import dorravik.ca.remoteprompter.Store.EntitySync;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nanohttpd.protocols.http.IHTTPSession;

public class Dispatcher {

	private long disconnectTime;
	private boolean parsing;

	private String queueCmd = "select_slot";
	private boolean uiFlag;

	public boolean processCommandTicker(PrompterView pv, BaseActivity activity) {

		if (!ST.safeView(pv) || parsing) return false;    /* a packet being parsed is applied whole first */

		String cmd;
		boolean uiCommandFlag;
		synchronized (this) {    /* processEntity may queue a command from another thread meanwhile */
			cmd = queueCmd;
			uiCommandFlag = uiFlag;
			queueCmd = null;
			uiFlag = false;
		}

		if (cmd != null) {

			/* these commands are not expected in server mode */
			if (App.con == App.CON.SERVER) {
				switch (cmd) {
					case "background_brightness":
					case "text_brightness":
					case "reverse":
					case "select_slot": Log.d("Dispatch", "ERROR - server rx SLOT command"); break;
				}
			}
            switch (cmd) {
                case "background_brightness":
    			case "text_brightness":
    			case "reverse":
				{
					Entity[] colors = {App.ss.getEntity("back_color"), App.ss.getEntity("fore_color")};
					if (App.con == App.CON.CLIENT) {
						App.ss.client().sendValues(colors, false);
					}
					break;
				}
				case "run": App.pl.setRun(pv); break;
				case "scroll": App.pl.setScroll(); break;
				case "bookmark": App.pl.setBookmark(); break;
				case "disconnect": App.con = App.CON.NONE;
				case "select_slot": App.pl.calculateAlignedText(); App.pl.setBookmark(0); break;
    			case "queue_aligned": App.pl.loadAlignedText(App.con == App.CON.SERVER); break;
            }

			activity.requestTurbo();
			Log.d("Dispatch", "ProcessCommand " + cmd);
            uiCommandFlag = true;
		}

		return uiCommandFlag;
	}

	public void setJog(String key, int sign, SRC src) {
		processEntity(key, Entity.JOG + sign, src, 0);
	}

	public void setValue(String key, int value, SRC src) {
		processEntity(key, value + "", src, 0);
	}

	public void setValue(String key, String value, SRC src) {
		processEntity(key, value, src, 0);
	}

    public enum SRC {UI, KEYBOARD, WEB_SERVER, APP_SERVER, INTERNAL}

	/* called by Client with the app server response, null on failure */
	static void parseResponseFromAppServer(String response) {
		if (App.finishing) return;

		if (response == null) {
			if (App.con == App.CON.CLIENT || App.con == App.CON.CONNECTING) App.con = App.CON.NONE;        // android is only disconnected from server on null http response
		} else if (response.contains(Server.WRONG_GROUP_TAG)) {
			App.con = App.CON.GROUP_ERROR;
		} else {
			if (App.con == App.CON.CONNECTING) App.con = App.CON.CLIENT;     // android becomes client on valid http response
			App.ss.getEntity("sync").set(response);
		}
        Log.d("Dispatch", "parseResponseFromAppServer ->" + response + "<- "  + App.con);
    }

	/* handles a packet received from the browser */
	void parseWebServerPacketRx(IHTTPSession session) {
		if (session.getParms().containsKey(Server.URL_VAL_SET_DEFAULTS)) {
			App.ss.addEntities(true);

			setValue("select_slot", ST.stringFromSelectedSlot(), SRC.INTERNAL);

		} else {
			if (session.getParms().containsKey(Server.URL_VAL_CLEAR_SLOT)) {
				setValue(session.getParms().get(Server.URL_VAL_CLEAR_SLOT), "", SRC.WEB_SERVER);
			} else {
				parsePacket(session, SRC.WEB_SERVER);
			}
		}
	}

	/* handles a packet received from the app server; packets older than the last disconnect are ignored */
	void parseAppServerPacketRx(IHTTPSession session) {
		if (EntitySync.get().sessionTime(session) < disconnectTime) return;

		if (session.getParms().containsKey("disconnect")) {
			disconnectTime = EntitySync.get().sessionTime(session);
			App.con = App.CON.NONE;                    // app server sending "disconnect" to App client
		} else {
			App.con = App.CON.SERVER;                  // app server sending "connected" to App client
			App.ss.server().timeout = System.currentTimeMillis();
		}

		parsePacket(session, SRC.APP_SERVER);
	}

	// applies url parameters and posted form data to the entities
	private void parsePacket(IHTTPSession session, SRC src) {

		parsing = true;
		try {    /* parsing ends even when a parameter throws, so queued commands still run */

			long ts = EntitySync.get().timeSent();

			for (Map.Entry<String, String> entry : session.getParms().entrySet()) {
				if (!entry.getKey().equals("group")) {
					processEntity(entry.getKey(), entry.getValue(), src, ts);
				}
			}

			/* posted form fields */
			try {
				Map<String, String> files = new HashMap<>();
				session.parseBody(files);

				for (String name : files.keySet()) {
					String content = ST.stringFromFile(files.get(name));  /* get file produced by webserver from POST data */

					if (src == SRC.WEB_SERVER) {
						content = ST.stringAppConstraint(content);
					}

					processEntity(name, content, src, ts);
				}
			} catch (Exception e) {
				/* body parse errors are ignored */
			}
		} finally {
			parsing = false;
		}
	}

	private static final List<String> showSample = Arrays.asList(
			"left_margin",
			"right_margin",
			"text_size");

	@SuppressWarnings("HardCodedStringLiteral")
	private synchronized void processEntity(String key, String value, SRC src, long ts) {
		if (App.finishing) return;

		if (App.con == App.CON.SERVER && src != SRC.APP_SERVER) return;    /* no other updates allowed in Server mode */

		Entity entity = App.ss.getEntity(key);

		update:
		{
			switch (src) {
				case UI:
					break;
				case APP_SERVER:
					if (! entity.isOlderThan(ts)) {
						Log.d("Dispatcher", "discarding stale Entity " + entity.key);
						break update;
					}
					entity.set(value);
					if (entity.isCommand()) queueCmd = entity.key;

					break update;
				case WEB_SERVER: case KEYBOARD:
					if (showSample.contains(entity.key)) {
						setValue("show_s", 300, SRC.INTERNAL);
					}

					if (entity.key.equals("scroll") && App.pl.isRunning()) {
						entity = App.ss.getEntity("scroll_speed");  /* while running, scroll adjusts scroll_speed */
						boolean up = Integer.parseInt(value) > 0;
						if (up) value = Entity.JOG + "1";    /* if running up equates to SPEED UP */
						else value = Entity.JOG + "-1";
					}
				case INTERNAL:
					if (entity.isCommand()) queueCmd = entity.key;                /* command automatically passes to queue */
			}

			entity.set(value);

			if (queueCmd == null && entity.isCommand()) queueCmd = entity.key;                /* significant UI entity changed */

			/* in client mode forward the change to the app server */
			if (App.con == App.CON.CLIENT) {
				if (entity.key.equals("queue_aligned")) {
					App.ss.client().sendConnectionPing(true);
				} else if (entity.isTransient) {
					Entity[] changed = {App.ss.getEntity(entity.key)};
					App.ss.client().sendValues(changed, false);
				}
			}
			uiFlag = true;
		}

        Log.d("Dispatch", "processEntity ->" + App.con + " " + src + " " + entity.key + "=" + ST.stringTrim(value, 10));
    }
}
