/*
 * Keeps every text slot, display setting, network command and keyboard binding as an Entity in one
 * map keyed by a short lowercase string, and owns the network helpers that carry those values. The
 * constructor opens private shared preferences and builds the web server, which can throw
 * IOException; the map stays empty until start() runs, so getEntity returns null for every key
 * before then. Every registration goes through addEntity, which rejects keys outside [0-9a-z_]
 * because keys are passed in URLs. finish() closes the web server's connections, if it exists, and
 * the UDP transceiver's connections.
 */
package dorravik.ca.remoteprompter.Store;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import dorravik.ca.remoteprompter.ST;
import dorravik.ca.remoteprompter.Server.Client;
import dorravik.ca.remoteprompter.Server.Dispatcher;
import dorravik.ca.remoteprompter.Server.Server;
import dorravik.ca.remoteprompter.Server.UDPTransceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

// Store container for entities
// consists of entities of different types, individual entities can be accessed with their key

public class Store {

    // slots for holding the text
    public final static String SLOT_PRE = "slot_";
    /**
     * The five slot keys are SLOT_PRE followed by a digit from 1 to 5, so "slot_" + n gives the
     * same string as these constants.
     */
    public final static String SLOT1 = "slot_1";
    public final static String SLOT2 = "slot_2";
    public final static String SLOT3 = "slot_3";
    public final static String SLOT4 = "slot_4";
    public final static String SLOT5 = "slot_5";

    // settings
    public final static String LEFT_MARGIN = "left_margin";
    /**
     * Like every other key in this class, these values contain only lowercase letters, digits and
     * underscores, which addEntity enforces when the entity is registered.
     */
    public final static String RIGHT_MARGIN = "right_margin";
    public final static String TEXT_SIZE = "text_size";
    public final static String LINE_SPACING = "line_spacing";
    public final static String SCROLL_SPEED = "scroll_speed";
    public final static String MIRROR = "mirror";
    public final static String MIRROR_SERVER = "mirror_srv";
    public final static String COUNTDOWN = "countdown";
    public final static String REPEAT = "repeat";
    public final static String BOOKMARK = "bookmark";
    public final static String FORE_COLOR = "fore_color";
    public final static String BACK_COLOR = "back_color";
    public final static String ORIENTATION = "orientation";

    // commands and network values
    public final static String DISCONNECT = "disconnect";
    public final static String SYNC = "sync";
    public final static String SCROLL = "scroll";
    public final static String RUN = "run";
    /**
     * GROUP_NONE is a value, not a key: it is the initial value of the GROUP entity, and its 4
     * characters exactly fill the length of 4 that GROUP is given in addEntities.
     */
    public final static String GROUP_NONE = "NONE";
    public final static String GROUP = "group";
    public final static String MY_IP = "ip";
    public final static String REMOTE_IP = "remote_ip";
    public final static String GOOD_IP = "good_ip";
    public final static String SELECT_SLOT = "select_slot"; // cmd
    public final static String QUEUE_ALIGNED = "queue_aligned"; //cmd

    public final static String SHOW_SAMPLE = "show_s"; // cmd
    public final static String REVERSE = "reverse";   // cmd
    public final static String TEXT_BRIGHTNESS = "text_brightness"; // cmd
    public final static String BACKGROUND_BRIGHTNESS = "background_brightness"; // cmd

