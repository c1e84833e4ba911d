/*
 * Renders attachments with a layout chosen by kind. Images show their URI text and a loaded
 * picture, links show their text, and intents show their "act_name" extra. Every other kind uses
 * the subtitle layout with the value's text. The list given to the ArrayAdapter is also kept in
 * entities so that getView and subclasses can index it directly. Every call inflates a new view,
 * and convertView is returned only when position is past the end.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;

import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.util.AttachmentItem;

public class AttachmentsViewAdapter extends ArrayAdapter<AttachmentItem> {
    protected static final String TAG = "AttachmentsViewAdapter";

    protected Activity activity;
    /**
     * The same list the ArrayAdapter holds, so removals made through the adapter also show up
     * here.
     */
    protected List<AttachmentItem> entities;

    public AttachmentsViewAdapter(Activity activity, List<AttachmentItem> entities) {
        super(activity, R.layout.list_item_attachment_subtitle, entities);
        this.activity = activity;
        this.entities = entities;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An out-of-range position gives null and returns convertView as it was.
        final AttachmentItem it = entities.size() > position ? entities.get(position) : null;

        View v = convertView;

        if (it != null){
           if (it.isImage()){
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_attachment_image, null);

                AQuery aq = new AQuery(v);

                aq.id(R.id.name).text(it.getValue().toString());
                // AQuery loads the image with memory and file caching and shows the progress view
                // while it loads.
                aq.id(R.id.icon).progress(R.id.progress).image(it.getValue().toString(), true, true, 0, 0, null, -2, Float.MAX_VALUE);
           } else if (it.isLink()) {
               LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               v = vi.inflate(R.layout.list_item_attachment_url, null);

               AQuery aq = new AQuery(v);

               aq.id(R.id.name).text(it.getValue().toString());
           } else if (it.isIntent()) {
               LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               v = vi.inflate(R.layout.list_item_attachment_intent, null);

               AQuery aq = new AQuery(v);

               // An intent attachment's value must be an Intent whose extras hold "act_name"; if
               // the Intent has no extras, getExtras() returns null and this line throws.
               Intent intent = (Intent)it.getValue();

               aq.id(R.id.name).text(intent.getExtras().getString("act_name"));
           } else {
                // Fallback for any kind that is not an image, link or intent.
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_attachment_subtitle, null);

               AQuery aq = new AQuery(v);

                aq.id(R.id.subcategory).text(it.getValue().toString());
           }
        }

        return v;
    }

}
