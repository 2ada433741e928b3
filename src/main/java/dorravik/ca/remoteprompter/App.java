package dorravik.ca.remoteprompter;

import android.app.Application;

import dorravik.ca.remoteprompter.Prompter.PrompterLogic;
import dorravik.ca.remoteprompter.Server.ImageBuilder;
import dorravik.ca.remoteprompter.Store.Store;

import java.io.IOException;

public class App extends Application {

    public enum CON {NONE, DISCOVER, CONNECTING, CLIENT, SERVER, GROUP_ERROR}

    public static Store ss;
    public static PrompterLogic pl;
    public static volatile CON con = CON.NONE;
    public static volatile boolean finishing;

    @Override
    public void onCreate() {
        super.onCreate();
        finishing = false;
        con = CON.NONE;
        try {
            // ss is assigned before start(), since each Entity reads App.ss while it is built
            ss = new Store(this);
        } catch (IOException e) {
            throw new RuntimeException("web server did not start", e);
        }
        ss.start();
        pl = new PrompterLogic();
        new ImageBuilder(this);   // draws the web button images once
    }
}