    // keys for keyboard settings
    public final static String KEYBOARD_PLAY_TOGGLE = "play_t";
    public final static String KEYBOARD_SCROLL_DOWN = "scroll_d";
    public final static String KEYBOARD_SCROLL_UP = "scroll_u";
    public final static String KEYBOARD_TEXT_SIZE_DOWN = "font_d";
    public final static String KEYBOARD_TEXT_SIZE_UP = "font_u";
    public final static String KEYBOARD_ORIENTATION = "rotate";
    public final static String KEYBOARD_BM_INC = "bookmark_i";
    public final static String KEYBOARD_BM_DEC = "bookmark_d";
    /**
     * The ten number-key bindings bookmark_0 to bookmark_9 get KEYCODE_0 to KEYCODE_9 as defaults
     * in addKeyboardEntities.
     */
    public final static String KEYBOARD_BM0 = "bookmark_0";
    public final static String KEYBOARD_BM1 = "bookmark_1";
    public final static String KEYBOARD_BM2 = "bookmark_2";
    public final static String KEYBOARD_BM3 = "bookmark_3";
    public final static String KEYBOARD_BM4 = "bookmark_4";
    public final static String KEYBOARD_BM5 = "bookmark_5";
    public final static String KEYBOARD_BM6 = "bookmark_6";
    public final static String KEYBOARD_BM7 = "bookmark_7";
    public final static String KEYBOARD_BM8 = "bookmark_8";
    public final static String KEYBOARD_BM9 = "bookmark_9";
    public final static String KEYBOARD_MIRROR_TEXT = "mirror_toggle";
    public final static String KEYBOARD_TEXT_SPACING_UP = "space_u";
    public final static String KEYBOARD_TEXT_SPACING_DOWN = "space_d";
    public final static String KEYBOARD_R_BORDER_UP = "right_u";
    public final static String KEYBOARD_R_BORDER_DOWN = "right_d";
    public final static String KEYBOARD_L_BORDER_UP = "left_u";
    public final static String KEYBOARD_L_BORDER_DOWN = "left_d";
    public final static String KEYBOARD_BRIGHT_TEXT_UP = "t_bright_u";
    public final static String KEYBOARD_BRIGHT_TEXT_DOWN = "t_bright_d";
    public final static String KEYBOARD_BRIGHT_BACKGROUND_UP = "back_u";
    public final static String KEYBOARD_BRIGHT_BACKGROUND_DOWN = "back_d";
    public final static String KEYBOARD_COUNTDOWN_UP = "countdown_i";
    public final static String KEYBOARD_COUNTDOWN_DOWN = "countdown_d";
    public final static String KEYBOARD_BRIGHT_INVERT = "invert_key";
    public final static String KEYBOARD_REPEAT = "repeat_toggle";

    /**
     * Private preferences file "SP_SET", taken from the application context rather than from the
     * context passed in; package-visible, so other classes in this package can reach it.
     */
    final SharedPreferences sp;
    /**
     * True only while addEntities is running; if addEntity throws part way through, it stays true.
     */
    public boolean busy = false;
    /**
     * Length given to each of the five text slots; QUEUE_ALIGNED is given 200000, twice this.
     */
    public static final int MAX_TEXT = 100000;
    private Server webServer;
    /**
     * Holds one entity per key; putting a second entity with the same key replaces the first, so
     * running start() again swaps every entry for a fresh one.
     */
    private final HashMap<String, Entity> entityHashMap = new HashMap<String, Entity>();
    /**
     * These three helpers are created together with the Store, and the accessors below hand out
     * the same instances, so all callers share them.
     */
    private final Client client = new Client();
    private final Dispatcher dispatch = new Dispatcher();
    private final UDPTransceiver transceiver = new UDPTransceiver();

    /**
     * Server construction is the source of the IOException; no entities exist yet when this
     * returns.
     */
    public Store(Context cx) throws IOException {
        sp = cx.getApplicationContext().getSharedPreferences("SP_SET", Context.MODE_PRIVATE);
        webServer = new Server(cx);
    }

    /**
     * Both groups are registered with onDisk false; the two groups use different keys, so neither
     * overwrites the other.
     */
    public void start() {
        addEntities(false);
        addKeyboardEntities(false);
    }

    /**
     * Only the web server is checked for null, since it is the one helper that is not final; the
     * transceiver is always closed.
     */
    public void finish() {
        if(webServer != null)
            webServer.closeAllConnections();
        transceiver.closeAllConnections();
    }

