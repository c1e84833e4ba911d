/*
 * Full-screen viewer for one image attachment. The image address comes in the "src" extra, is used
 * as the title and is loaded into a web view while a progress view shows, with the action bar
 * hidden.
 */
package mobi.melvivex.calorix.ui.activity.chat;

import android.os.Bundle;
import android.view.WindowManager;

import com.androidquery.AQuery;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.BaseActivity;

public class ViewImageAttachmentActivity extends BaseActivity {
    public ViewImageAttachmentActivity() {
        super(R.string.сhat_view_attachments_title);
    }

    public static final String SOURCE_PARAM = "src";

    @Override
    public void onCreate(Bundle icicle) {
        Bundle extras = getIntent().getExtras();
        super.onCreate(icicle);

        setContentView(R.layout.activity_view_image);
        // Applied after setContentView; the full-screen flag hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Read after super.onCreate; this is the single value that drives the title and the image
        // load.
        String src = extras.getString(SOURCE_PARAM);

        setTitle(src);
        getActionBar().hide();

        // show the image in the web view, with the progress view while loading
        new AQuery(this).id(R.id.web).progress(R.id.progress).webImage(src);


    }
}
