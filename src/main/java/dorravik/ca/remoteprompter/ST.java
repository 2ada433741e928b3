/*
 * Static helpers shared across the app, with no instances. Many of them read settings entities
 * from App.ss, so App.ss must be set before they are called. calculateColors writes the back_color
 * and fore_color entities, and backColor and foreColor later turn those strings into colour ints.
 * The rest cover null-checked view updates, a large toast that moves itself onto the UI thread, IP
 * address conversions, reading text from files and assets, and string trimming and number clamping
 * or mapping.
 */
package dorravik.ca.remoteprompter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import dorravik.ca.remoteprompter.CustomControls.CirButton;
import dorravik.ca.remoteprompter.Store.Entity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ST {

    public ST() {
        // Every member is static, so any attempt to create an instance fails straight away.
        throw new RuntimeException("Do not instantiate this class");
    }

    public static final String MT_IP = "0.0.0.0";

    public static final String MT_CLIPBOARD =
            "No text on clipboard. " + '\uD83D' + '\uDE40' + " Copy some text from another app, and paste it here. \n" +
                    ST.HELP_TEXT;

    public static final String HELP_TEXT =
            "\nClick play to start scrolling.  Swipe up and down to change speed, and right and left to skip to the next or previous bookmark. \n\n" +
                    "The connect icon allows you to connect to this app on another device, and use it as remote display. It also provides an address if you wish to control this app from a browser on a laptop or tablet.\n\n" +
                    "The keyboard icon lists the keys used to control the Teleprompter and allows you to re-assign them. Most values in the config screen can be adjusted using the keyboard.\n\n" +
                    "File sizes up to 100k are supported, and most character sets can be displayed - Español Français Русский اردو 中文 العربية\n\n" +
                    "Sample text follows...\n\n" +
                    "\n*#\n" +
                    "It is a long established fact that a reader will be distracted by the readable content of a page when looking at its layout. \n\n" +
                    "The point of using Lorem Ipsum is that it has a more-or-less normal distribution of letters, as opposed to using 'Content here, content here', making it look like readable English. Many desktop publishing packages and web page editors now use Lorem Ipsum as their default model text, and a search for 'lorem ipsum' will uncover many web sites still in their infancy. \n\n*#\nVarious versions have evolved over the years, sometimes by accident, sometimes on purpose (injected humour and the like).\n\n*#\n" +
                    "Where does it come from?\n\n*#\n" +
                    "Contrary to popular belief, Lorem Ipsum is not simply random text. It has roots in a piece of classical Latin literature from 45 BC, making it over 2000 years old. Richard, a Latin professor at Sydney College in Virginia, looked up one of the more obscure Latin words, conjecture, from a Lorem Ipsum passage, and going through the cites of the word in classical literature, discovered the uncountable source. Lorem Ipsum comes from sections 1.10.32 and 1.10.33 of " +
                    " (The Extremes of Good and Evil) by Cicero, written in 45 BC. This book is a treatise on the theory of ethics, very popular during the Renaissance. The first line of Lorem Ipsum, comes from a line in section 1.10.32.\n\nThe standard chunk of Lorem Ipsum used since the 1500s is reproduced below for those interested. " +
                    "*#Sections 1.10.32 and 1.10.33 from by Cicero are also reproduced in their exact original form, accompanied by English versions from the 1914." +
                    "\n\n*#\n" +
                    "Where can I get some?\nThere are many variations of passages of Lorem Ipsum available, but the majority have suffered alteration in some form, by injected humour, or randomised words which don't look even slightly believable. If you are going to use a passage of Lorem Ipsum, you need to be sure there isn't anything embarrassing hidden in the middle of text. All the Lorem Ipsum generators on the Internet tend to repeat predefined chunks as necessary, making this the first true generator on the Internet. It uses a dictionary of over 200 Latin words, combined with a handful of model sentence structures, to generate Lorem Ipsum which looks reasonable. The generated Lorem Ipsum is therefore always free from repetition, injected humour, or non-characteristic words etc.\n";

    public static final String QUICK_START =
            "Click T to show this text. " + '\uD83D' + '\uDE0E' + "\n" + ST.HELP_TEXT;

    /**
     * Maps the scroll_speed setting from its own min..max range onto .002 to .03. For example,
     * with a range of 0 to 100, a value of 50 gives .002 + 0.5 * .028 = .016.
     */
    public static float getLineSpeed() {
        Entity e = App.ss.getEntity("scroll_speed");
        return map(e.intValue(), e.min, e.max, .002f, .03f);
    }

    public static boolean safeView(View view) {

        if (view == null) return false;

        // By Java precedence this is (App.ss set and width non-zero) or edit mode, so the layout
        // editor preview is always treated as ready.
        return App.ss != null && view.getWidth() != 0 || view.isInEditMode();
    }

    public static void setText(Activity parent, int id, int txt) {

        if (parent == null) return;

        TextView tv = parent.findViewById(id);

        if (tv == null) return;

        tv.setText(txt);
    }

    public static void setText(Activity parent, int id, String txt) {

        if (parent == null) return;

        TextView tv = parent.findViewById(id);

        if (tv == null) return;

        tv.setText(txt);
    }

    public static void setTextWithIP(Activity parent, int id, int format, boolean http) {

        if (parent == null || App.ss == null) return;

        TextView tv = parent.findViewById(id);

        if (tv == null) return;

        String txt = parent.getText(format).toString();

        String ip = App.ss.getEntity("ip").stringValue();

        // An empty stored IP shows the connect-wifi error text instead of a formatted address.
        if (ip.equals(""))
            tv.setText(R.string.connect_wifi_error);
        else
            tv.setText(String.format(txt, http ? ST.ipAsHttp(ip) : ip));
    }

    public static void setResetFrame(Activity parent, boolean question) {

        CirButton cb = parent.findViewById(R.id.rf_reset_button);

        if (cb == null) return;

        // True shows a spinning question mark and false a still reset icon, each with a flip
        // animation.
        cb.setType(question ? CirButton.CIR.QUESTION : CirButton.CIR.RESET, true, CirButton.ANIM.FLIP);

        cb.setSpinning(question);

    }

    public static void bigToast(int id, final int length, final Context context) {

        bigToast(context.getString(id), length, context);
    }

    public static void bigToast(final String txt, final int length, final Context context) {

        if (context == null) return;

        // Off the UI thread the context must be an Activity, because it is cast to one to post the
        // work to that thread.
        if (isThisUiThread())
            bigToastUiThread(txt, length, context);
        else
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bigToastUiThread(txt, length, context);
                }
            });
    }

    private static void bigToastUiThread(final String txt, final int length, final Context context) {
        // enlarge the toast's message text, then cancel it after the given delay

        final Toast toast = Toast.makeText(context, txt, Toast.LENGTH_LONG);

        // Takes the toast's first child as its message TextView and enlarges it to 35.
        ViewGroup view = (ViewGroup) toast.getView();

        final TextView messageTextView = (TextView) view.getChildAt(0);

        messageTextView.setTextSize(35);

        toast.show();

        // A Handler made without a Looper binds to the current thread, which is the UI thread
        // here. The toast is cancelled after length milliseconds, which can only shorten its long
        // display.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, length);
    }

    public static int backColor(View v) {
        Entity e = App.ss.getEntity("back_color");

        // Falls back to black in the editor preview, when the entity is missing, or when its
        // string is empty. Otherwise the string, such as the #rrggbb written by calculateColors,
        // goes to Color.parseColor.
        return v.isInEditMode() || e == null || e.stringValue().equals("") ? Color.BLACK : Color.parseColor(e.stringValue());
    }

    public static int foreColor(View v) {
        Entity e = App.ss.getEntity("fore_color");

        // Same rules as backColor, but the fallback is white.
        return v.isInEditMode() || e == null || e.stringValue().equals("") ? Color.WHITE : Color.parseColor(e.stringValue());
    }

    public static void calculateColors() {

        Entity bb = App.ss.getEntity("background_brightness");
        Entity tb = App.ss.getEntity("text_brightness");
        Entity reverse = App.ss.getEntity("reverse");

        if (bb == null || tb == null || reverse == null) return;

        // Only the exact string "Y" turns on reverse, which swaps the two grey colours.
        boolean rev = reverse.stringValue().equals("Y");

        // Text greys run from 100 to 255 and backgrounds from 0 to 90, so text stays brighter than
        // the background in normal mode. For example, text at its max gives 255, written as "ff",
        // so "#ffffff", and background at its min gives "#000000".
        int t = (int) map(tb.intValue(), tb.min, tb.max, 100.0f, 255.0f);
        int b = (int) map(bb.intValue(), bb.min, bb.max, 0.0f, 90.0f); // keep to bottom


        // The two-digit hex pair relies on the mapped value staying between 0 and 255, which holds
        // while each entity stays within its min and max.
        String tc = String.format("%02x", t);
        String bc = String.format("%02x", b);

        String fc = "#" + tc + tc + tc;

        String bg = "#" + bc + bc + bc;

        App.ss.getEntity("back_color").set(rev ? fc : bg);
        App.ss.getEntity("fore_color").set(rev ? bg : fc);

        Log.d("ST", "calculateColors " + bb.intValue() + " " + tb.intValue() + " " + rev + " " + fc + " " + bg);
    }

    public static void drawCenteredText(Canvas canvas, String txt, float textSize, float x, float y, Paint textPaint) {

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);

        // The ascent is negative, so this sum is minus the glyph height. With ascent -30 and
        // descent 8 it is -22, and the baseline moves 11 pixels down so the text's vertical middle
        // lands on y.
        float height = textPaint.getFontMetrics().descent + textPaint.getFontMetrics().ascent;
        // Half the text width, so subtracting it from x centres the text horizontally.
        float width = textPaint.measureText(txt) / 2;


        canvas.drawText(txt, x - width, y - height / 2, textPaint);
    }

    public static PointF xyFromRadiusAngle(float radius, float angle){

        // The angle is in degrees from +x. On a canvas y grows downward, so radius 10 at 90 degrees
        // gives about (0, 10), below the centre.
        return new PointF((float) (radius * Math.cos(Math.toRadians(angle))),
                (float)(radius * Math.sin(Math.toRadians(angle))));
    }

    public static InetAddress ipInetAddress(int ip) throws UnknownHostException {
        // little-endian int to address bytes
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Byte i takes bits i*8 to i*8+7. For example, 0x0100A8C0 gives the bytes C0 A8 00 01,
            // which is 192.168.0.1.
            bytes[i] = (byte) ((ip >> (i * 8)));
        }
        return InetAddress.getByAddress(bytes);
    }

    public static String ipAsHttp(String ip) {
        return "http://" + ip + ":8080";
    }

    public static String ipTrim(String ip) {
        // get rid of anything from the colon

        StringBuilder ipBuilder = new StringBuilder();

        for (char c : ip.toCharArray()) {

            if (c == ':')
                break;

            if (c >= '0' && c <= '9' || c == '.')
                ipBuilder.append(c);
            //else just skip
        }

        return ipBuilder.toString();
    }

    public static int[] ipAsArray(String ip) {
        String[] str = ip.split("\\.");
        int[] out = {0, 0, 0, 0};

        // Fewer than four dot-separated parts gives all zeros, and parts after the fourth are
        // ignored. A part that is not a number makes Integer.parseInt throw NumberFormatException.
        if (str.length < 4) return new int[]{0, 0, 0, 0};

        for (int i = 0; i < 4; i++) out[i] = Integer.parseInt(str[i]);

        return out;
    }

    public static String ipFromArray(int[] ia) {
        String str;
        // Arrays shorter than four give MT_IP instead.
        if (ia.length > 3)
            str = ia[0] + "." + ia[1] + "." + ia[2] + "." + ia[3];
        else
            str = ST.MT_IP;

        return str;
    }

    public static String stringFromFile(String path) {

        String line;
        StringBuilder content = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            while ((line = br.readLine()) != null) {
                // Each line gets a newline appended, including the last, so the result ends in
                // "\n" and CRLF line endings come out as plain "\n".
                content.append(line);
                content.append("\n");
            }
        } catch (IOException e) {
            // return whatever was read so far
        }

        return content.toString();
    }

    public static String stringFromAssetFile(Context context, String fileName) {

        StringBuilder stringBuilder = new StringBuilder();

        AssetManager am = context.getAssets();

        try (InputStream inputStream = am.open(fileName);
             BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream) )) {
            String line;
            // The reader uses the platform default charset to decode the asset, and lines are
            // joined the same way as in stringFromFile.
            while( (line = reader.readLine() ) != null)
                    stringBuilder.append(line).append('\n');

        } catch (IOException e) {
            // return whatever was read so far
        }

        return stringBuilder.toString();
    }

    public static String stringUrlEncode(String txt){

        try {
            // UTF-8 is always supported in Java, so the fallback of "" below is not reached in
            // practice. Spaces are encoded as '+'.
            return URLEncoder.encode(txt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String stringFromSelectedSlot(){

        // select_slot holds the key of another entity, and that key is followed only when it
        // starts with "slot_".
        String key = App.ss.getEntity("select_slot").stringValue();

        if (!key.startsWith("slot_"))
            return "";

        return App.ss.getEntity(key).stringValue();
    }

    public static String stringAppVersion(final Context context) {

        try {
            // Returns "" when the package is not found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String stringTrim(String txt, int len) {

        // For example, ("abcdef", 3) gives "abc...". A string of exactly len characters comes back
        // unchanged, with no ellipsis.
        int id = txt.length() < len ? txt.length() : len;
        String end = txt.length() > len ? "..." : "";

        return txt.substring(0, id) + end;
    }

    public static String stringSummary(Entity entity, int len) {

        String txt = entity.stringValue();

        // Leading non-letters such as spaces, digits or markers are skipped, so the summary begins
        // at the first letter. Text with no letter gives "".
        final Pattern firstLetter = Pattern.compile("\\p{Alpha}"); // Any alpha character
        final Matcher m = firstLetter.matcher(txt);

        if (m.find()) {

            // take up to len characters starting at the first letter
            int id = txt.length() < len + m.start() ? txt.length() : len + m.start();

            txt = txt.substring(m.start(), id);

            // Only the first line of the window is kept.
            if (txt.contains("\n")) {

                txt = txt.substring(0, txt.indexOf("\n"));
            }

            // step is the index just past the kept text in the full string. The ellipsis is added
            // only when the next character is not a space or newline, meaning a word was cut. In
            // the example the next character is a space, so "Hello" stays as it is, while len 3
            // gives "Hel...".
            int step = m.start() + txt.length();

            if (step < entity.stringValue().length()) {

                String next = entity.stringValue().substring(step, step + 1);

                if (!next.equals("\n") && !next.equals(" "))
                    txt += "...";
            }

            return txt;

        }

        return "";

    }

    public static boolean isThisUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static float constrain(float value, float min, float max) {
        // max is checked first, so if min > max the result is max. For example, constrain(5, 10,
        // 0) gives 0.
        if (value > max) return max;
        if (value < min) return min;
        return value;
    }

    public static int constrain(int value, int min, int max) {
        // do not need map in this case
        if (value > max) return max;
        if (value < min) return min;
        return value;
    }

    public static float map(float x, float in_min, float in_max, float out_min, float out_max) {
        // Linear rescale. For example, map(5, 0, 10, 100, 200) gives 150. When in_min equals
        // in_max the float division gives Infinity or NaN.
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min; // returns out of range
    }

    public static boolean isInBounds(float val, float lower, float upper) {
        // Both bounds are exclusive, so a value equal to lower or upper returns false.
        return val > lower && val < upper;
    }

    public static boolean isWithinPercent(int percent, float val, float span) {

        // The ratio test is strict. For example, percent 10 with val 5 and span 100 gives 0.10 >
        // 0.05, which is true, while val 10 gives false.
        if (val > span) return false;

        return percent / 100f > val / span;
    }

    public static String stringAppConstraint(String str) {

        // The limit is counted in Java chars, so text outside the BMP uses two chars per symbol
        // toward the 100000.
        if (str.length() > 100000)
            return "FILE TOO LARGE \uD83D\uDE35";
        else
            return str;

    }

}