    public Client client() {
        return client;
    }

    public Dispatcher dispatch() {
        return dispatch;
    }

    public Server server() {
        return webServer;
    }

    public UDPTransceiver udp() {
        return transceiver;
    }

    /**
     * Returns null for an unknown key, or for any key before start() has run.
     */
    public Entity getEntity(String entityKey) {
        return entityHashMap.get(entityKey);
    }
    /**
     * Scans every registered entity and keeps those flagged isTransient; the order follows HashMap
     * iteration, not registration order, and the result is an empty array when none match.
     */
    public Entity[] getTransientEntities() {
        ArrayList<Entity> arl = new ArrayList<>();
        for(Entity ent : entityHashMap.values()) {
            if(ent.isTransient)
                arl.add(ent);
        }
        return arl.toArray(new Entity[]{});
    }

    /**
     * onDisk is passed to the slots, settings and commands, but GROUP and the three IP entities at
     * the end are always created with false, whatever the argument.
     */
    public void addEntities(boolean onDisk) {
        busy = true;

        addEntity(new EntitySync(SYNC));

        addEntity(new Entity(SLOT1, ST.QUICK_START, MAX_TEXT, onDisk));
        addEntity(new Entity(SLOT2, "", MAX_TEXT, onDisk));
        addEntity(new Entity(SLOT3, "", MAX_TEXT, onDisk));
        addEntity(new Entity(SLOT4, "", MAX_TEXT, onDisk));
        addEntity(new Entity(SLOT5, "", MAX_TEXT, onDisk));

        // In every numeric entity built here, the first number lies between the second and third:
        // 4 within 1 to 4 for orientation, 10 within 0 to 100 for the left margin. Orientation and
        // RUN are the only entries marked isWrap.
        Entity orientation = addEntity(new Entity(ORIENTATION, 4, 1, 4, onDisk));
        orientation.description = "Rotate the screen";
        orientation.isWrap = true;

        addEntity(new Entity(LEFT_MARGIN, 10, 0, 100, onDisk));
        addEntity(new Entity(RIGHT_MARGIN, 90, 0, 100, onDisk));
        addEntity(new Entity(TEXT_SIZE, 2, 1, 10, onDisk));
        addEntity(new Entity(LINE_SPACING, 4, 1, 10, onDisk)).description = "Vertical Spacing between lines";
        addEntity(new Entity(SCROLL_SPEED, 5, 1, 20, onDisk));
        // String entities take an initial text and a length; the single-letter "N" and "Y" values
        // are given length 1.
        addEntity(new Entity(MIRROR, "N", 1, onDisk)).description = "Allows use with mirrored display";
        Entity mirrorServer = addEntity(new Entity(MIRROR_SERVER, "N", 1, onDisk));
        mirrorServer.title = "MIRROR REMOTE DISPLAY";
        mirrorServer.description = "Allows use with mirrored display";
        addEntity(new Entity(COUNTDOWN, 3, 0, 10, onDisk)).description = "Countdown before starting text";
        addEntity(new Entity(REPEAT, "Y", 1, onDisk)).description = "Auto repeat when scrolled to bottom";
        addEntity(new Entity(FORE_COLOR, "", 10, onDisk));
        addEntity(new Entity(BACK_COLOR, "", 10, onDisk));

        // commands
        addEntity(new EntityCommand(DISCONNECT));
        addEntity(new EntityCommand(false, BOOKMARK, 0, 0, 100, onDisk));
        addEntity(new EntityCommand(false, SCROLL, 0, -100, 100, onDisk));
        addEntity(new EntityCommand(false, SHOW_SAMPLE, 0, 0, 500, onDisk));
        addEntity(new EntityCommand(false, RUN, 0, 0, 1, onDisk)).isWrap = true;
        addEntity(new EntityCommand(true, SELECT_SLOT, "", 10, onDisk));
        // Given 200000 characters, double MAX_TEXT.
        addEntity(new EntityCommand(true, QUEUE_ALIGNED, "", 200000, onDisk));
        addEntity(new EntityCommand(true, TEXT_BRIGHTNESS, 10, 1, 10, onDisk));
        addEntity(new EntityCommand(true, BACKGROUND_BRIGHTNESS, 1, 1, 10, onDisk));
        addEntity(new EntityCommand(true, REVERSE, "N", 1, onDisk)).description = "Reverse background and foreground brightness";

        // The initial value "NONE" is 4 characters long, which exactly fills the length of 4.
        addEntity(new Entity(GROUP, GROUP_NONE, 4, false));
        addEntity(new Entity(MY_IP, "", 100, false)); // this can change depending on network settings
        addEntity(new Entity(REMOTE_IP, "", 100, false));
        addEntity(new Entity(GOOD_IP, "", 100, false));


        busy = false;
    }

