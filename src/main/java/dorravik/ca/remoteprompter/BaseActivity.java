package dorravik.ca.remoteprompter;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import dorravik.ca.remoteprompter.Server.Dispatcher.SRC;
import dorravik.ca.remoteprompter.Store.Entity;

import java.net.UnknownHostException;

/**
 * Base of every screen: the confirm timer, the 250 ms pings while the screen is shown, the "ip"
 * entity, and starting and keeping the connection to another phone.
 */
public abstract class BaseActivity extends Activity {

    private static final int PING_MS = 250;
    private static final int TICKER_MS = 3000;      // a pending clear or reset lapses after this
    private static final int DISCOVER_MS = 4000;    // no answer to the broadcast within this: NONE
    private static final int SERVER_TIMEOUT_MS = 5000;  // no ping from the client within this: NONE
    private static final int TURBO_MS = 5000;

    private static long discoverStart;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PingThread pingThread;
    private volatile App.CON lastCon;
    private volatile long turboUntil;

    protected final Ticker ticker1 = new Ticker();

    protected abstract void updateUI(Ticker onTicker);

    /**
     * A timer of TICKER_MS: when it ends, updateUI(this ticker) runs on the UI thread.
     */
    protected class Ticker {
        private boolean running;
        private final Runnable end = new Runnable() {
            @Override
            public void run() {
                running = false;
                updateUI(Ticker.this);
            }
        };

        public void startTimer() {
            handler.removeCallbacks(end);
            running = true;
            handler.postDelayed(end, TICKER_MS);
        }

        public void cancelTimer() {
            handler.removeCallbacks(end);
            running = false;
        }

        public boolean isRunning() {
            return running;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateIp();
        lastCon = App.con;
        updateUI(null);
        pingThread = new PingThread();
        pingThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pingThread.active = false;
    }

    public void onExitClick(View v) {
        finish();
    }

    /**
     * Every PING_MS on the UI thread while the screen is shown. Does nothing unless overridden.
     */
    protected void on250msPing() {
    }

    /**
     * Every PING_MS off the UI thread while the screen is shown. Does nothing unless overridden.
     */
    protected void on250msPingBackground() {
    }

    /**
     * Called on the UI thread whenever App.con changes.
     */
    protected void onConnectStatusChangeUiThread() {
        updateUI(null);
    }

    public void setActivityEnabledUiThread(boolean enabled) {
        setEnabled(findViewById(android.R.id.content), enabled);
    }

    private void setEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabled(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * After a command the prompter's frame loop runs at its full rate for a while.
     */
    public void requestTurbo() {
        turboUntil = System.currentTimeMillis() + TURBO_MS;
    }

    protected boolean isTurbo() {
        return System.currentTimeMillis() < turboUntil;
    }

    /**
     * auto: broadcast the group and connect to the phone that answers (UDPTransceiver calls this
     * again with false). Otherwise connect to remote_ip, sending it the transient values and the
     * aligned text.
     */
    public void requestConnection(boolean auto) {
        lastCon = null;     // the next ping reports the outcome, however soon it comes
        if (auto) {
            App.con = App.CON.DISCOVER;
            discoverStart = System.currentTimeMillis();
            App.ss.udp().sendConnectRequestBroadcast(wifi().getDhcpInfo(), this);
        } else {
            App.con = App.CON.CONNECTING;
            App.ss.client().sendConnectionPing(true);
        }
    }

    private WifiManager wifi() {
        return (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    }

    /* keeps "ip" at the address WifiManager reports, empty when there is none */
    private void updateIp() {
        int address = wifi().getConnectionInfo().getIpAddress();
        String ip = "";
        try {
            if (address != 0)
                ip = ST.ipTrim(ST.ipInetAddress(address).toString());
        } catch (UnknownHostException e) {
            // four bytes always make an address
        }
        Entity entity = App.ss.getEntity("ip");
        if (!entity.stringValue().equals(ip))
            entity.set(ip);
    }

    /* keeps the connection: the client pings the display, which falls back to NONE without them */
    private void keepConnection() {
        long now = System.currentTimeMillis();
        if (App.con == App.CON.CLIENT) {
            App.ss.client().sendConnectionPing(false);
        } else if (App.con == App.CON.SERVER && now - App.ss.server().timeout > SERVER_TIMEOUT_MS) {
            App.con = App.CON.NONE;
            App.ss.dispatch().setValue("disconnect", "", SRC.INTERNAL);
        } else if (App.con == App.CON.DISCOVER && now - discoverStart > DISCOVER_MS) {
            App.con = App.CON.NONE;
        }
    }

    private final Runnable uiPing = new Runnable() {
        @Override
        public void run() {
            on250msPing();
        }
    };

    private final Runnable conChange = new Runnable() {
        @Override
        public void run() {
            onConnectStatusChangeUiThread();
        }
    };

    private class PingThread extends Thread {
        volatile boolean active = true;

        @Override
        public void run() {
            while (active && !App.finishing) {
                updateIp();
                keepConnection();
                if (App.con != lastCon) {
                    lastCon = App.con;
                    runOnUiThread(conChange);
                }
                on250msPingBackground();
                runOnUiThread(uiPing);
                try {
                    sleep(PING_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
