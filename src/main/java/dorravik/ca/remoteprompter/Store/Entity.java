package dorravik.ca.remoteprompter.Store;

import android.util.Log;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.ST;

import java.util.Arrays;
import java.util.List;

public class Entity {
    public final String key;// Entry key
    private final boolean isInteger;
    public final int max;
    public final int min;
    public String description;
    public String title;
    public final boolean isPersistent;
    public final boolean isColorCalc;
    public final boolean isTransient;
    public boolean isWrap;
    private String clientCacheValue = "";
    private long timeLastRx;
    public static final String JOG = "!J!";


    private static final List<String> colorCalc = Arrays.asList(
            "background_brightness",
            "text_brightness",
            "reverse"
    );


    // these keys are not persisted while acting as server
    private static final List<String> transients = Arrays.asList(
            "run",
            "bookmark",
            "show_s",
            "orientation",
            "left_margin",
            "right_margin",
            "text_size",
            "line_spacing",
            "fore_color",
            "back_color",
            "scroll_speed",
            "mirror_srv",
            "countdown"
    );

    public boolean isCommand() {
        return false; // overridden by EntityCommand
    }

    protected Entity(boolean isInt, String key, String default_value, int min, int max, boolean forceUpdate, boolean isPersist) {
        this.isInteger = isInt;
        this.isTransient = transients.contains(key);
        this.key = key;
        this.max = max;
        this.min = min;
        isPersistent = isPersist;
        isColorCalc = colorCalc.contains(key);
        title = key.replace("_", " ").toUpperCase();

        if (!App.ss.sp.contains(key) || forceUpdate) {
            set(default_value);
        }

    }

    Entity(String key, int default_value, int min, int max, boolean forceUpdate) {
        this(true, key, String.valueOf(default_value), min, max, forceUpdate, true);
    }

    Entity(String key, String default_value, int max, boolean forceUpdate) {
        this(false, key, default_value, 0, max, forceUpdate, true);
    }

    public void set(int value) {
        set(String.valueOf(value));
    }


    // CAUTION: we store them strings in there but they are used as ints so we must keep scanning them and validate
    public void set(String value) {
        if (isPersistent)
            Log.d("Entity", "set " + key + "=" + ST.stringTrim(value, 100) + " wasVal=" + ST.stringTrim(stringValue(), 100));

        if (value.startsWith(JOG)) {
            if (isInteger) {
                value = String.valueOf(getSafeJogValue(value));
            } else {
                value = null; // can't jog strings
            }
        } else if (isInteger) {  // validate that the incoming ints are actually ints and not strings
            value = String.valueOf(getSafeInt(value));
        } else if (value.length() > max) { // truncate strings if incoming too long
            value = value.substring(0, max);
        }

        if (value != null) {
            if (isPersistent && !(App.con == App.CON.SERVER && isTransient)) {
                App.ss.sp.edit().putString(key, value).apply();

            } else {
                clientCacheValue = value;
            }
        }

        if (isColorCalc && App.con != App.CON.SERVER) {
            ST.calculateColors(); // update colors on color change
        }
    }

    public int intValue() {
        return getSafeInt(stringValue());
    }

    public String stringValue() {
        if (isPersistent && !(App.con == App.CON.SERVER && isTransient)) {
            return App.ss.sp.getString(key, "error");
        }
        return clientCacheValue;
    }

    public boolean isOlderThan(long timeIncoming) {
        boolean ret = timeLastRx  <= timeIncoming; // it is older if last time is less than incoming
        timeLastRx = timeIncoming;
        return ret;

    }


    private int getSafeInt(String value) {
        try {
            int i = Integer.parseInt(value);
            if(i < min) i = min;
            if(i > max) i = max;
            return i;
        } catch (Exception e) {
            return min; // min auto-fixes some errors
        }
    }

    // returns current number plus (or minus) the jog amount,
    // wrapping or clamping at the range limits
    private int getSafeJogValue(String jogValue) {

        try {
            int jog = Integer.parseInt(jogValue.substring(JOG.length()));

            int retValue = intValue() + jog;

            if (retValue < min) {
                retValue = isWrap ? max : min;
            }

            if (retValue > max) {
                retValue = isWrap ? min : max;
            }
            return retValue;

        } catch (Exception e) {
            return intValue();
        }
    }

}
