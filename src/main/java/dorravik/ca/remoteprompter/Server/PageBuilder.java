/*
 * Builds the browser control pages by filling HTML template assets, split on "%s", with text and
 * links made from the current entities. Templates are read once in the constructor; each page is
 * the index template filled with four pieces in order: the text slots, the help slot, the config
 * rows and a dialog, which is empty for the plain index. Buttons link to index.html with key=value
 * query parameters, so each click sends a new entity value back as a request. The page methods are
 * synchronized, so only one page is built at a time.
 */
package dorravik.ca.remoteprompter.Server;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.CustomControls.CirButton.CIR;
import dorravik.ca.remoteprompter.R;
import dorravik.ca.remoteprompter.ST;
import dorravik.ca.remoteprompter.Store.Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PageBuilder {

    /**
     * Each array holds the text between "%s" markers, so n markers give n+1 pieces; String.split
     * drops trailing empty strings, so a template ending in "%s" yields one piece fewer.
     */
    private final String[] fmtIndex;
    private final String[] fmtDivConfig;
    private final String[] fmtDivText;
    private final String[] fmtDivConfigJog;
    private final String[] fmtDialogAddText;
    private final String[] fmtDialogConfirm;
	private final Context context;

	PageBuilder(Context context) {
		this.context = context.getApplicationContext();
		fmtIndex = ST.stringFromAssetFile(this.context, "fmtIndex.html").split("%s");
		fmtDivConfig = ST.stringFromAssetFile(this.context, "fmtDivConfig.html").split("%s");
		fmtDivText = ST.stringFromAssetFile(this.context, "fmtDivText.html").split("%s");
		fmtDivConfigJog = ST.stringFromAssetFile(this.context, "fmtDivConfigJog.html").split("%s");
		fmtDialogAddText = ST.stringFromAssetFile(this.context, "fmtDialogAddText.html").split("%s");
		fmtDialogConfirm = ST.stringFromAssetFile(this.context, "fmtDialogConfirm.html").split("%s");
	}

    synchronized String getIndexPage() {
        Log.d("PageBuilder", "start");
        ArrayList<String> dv = new ArrayList<>();
        dv.add(genSlots());
        dv.add(genHelpSlot());
        dv.add(genConfig());
        // Fills the fourth placeholder of fmtIndex; the dialog methods below put a dialog there
        // instead.
        dv.add("");   /* empty dialog */
        String out = assemble(fmtIndex, dv);
        Log.d("PageBuilder", "end");
        return out;
    }

    synchronized String getConfirmDialog(String title, String content) {
        ArrayList<String> dv = new ArrayList<>();
        dv.add(genSlots());
        dv.add(genHelpSlot());
        dv.add(genConfig());
        dv.add(assembleConfirmDialog(title, content));
        return assemble(fmtIndex, dv);
    }

    synchronized String getSelectTextDialog(String content) {
        ArrayList<String> dv = new ArrayList<>();
        dv.add(genSlots());
        dv.add(genHelpSlot());
        dv.add(genConfig());
        dv.add(assembleTextDialog(content));
        return assemble(fmtIndex, dv);
    }

    synchronized String getFile(String filename) {
        return ST.stringFromAssetFile(context, filename);
    }

    synchronized String getCss() {
        return ST.stringFromAssetFile(context, "style.css");
    }

    /**
     * Interleaves template pieces with values: val needs at least sc.length-1 entries, extra ones
     * are ignored and too few throw. Example: sc {"<a>","</a><b>","</b>"} and val {"x","y"} give
     * "<a>x</a><b>y</b>".
     */
    private String assemble(String[] sc, ArrayList<String> val) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < sc.length -1; i++) {
            sb.append(sc[i]);
            sb.append(val.get(i));
        }
        sb.append(sc[sc.length - 1]);
        return sb.toString();
    }

    /**
     * Needs a template with exactly two markers; title and content are inserted as given, without
     * HTML encoding.
     */
    private String assembleConfirmDialog(String title, String content) {
        return fmtDialogConfirm[0] +
                title +
                fmtDialogConfirm[1] +
                content +
                fmtDialogConfirm[2];
    }

    /**
     * The same content fills both markers of the add-text template.
     */
    private String assembleTextDialog(String content) {
	    return fmtDialogAddText[0] +
                content +
                fmtDialogAddText[1] +
                content +
                fmtDialogAddText[2];
    }

    private String genHelpSlot() {
		// The text_info resource is used as a format string, with "*#" as its one argument.
		return String.format(context.getText(R.string.text_info).toString(), "*#");
    }

    private String genSlots() {
        //noinspection HardCodedStringLiteral
        return divText(App.ss.getEntity("slot_1")) +
                divText(App.ss.getEntity("slot_2")) +
                divText(App.ss.getEntity("slot_3")) +
                divText(App.ss.getEntity("slot_4")) +
                divText(App.ss.getEntity("slot_5"));
    }

    /**
     * Margins jog in steps of 10; every other jog row steps by 1.
     */
    private String genConfig() {
        //noinspection HardCodedStringLiteral
        return divOrientation(App.ss.getEntity("orientation")) +
                divConJog(App.ss.getEntity("scroll_speed"),1) +
                divConJog(App.ss.getEntity("text_size"),1) +
                divConJog(App.ss.getEntity("line_spacing"),1) +
                divConJog(App.ss.getEntity("countdown"),1) +
                divConfig(App.ss.getEntity("repeat")) +
                divConJog(App.ss.getEntity("text_brightness"),1) +
                divConJog(App.ss.getEntity("background_brightness"),1) +
                divConfig(App.ss.getEntity("reverse")) +
                divConfig(App.ss.getEntity("mirror")) +
                divConfig(App.ss.getEntity("mirror_srv")) +
                divConJog(App.ss.getEntity("left_margin"),10) +
                divConJog(App.ss.getEntity("right_margin"),10) ;
    }

    /**
     * Fills the seven slot template values in order: title, encoded summary, first button image
     * and its link, text button image and its link, and a style. An empty slot gets a paste button
     * to addText.html and a hidden text button; a filled one gets a clear button to
     * resetSlot.html.
     */
    private String divText(Entity entity) {
        ArrayList<String> dv = new ArrayList<>();
        dv.add(entity.title);
        String es = ST.stringSummary(entity, 60);
        dv.add(TextUtils.htmlEncode(es));
        if (es.equals("")) {
            dv.add(fn(CIR.PASTE));
            dv.add("location.href='/addText.html?" + Server.URL_VAL_SLOT + "="+ entity.key +"'");
        } else {
            dv.add(fn(CIR.CLEAR_PASTE));
            dv.add("location.href='/resetSlot.html?" + Server.URL_VAL_SLOT + "="+ entity.key +"'");
        }
        dv.add(fn(CIR.TEXT));
        dv.add("location.href='/index.html?select_slot=" + entity.key + "'");
        dv.add(es.equals("") ? "display:none" : "");
        return assemble (fmtDivText, dv);
    }

    private String divOrientation(Entity entity) {
        ArrayList<String> dv = new ArrayList<>();
        dv.add(entity.title);
        dv.add(fn(CIR.ROTATE));
        // The only action for orientation is a jog of +1.
        dv.add("location.href='/index.html?orientation=" + Entity.JOG + "1'");
        dv.add(entity.description);
        return assemble(fmtDivConfig, dv);
    }

    private String divConfig(Entity entity) {
        ArrayList<String> dv = new ArrayList<>();
        // Only "Y" counts as checked, and the link sends the opposite value: a Y entity shows
        // CHECKED and links to key=N.
        boolean bv = entity.stringValue().equals("Y");
        dv.add(entity.title);
        dv.add(fn(bv ? CIR.CHECKED : CIR.UNCHECKED));
        dv.add("location.href='/index.html?" + entity.key  + (bv ? "=N'" : "=Y'") );
        dv.add(entity.description);
        return assemble(fmtDivConfig, dv);
    }

    private String divConJog(Entity entity, int size) {
        ArrayList<String> dv = new ArrayList<>();
        dv.add(entity.title);
        dv.add(TextUtils.htmlEncode(entity.stringValue()));
        // Example: left_margin with size 10 links to Entity.JOG followed by -10 for down and by 10
        // for up.
        dv.add("location.href='/index.html?" + entity.key + "=" + Entity.JOG + "-" + size + "'");
        dv.add("location.href='/index.html?" + entity.key + "=" + Entity.JOG + size + "'");
        return assemble (fmtDivConfigJog, dv);
    }

    private String fn(CIR cir) {
        // Matches the name ImageBuilder gives the PNG it draws for each CIR constant.
        return cir.toString() + ".png";
    }

    /**
     * generates image string for html
     * e.g <img src='filename1.png'><img src='filename2.png'>
     * @return String containing HTML for all image files
     * */
    private String imageSet() {
        // Lists every file in the app's internal storage, so non-image files also get an img tag.
        List<String> imageFiles = new ArrayList<>(Arrays.asList(context.fileList()));
        StringBuilder sb = new StringBuilder();
        for (String fname : imageFiles) {
            sb.append("<img src='").append(fname).append("'>");
        }
        return sb.toString();
    }
}
