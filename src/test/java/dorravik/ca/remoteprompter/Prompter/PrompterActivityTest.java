package dorravik.ca.remoteprompter.Prompter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

public class PrompterActivityTest extends AppTestBase {

    /** The lines PrompterView draws in one frame. */
    static List<String> drawnLines(PrompterView pv) {
        final List<String> lines = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                lines.add(text);
            }
        };
        pv.draw(canvas);
        return lines;
    }

    @Test
    public void introShowsTheBrowserAddressWhileNoSlotIsSelected() throws Exception {
        setWifi("127.0.0.1", "255.0.0.0");
        PrompterActivity activity = start(PrompterActivity.class);
        run(500);
        PrompterView pv = activity.findViewById(dorravik.ca.remoteprompter.R.id.prompter_view);
        assertTrue(App.pl.isNoText());
        assertTrue(drawnLines(pv).toString(), drawnLines(pv).contains("http://127.0.0.1:8080"));
    }
}
