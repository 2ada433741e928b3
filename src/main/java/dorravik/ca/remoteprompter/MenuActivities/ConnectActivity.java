package dorravik.ca.remoteprompter.MenuActivities;

import android.os.Bundle;
import android.view.View;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.BaseActivity;
import dorravik.ca.remoteprompter.CustomControls.CirButton;
import dorravik.ca.remoteprompter.CustomControls.CirButton.CIR;
import dorravik.ca.remoteprompter.CustomControls.CirSpinner;
import dorravik.ca.remoteprompter.CustomControls.CirTxtBtn;
import dorravik.ca.remoteprompter.R;
import dorravik.ca.remoteprompter.ST;
import dorravik.ca.remoteprompter.Store.Entity;

import static dorravik.ca.remoteprompter.CustomControls.CirButton.ANIM.NONE;

/*===========================================
            Setup remote connection screen
 ===========================================*/


public class ConnectActivity extends BaseActivity {

    //In memory storage of group letters from 'A'-'Z'.
    private static final String[] GROUP_SEL = new String[26];
    static {
        // j is a char used as the array index. 'A' to 'Z' fills exactly the 26 slots, so
        // GROUP_SEL[0] is "A" and GROUP_SEL[25] is "Z".
        for(char i='A', j=0; i<='Z';) {
            GROUP_SEL[j++] = String.valueOf(i++);
        }
    }

