/*
 * Carries the scroll position shared between two phones. stringValue builds the outgoing packet on
 * each call from App.pl, and set parses an incoming one into private fields. calculateCurrentLine
 * then pulls App.pl toward the received values, so set must succeed at least once before it has
 * any effect.
 */
package dorravik.ca.remoteprompter.Store;

import android.util.Log;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.ST;

import org.nanohttpd.protocols.http.IHTTPSession;

public class EntitySync extends Entity {
        private static final int TIME = 4;
        private boolean valid;
        private float syncLine;
        private float syncMomentum;
        private boolean tracking;
        private long time;

        EntitySync(String key) {
            super(false,key, "", 0, 0,false,false);
        }

        // when we put data into this store from the other phone
        public void set(String value) {
            // A valid packet splits into nine parts, "(", line, momentum, tracking, time, App.con,
            // two empty fields and ")"; the closing ")" keeps split from dropping the trailing
            // empty fields. Any other count leaves the earlier values and valid flag unchanged.
            String[] parts = value.split(",");
            if(parts.length == 9) {
                try {
                    syncLine = Float.parseFloat(parts[1]);
                    syncMomentum  = Float.parseFloat(parts[2]);
                    tracking = Boolean.valueOf(parts[3]);
                    time = Long.valueOf(parts[TIME]);
                    valid = true;
                } catch (Exception e) {
                    valid = false;
                }
            }

            if(!valid) {
                Log.d("EntrySync","failed with array len=" + parts.length);
            }
        }

        public String stringValue() {
            // generate on the fly as we communicate over the net
            return
                    "("+","+
                            App.pl.currentLine+","+
                            App.pl.momentum +","+
                            App.pl.tracking+","+
                            System.currentTimeMillis()+","+
                            App.con+","+
                            ","+
                            ","+
                            ")";
        }

        // use the above 'set' override
        @Override
        public void set(int value) {
            // Integer access is refused because the value is a comma-separated packet, not a
            // number.
            throw new RuntimeException("never");
        }

        // use the above 'stringValue' override
        @Override
        public int intValue() {
            throw new RuntimeException("never");
        }
        public long timeSent() {return  time; }


        /**
         * Reads the send time from a request's "sync" parameter, returning 0 when it is missing or
         * malformed.
         */
        public long sessionTime(IHTTPSession s) {

            try {
                String p = s.getParms().get("sync");
                String[] parts = p.split(",");
                return Long.valueOf(parts[TIME]);
            } catch (Exception e) {
                return 0;
            }

        }

        public void calculateCurrentLine() {
            if (!valid) return;

            if (App.con == App.CON.CLIENT && App.pl.isRunning()) {
                // A running client closes 0.5% of the gap per call: a line of 100 against a synced
                // 120 becomes 100.1.
                App.pl.currentLine +=((syncLine - App.pl.currentLine) * .005f);
            } else if (App.con == App.CON.SERVER && !App.pl.isRunning()) {
                boolean lineOutOfSync = !ST.isInBounds(syncLine, App.pl.currentLine -5, App.pl.currentLine +5);
                boolean stopped = ST.isInBounds(syncMomentum,-.00001f,.00001f);

                // The paused server jumps straight to the remote line only when it is more than
                // five lines away and the remote is still and not tracking.
                if(lineOutOfSync && stopped && !tracking) {
                    App.pl.momentum = 0;
                    App.pl.currentLine = syncLine;
                } else {
                    // Otherwise both values move 1% toward the remote ones: 100 against 102
                    // becomes 100.02.
                    App.pl.momentum = (App.pl.momentum * .99f + syncMomentum * .01f);
                    App.pl.currentLine = (App.pl.currentLine * .99f + syncLine * .01f);
                }

            }
        }


        public static EntitySync get() {
            return (EntitySync)App.ss.getEntity("sync");
        }

}
