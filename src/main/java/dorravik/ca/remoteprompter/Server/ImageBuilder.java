package dorravik.ca.remoteprompter.Server;

import android.content.Context;
import android.util.Log;

import dorravik.ca.remoteprompter.CustomControls.CirButton;
import dorravik.ca.remoteprompter.CustomControls.CirButton.CIR;
import dorravik.ca.remoteprompter.ST;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageBuilder {

    public ImageBuilder(Context context) {

        /* get styles to determine which buttons are double size */
        String css = ST.stringFromAssetFile(context, "style.css");

        /* buttons that should render double size */
        String[] buttonsDoubleSized = getCssVariable("doubleSizeButtons:", css).split(",");
        List<String> twoSizeButton = new ArrayList<>(Arrays.asList(buttonsDoubleSized));

        String colorBack = getCssVariable("backColor:",css);
        String colorFore = getCssVariable("foreColor:",css);

        int btnSize = Integer.parseInt(getCssVariable("btnSize:",css).replaceAll("px", ""));
        int btnSizeLarge = Integer.parseInt(getCssVariable("btnSizeLarge:",css).replaceAll("px", ""));

        /* output files that already exist, will not be created again.
        delete internal storage of app to reset styling */
        List<String> outputFiles = new ArrayList<>(Arrays.asList(context.fileList()));

        CirButton button = new CirButton(context.getApplicationContext(), null);

        for (CIR cir : CIR.values()) {

            int size = twoSizeButton.contains(cir.toString()) ? btnSizeLarge : btnSize;

            String fname = cir.toString() + ".png";

            if (! outputFiles.contains(fname)) {
                draw(button, cir, colorFore, colorBack, size, fname);
            }
        }

        if (! outputFiles.contains("favicon.ico")) {
            draw(button, CIR.TEXT, colorFore, colorBack, 16, "favicon.ico");
        }
    }

    private void draw(CirButton button, CIR cir, String colorFore, String colorBack, int size, String fname) {
        try (FileOutputStream fos = button.getContext().openFileOutput(fname, Context.MODE_PRIVATE)) {
            button.saveButtonImage(cir, size, colorFore, colorBack, fos);
            Log.d("ImageBuilder", "Drawing image " + fname);
        } catch (IOException e) {
            e.printStackTrace();
            button.getContext().deleteFile(fname);   // drawn again at the next start
        }
    }

    private String getCssVariable(String params, String input) {
        /* returns the trimmed text between params and the next ';' in input */
        int fi = input.indexOf(params) + params.length();
        int li = input.indexOf(";", fi);
        return input.substring(fi, li).trim();
    }


}