    /**
     * Each binding is a numeric entity whose value is an Android KeyEvent key code, bounded 0 to
     * 500; every default used here, from the digit codes through F1 to F12, falls inside that
     * range. Every binding except the number keys also gets a title.
     */
    public void addKeyboardEntities(boolean onDisk) {

        // these can be assigned by the user
        addEntity(new Entity(KEYBOARD_PLAY_TOGGLE, KeyEvent.KEYCODE_SPACE, 0, 500, onDisk)).title = "PLAY/PAUSE";
        addEntity(new Entity(KEYBOARD_SCROLL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0, 500, onDisk)).title = "SCROLL FASTER/DOWN";
        addEntity(new Entity(KEYBOARD_SCROLL_UP, KeyEvent.KEYCODE_DPAD_UP, 0, 500, onDisk)).title = "SCROLL SLOWER/UP";
        addEntity(new Entity(KEYBOARD_TEXT_SIZE_DOWN, KeyEvent.KEYCODE_F1, 0, 500, onDisk)).title = "SMALLER FONT";
        addEntity(new Entity(KEYBOARD_TEXT_SIZE_UP, KeyEvent.KEYCODE_F2, 0, 500, onDisk)).title = "LARGER FONT";
        addEntity(new Entity(KEYBOARD_ORIENTATION, KeyEvent.KEYCODE_Z, 0, 500, onDisk)).title = "ROTATE SCREEN";
        addEntity(new Entity(KEYBOARD_BM_INC, KeyEvent.KEYCODE_DPAD_RIGHT, 0, 500, onDisk)).title = "NEXT BOOKMARK";
        addEntity(new Entity(KEYBOARD_BM_DEC, KeyEvent.KEYCODE_DPAD_LEFT, 0, 500, onDisk)).title = "PREVIOUS BOOKMARK";
        addEntity(new Entity(KEYBOARD_BM0, KeyEvent.KEYCODE_0, 0, 500, onDisk)); // NUM keys
        addEntity(new Entity(KEYBOARD_BM1, KeyEvent.KEYCODE_1, 0, 500, onDisk));
        addEntity(new Entity(KEYBOARD_BM2, KeyEvent.KEYCODE_2, 0, 500, onDisk));
        addEntity(new Entity(KEYBOARD_BM3, KeyEvent.KEYCODE_3, 0, 500, onDisk));
        addEntity(new Entity(KEYBOARD_BM4, KeyEvent.KEYCODE_4, 0, 500, onDisk));
        addEntity(new Entity(KEYBOARD_BM5, KeyEvent.KEYCODE_5, 0, 500, onDisk));
        addEntity(new Entity(KEYBOARD_BM6, KeyEvent.KEYCODE_6, 0, 500, onDisk));
        addEntity(new Entity(KEYBOARD_BM7, KeyEvent.KEYCODE_7, 0, 500, onDisk));
        addEntity(new Entity(KEYBOARD_BM8, KeyEvent.KEYCODE_8, 0, 500, onDisk));
        addEntity(new Entity(KEYBOARD_BM9, KeyEvent.KEYCODE_9, 0, 500, onDisk));
        addEntity(new Entity(KEYBOARD_MIRROR_TEXT, KeyEvent.KEYCODE_M, 0, 500, onDisk)).title = "MIRROR TEXT";
        addEntity(new Entity(KEYBOARD_TEXT_SPACING_UP, KeyEvent.KEYCODE_F3, 0, 500, onDisk)).title = "LINE SPACING INCREASE";
        addEntity(new Entity(KEYBOARD_TEXT_SPACING_DOWN, KeyEvent.KEYCODE_F4, 0, 500, onDisk)).title = "LINE SPACING DECREASE";
        addEntity(new Entity(KEYBOARD_R_BORDER_UP, KeyEvent.KEYCODE_F9, 0, 500, onDisk)).title = "RIGHT MARGIN LARGER";
        addEntity(new Entity(KEYBOARD_R_BORDER_DOWN, KeyEvent.KEYCODE_F10, 0, 500, onDisk)).title = "RIGHT MARGIN SMALLER";
        addEntity(new Entity(KEYBOARD_L_BORDER_UP, KeyEvent.KEYCODE_F11, 0, 500, onDisk)).title = "LEFT MARGIN LARGER";
        addEntity(new Entity(KEYBOARD_L_BORDER_DOWN, KeyEvent.KEYCODE_F12, 0, 500, onDisk)).title = "LEFT MARGIN SMALLER";
        addEntity(new Entity(KEYBOARD_BRIGHT_TEXT_UP, KeyEvent.KEYCODE_F5, 0, 500, onDisk)).title = "TEXT BRIGHTER";
        addEntity(new Entity(KEYBOARD_BRIGHT_TEXT_DOWN, KeyEvent.KEYCODE_F6, 0, 500, onDisk)).title = "TEXT DARKER";
        addEntity(new Entity(KEYBOARD_BRIGHT_BACKGROUND_UP, KeyEvent.KEYCODE_F7, 0, 500, onDisk)).title = "BACKGROUND BRIGHTER";
        addEntity(new Entity(KEYBOARD_BRIGHT_BACKGROUND_DOWN, KeyEvent.KEYCODE_F8, 0, 500, onDisk)).title = "BACKGROUND DARKER";
        addEntity(new Entity(KEYBOARD_BRIGHT_INVERT, KeyEvent.KEYCODE_T, 0, 500, onDisk)).title = "TOGGLE BRIGHTNESS";
        addEntity(new Entity(KEYBOARD_COUNTDOWN_UP, KeyEvent.KEYCODE_U, 0, 500, onDisk)).title = "INCREASE COUNTDOWN";
        addEntity(new Entity(KEYBOARD_COUNTDOWN_DOWN, KeyEvent.KEYCODE_D, 0, 500, onDisk)).title = "DECREASE COUNTDOWN";
        addEntity(new Entity(KEYBOARD_REPEAT, KeyEvent.KEYCODE_R, 0, 500, onDisk)).title = "TOGGLE AUTO-REPEAT";
    }

    // entities stored with key as reference so they can be looked up
    private Entity addEntity(Entity entity) {
        // Pattern.matches has to match the whole key, so "mirror_srv" passes but "NONE" would not;
        // the * also lets an empty key through.
        if (!Pattern.matches("[0-9a-z_]*", entity.key)) {
            // The exception is thrown before put, so the map is left unchanged; it is unchecked,
            // so a bad key fails start() at run time.
            throw new RuntimeException(
                    "keys must not contain special characters (they are passed in url)");
        }
        entityHashMap.put(entity.key, entity);
        // Returning the entity lets callers set title, description or isWrap in the same
        // statement.
        return entity;
    }
}