    //In memory storage of numbers 0-255 in case they are needed by spinners.
    private static final String[] IP_SEL = new String[256];
    static {
        for(int i=0; i<=255;) {
            // i++ runs after the index is read, so IP_SEL[i] holds String.valueOf(i), from "0" to
            // "255".
            IP_SEL[i] = String.valueOf(i++);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
    }

    @Override
    protected void onConnectStatusChangeUiThread() {
        super.onConnectStatusChangeUiThread();
        // While discovering or connecting, the buttons keep spinning and the screen stays
        // disabled. Any other state ends the wait begun by the connect clicks.
        if(App.con == App.CON.DISCOVER || App.con == App.CON.CONNECTING) {
            return;
        }
        CirButton auto = findViewById(R.id.ca_auto_btn);
        CirButton manual = findViewById(R.id.ca_manual_btn);
        if(auto != null) {
            auto.setSpinning(false);
        }
        if(manual != null) {
            manual.setSpinning(false);
        }
        setActivityEnabledUiThread(true);
    }

    @Override
    protected void updateUI(Ticker onTicker) {
        //Heading and exit button
        ST.setText(this, R.id.heading_title, R.string.connect_title);
        CirButton.update(this, R.id.exit_button, CIR.EXIT, true, NONE);

        //Auto-discover.
        CirButton.update(this, R.id.ca_auto_btn, CIR.CONNECT, true, NONE);

        //Manual.
        Entity entity = App.ss.getEntity("remote_ip");
        if(entity.stringValue().equals("") || entity.stringValue().equals(ST.MT_IP)) {
            entity.set(App.ss.getEntity("ip").stringValue());
        }
        if(entity.stringValue().equals(""))
            entity.set(ST.MT_IP);
        // ip[0] to ip[3] are read, so ipAsArray must return at least four parts.
        int[] ip = ST.ipAsArray(entity.stringValue());
        CirButton.update(this, R.id.ca_manual_btn, CIR.CONNECT_MANUAL, true, NONE);
        CirTxtBtn.update(this, R.id.cf_ip1, ip[0]+"", 0.8f);
        CirTxtBtn.update(this, R.id.cf_ip2, ip[1]+"", 0.8f);
        CirTxtBtn.update(this, R.id.cf_ip3, ip[2]+"", 0.8f);
        CirTxtBtn.update(this, R.id.cf_ip4, ip[3]+"", 0.8f);
        ST.setTextWithIP(this, R.id.cf_manual_ip_text, R.string.connect_manual_text, false);

        //Group selection.
        CirTxtBtn.update(this, R.id.cf_g1, getGroupChar(0), 1.0f);
        CirTxtBtn.update(this, R.id.cf_g2, getGroupChar(1), 1.0f);
        CirTxtBtn.update(this, R.id.cf_g3, getGroupChar(2), 1.0f);
        CirTxtBtn.update(this, R.id.cf_g4, getGroupChar(3), 1.0f);

        //And teleprompter server addr.
        ST.setTextWithIP(this, R.id.ca_browser_text, R.string.connect_browser_text, true);
    }

    // Return a single char from a four char group string or X if none.
    // If there's any character other than 'A' - 'Z', then we assume it hasn't been set and
    // use 'X'.
    private String getGroupChar(int idx) {
        String grp = App.ss.getEntity("group").stringValue();
        // A short group string pads with 'X'. For example, "AB" shows A, B, X, X.
        if(idx >= grp.length())
            return "X";
        char from = grp.charAt(idx);
        if(from < 'A' || from > 'Z')
            from = 'X';
        return String.valueOf(from);
    }

    // Set a char at idx position in the group string.
    private void setGroupChar(int idx, char to) {
        // The group is rebuilt from all four positions, so the stored value always becomes four
        // letters from 'A' to 'Z'. For example, stored "ab" with idx 1 set to 'Q' becomes "XQXX".
        String newVal = "" +
                (idx==0? to : getGroupChar(0)) +
                (idx==1? to : getGroupChar(1)) +
                (idx==2? to : getGroupChar(2)) +
                (idx==3? to : getGroupChar(3));
        Entity ent = App.ss.getEntity("group");
        ent.set(newVal);
        // Any group change also empties good_ip.
        App.ss.getEntity("good_ip").set("");
    }

    // What to do when we want to trigger auto-discover.
    public void onAutoConnectClick(View v) {
        Entity ent = App.ss.getEntity("ip");
        //Wifi might not be connected.
        if(ent.stringValue().equals("")) {
            ST.bigToast(R.string.connect_wifi_error, 2000, this);
        //Else request an auto-discovered connection.
        } else {
            // This assumes the handler is attached only to a CirButton.
            CirButton button = (CirButton) v;
            button.setSpinning(true);
            requestConnection(true);
            // The screen stays disabled until onConnectStatusChangeUiThread sees a state other
            // than DISCOVER or CONNECTING.
            setActivityEnabledUiThread(false);
        }
    }

    public void onManualConnectClick(View v) {
        String wifiIp = App.ss.getEntity("ip").stringValue();
        String remoteIp = App.ss.getEntity("remote_ip").stringValue();
        //Wifi might not be connected.
        if(wifiIp.equals("")) {
            ST.bigToast(R.string.connect_wifi_error, 2000, this);
        //Or maybe the manual ip hasn't been selected.
        } else if (remoteIp.equals(wifiIp) || remoteIp.equals(ST.MT_IP)) {
            ST.bigToast(R.string.connect_bad_ip, 1000, this);
        //Otherwise request a manual connection.
        } else {
            CirButton button = (CirButton) v;
            button.setSpinning(true);
            requestConnection(false);
            setActivityEnabledUiThread(false);
        }
    }

    /**
     * All four octet buttons share spinIp, which tells them apart by the calling view's id.
     */
    public void onIp1Click(View v) {
        ((CirSpinner)findViewById(R.id.spinner)).show(IP_SEL, spinIp, v);
    }
    public void onIp2Click(View v) {
        ((CirSpinner)findViewById(R.id.spinner)).show(IP_SEL, spinIp, v);
    }
    public void onIp3Click(View v) {
            ((CirSpinner)findViewById(R.id.spinner)).show(IP_SEL, spinIp, v);
    }
    public void onIp4Click(View v) {
        ((CirSpinner)findViewById(R.id.spinner)).show(IP_SEL, spinIp, v);
    }
    public void onGroup1Click(View v) {
        ((CirSpinner)findViewById(R.id.spinner)).show(GROUP_SEL, spinGroup, v);
    }
    public void onGroup2Click(View v) {
            ((CirSpinner)findViewById(R.id.spinner)).show(GROUP_SEL, spinGroup, v);
    }
    public void onGroup3Click(View v) {
            ((CirSpinner)findViewById(R.id.spinner)).show(GROUP_SEL, spinGroup, v);
    }
    public void onGroup4Click(View v) {
            ((CirSpinner)findViewById(R.id.spinner)).show(GROUP_SEL, spinGroup, v);
    }

    //When the spinner moves, we might have to update a particular number from a dot
    //separated IP, then update the text button that caused the spin in the first place.
    private final View.OnClickListener spinIp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CirSpinner spinner = (CirSpinner)v;
            // The view that opened the spinner must be a CirTxtBtn.
            CirTxtBtn btn= (CirTxtBtn)spinner.callingView();
            btn.setText(spinner.getText());

            Entity entity = App.ss.getEntity("remote_ip");
            // The current remote_ip is parsed, one octet is replaced, and the result is written
            // back. The choices offered are IP_SEL entries, so parseInt sees 0 to 255.
            int[] ipArray = ST.ipAsArray(entity.stringValue());
            // An unmatched id writes the address back unchanged.
            switch (btn.getId()) {
                case R.id.cf_ip1:
                    ipArray[0] = Integer.parseInt(spinner.getText());
                    break;
                case R.id.cf_ip2:
                    ipArray[1] = Integer.parseInt(spinner.getText());
                    break;
                case R.id.cf_ip3:
                    ipArray[2] = Integer.parseInt(spinner.getText());
                    break;
                case R.id.cf_ip4:
                    ipArray[3] = Integer.parseInt(spinner.getText());
                    break;
            }
            entity.set(ST.ipFromArray(ipArray));
        }
    };

    //When the spinner moves, we might have to update a particular letter from a four letter
    //group name, then update the text button that caused the spin in the first place.
    private final View.OnClickListener spinGroup = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CirSpinner spinner = (CirSpinner)v;
            CirTxtBtn btn = (CirTxtBtn)spinner.callingView();
            // Only the first character is used. Every GROUP_SEL entry is a single letter.
            char val = spinner.getText().charAt(0);
            btn.setText(String.valueOf(val));

            switch (btn.getId()) {
                case R.id.cf_g1:
                    setGroupChar(0, val);
                    break;
                case R.id.cf_g2:
                    setGroupChar(1, val);
                    break;
                case R.id.cf_g3:
                    setGroupChar(2, val);
                    break;
                case R.id.cf_g4:
                    setGroupChar(3, val);
                    break;
            }
        }
    };
}
