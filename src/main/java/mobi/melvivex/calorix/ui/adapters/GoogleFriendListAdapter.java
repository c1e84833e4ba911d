/*
 * Lets the user invite a contact from a list of JSON friend entries, either by an email sent
 * through the server API or by opening the device's SMS app. invite gathers the entry's emails and
 * phones into one address list. It keeps that list in a ViewHolder together with the row's buttons
 * and progress bar. showInviteDialog then picks the address, either directly or through a dialog.
 * An email invite runs on a background thread and, back on the UI thread, swaps the row's invite
 * and add buttons for its sent button or shows an error toast.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.auth.GoogleHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.adapters.ContactAddressViewAdapter.ContactAddressValue;
import mobi.melvivex.calorix.ui.fragment.motivators.ViewHolder;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleFriendListAdapter extends AbstractForeignFriendListAdapter {
    Activity activity;
    GoogleHandle handle;
    String token;

    public GoogleFriendListAdapter(Activity activity) {
        super(activity, R.layout.list_item_user);
        this.activity = activity;
        sourceType = 2;
    }


    /**
     * Shows the row's progress bar, calls the invite API off the UI thread, then reports back on
     * the UI thread. The background result is 0 on success and -1 on any I/O or web-service error.
     */
    private void inviteByEMAIL(final ViewHolder holder, final String value) {
        holder.progress.setVisibility(View.VISIBLE);

        Needle.onBackgroundThread().execute(
                new UiRelatedTask<Integer>() {
                    @Override
                    protected Integer doWork() {
                        CalorixWebApi api = ServiceLocator.getService();
                        // The current session key is read on the background thread and sent with
                        // the invite request.
                        String sessionId = CalorixApplication.getInstance().session.getKey();

                        try {
                            api.inviteUser(value,
                                    8,
                                    null, sessionId);
                        } catch (IOException ex) {
                            // Network failures are not logged; only the web-service error below
                            // is.
                            return -1;
                        } catch (WSError err) {
                            Log.e("AbstractForeignFriendListAdapter", err.getMessage(), err);
                            return -1;
                        }

                        return 0;
                    }

                    @Override
                    protected void thenDoUiRelatedWork(Integer result) {
                        // The progress bar is hidden whatever the result, so it never stays
                        // spinning after a failure.
                        holder.progress.setVisibility(View.GONE);

                        if (result == 0) {
                            holder.inviteButton.setVisibility(View.GONE);
                            holder.addButton.setVisibility(View.GONE);
                            holder.sentButton.setVisibility(View.VISIBLE);

                        } else {
                            Toast.makeText(GoogleFriendListAdapter.this.activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }

    /**
     * Nothing waits for a result here: the SMS app opens with the recipient and a prefilled body,
     * and the row's buttons are left unchanged.
     */
    private void inviteBySMS(ViewHolder holder, String value) {
        Uri uri = Uri.parse("sms:"+value);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.putExtra("sms_body", activity.getResources().getString(R.string.scan_addres_sms_body));
        activity.startActivity(it);
    }

    @Override
    protected void invite(int position, String author, Button inviteButton, Button addButton, Button sentButton, final ProgressBar progress) {
        // Past the end of the list entry stays null, so the first access inside the try throws and
        // is only logged by the catch below.
        JSONObject entry = null;
        if (this.getCount() > position) {
            entry = this.getItem(position);
        }

        List<ContactAddressValue> addresses = new ArrayList<ContactAddressValue>();

        final ViewHolder holder = new ViewHolder();

        try {
            // A missing array counts as empty. Emails are added before phones, so email addresses
            // come first in both the single-address check and the dialog.
            JSONArray emailArr = entry.has("emails") ? entry.getJSONArray("emails") : new JSONArray();
            for (int a = 0; a < emailArr.length(); a++) {
                JSONObject obj = emailArr.getJSONObject(a);
                ContactAddressValue val = new ContactAddressValue(false, true, obj.getString("email"));
                addresses.add(val);
            }

            JSONArray phoneArr = entry.has("phones") ? entry.getJSONArray("phones") : new JSONArray();
            for (int a = 0; a < phoneArr.length(); a++) {
                JSONObject obj = phoneArr.getJSONObject(a);
                ContactAddressValue val = new ContactAddressValue(true, false, obj.getString("phone"));
                addresses.add(val);
            }

            // The holder carries the address list and the row's own views into the later
            // callbacks, which update those views once the invite finishes.
            holder.addresses = addresses;
            holder.displayName = entry.getString("name");
            holder.progress = progress;
            holder.sentButton = sentButton;
            holder.inviteButton = inviteButton;
            holder.addButton = addButton;

            showInviteDialog(holder);

        } catch (Exception e) {
            // A malformed entry, such as one without a name or an email object without an email
            // key, is logged and no invite is started.
            Log.e("AbstractForeignFriendListAdapter", e.toString(), e);
        }
    }



    private void showInviteDialog(final ViewHolder h) {
        // With exactly one address the invite starts at once: by email if that address is flagged
        // as email, and by SMS otherwise.
        if (h.addresses.size() == 1) {
            final ContactAddressValue value = h.addresses.get(0);

            if (value.email) {
                inviteByEMAIL(h, value.value);
            } else {
                inviteBySMS(h, value.value);
            }

            return;
        }

        // With several addresses, the first one marked exists is used without asking, and the
        // dialog below opens only when none is marked. With no addresses at all the dialog opens
        // with an empty list.
        for (ContactAddressValue value : h.addresses) {
            if (value.exists) {
                if (value.email) {
                    inviteByEMAIL(h, value.value);
                } else {
                    inviteBySMS(h, value.value);
                }

                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setTitle(h.displayName)
                .setAdapter(new ContactAddressViewAdapter(activity, h.addresses), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index in h.addresses, because the dialog's
                        // adapter is built from that same list. An address flagged neither email
                        // nor phone only closes the dialog.
                        final ContactAddressValue value = h.addresses.get(which);

                        if (value.email) {
                            inviteByEMAIL(h, value.value);
                        } else if (value.phone) {
                            inviteBySMS(h, value.value);
                        }

                        dialog.dismiss();
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * @param handle the handle to set
     */
    public void setHandle(GoogleHandle handle) {
        this.handle = handle;
    }

    /**
     * @param token the token to set
     */
    public void setToken(String token) {
        this.token = token;
    }
}
