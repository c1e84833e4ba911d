/*
 * Horizontal variant of the attachments list: images get a thumbnail decoded from the attachment's
 * URI, with a remove button, and links get a row showing their text. It reads the parent's
 * entities list directly, and the remove button deletes through the ArrayAdapter that wraps that
 * same list, so the removed item also disappears from entities.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.util.AttachmentItem;
import mobi.melvivex.calorix.util.DisplayUtils;

/**
 * Only images and links get a row. For any other kind, an empty view is returned.
 */
public class AttachmentsHorizontalViewAdapter extends AttachmentsViewAdapter {
    protected static final String TAG = "AttachmentsHorizontalViewAdapter";

    public AttachmentsHorizontalViewAdapter(Activity activity, List<AttachmentItem> entities) {
        super (activity, entities);
    }

    /**
     * A fresh view is inflated on every call; convertView comes back unchanged only when position
     * is past the end of the list.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final AttachmentItem it = entities.size() > position ? entities.get(position) : null;

        View v = convertView;

        if (it != null){
            if (it.isImage()){
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_attachment_horizontal_image, null);

                AQuery aq = new AQuery(v);

                try {
                    // Removes this attachment from the backing list, then redraws so the strip
                    // closes the gap.
                    aq.id(R.id.btn_remove).clickable(true).getView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            remove(it);
                            notifyDataSetChanged();
                        }
                    });

                    // The bitmap is decoded inside getView with a size hint of 128; if it fails,
                    // the error is logged and the row is returned without a picture.
                    Bitmap bitmap = DisplayUtils.decodeSampledBitmap(activity, Uri.parse(it.getValue().toString()), 128.0F);
                    aq.id(R.id.icon).progress(R.id.progress).image(bitmap, 0.99f);

                } catch (Exception e){
                    Log.e(TAG, "Coulnd't render picture", e);
                }
            } else if (it.isLink()) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_attachment_horizontal_url, null);

                AQuery aq = new AQuery(v);
                aq.id(R.id.name).text(it.getValue().toString());
            } else {
                // Any other kind gets an empty placeholder so the strip still has a view at this
                // position.
                v = new View(activity);
            }
        }

        return v;
    }

}
