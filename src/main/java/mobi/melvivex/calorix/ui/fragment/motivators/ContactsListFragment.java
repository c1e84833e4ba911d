/*
 * Reads the e-mail and phone rows of the device contacts on a background thread, asks the server
 * once which of the e-mail addresses belong to users or were invited, and then fills the list.
 * contactIds, users and invited are shared between that load, the row adapter and the follow and
 * invite actions. contactIds lines up with adapter positions. Each row shows exactly one of three
 * buttons, chosen by showState from the address flags and the invited set. Follow and invite calls
 * run in the background and update the row's buttons when they finish.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.adapters.ContactAddressViewAdapter;
import mobi.melvivex.calorix.ui.adapters.ContactAddressViewAdapter.ContactAddressValue;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device's address book: each contact with an e-mail address or a phone number. A contact
 * whose e-mail belongs to a user can be followed; the others are invited by e-mail or SMS, and an
 * invite the server has recorded shows as sent.
 */
public class ContactsListFragment extends ListFragment {

    protected static final String TAG = "ContactsListFragment";

    /** The source type of e-mail addresses in the server's address search and invites. */
    static final int SOURCE_EMAIL = 8;

    /** Told when a contact is tapped. */
    public interface OnContactsInteractionListener {
        void onContactSelected(Uri contactUri);

        void onSelectionCleared();
    }

    /**
     * Set in onAttach and used as the Context for the contact query, dialogs, toasts and row
     * inflation.
     */
    Activity activity;

    /**
     * Contact ids in first-seen order, the same order as the list that readContacts builds, so the
     * id at index i belongs to the row at adapter position i.
     */
    final List<Long> contactIds = new ArrayList<Long>();

    /** The user id of each e-mail address that belongs to a user. */
    final Map<String, Integer> users = new HashMap<String, Integer>();

    /**
     * Address values the server reports as invited, plus each one that invite records during this
     * fragment's life. showState reads it to show the sent button.
     */
    final Set<String> invited = new HashSet<String>();

    ContactsAdapter adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ContactsAdapter();
        setListAdapter(adapter);
        // The list's progress indicator shows until the background load delivers the contacts.
        setListShown(false);

        // The session key is read here on the main thread and captured for the background call.
        final String key = CalorixApplication.getInstance().session.getKey();
        Needle.onBackgroundThread().execute(new UiRelatedTask<List<ViewHolder>>() {
            @Override
            protected List<ViewHolder> doWork() {
                List<ViewHolder> contacts = readContacts();
                List<String> emails = new ArrayList<String>();
                for (ViewHolder contact : contacts) {
                    for (ContactAddressValue address : contact.addresses) {
                        if (address.email) {
                            emails.add(address.value);
                        }
                    }
                }
                try {
                    // With no e-mail addresses at all, the server is not asked and every contact
                    // ends up as a non-user.
                    if (!emails.isEmpty()) {
                        CalorixWebApi api = ServiceLocator.getService();
                        JSONArray arr = api.searchEmails(TextUtils.join(",", emails), SOURCE_EMAIL, key);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.getJSONObject(i);
                            // Only an item with result code 3 is stored as a user, mapping its
                            // value to its id. follow later looks the id up by address.
                            if (item.getInt("result") == 3) {
                                users.put(item.getString("value"), item.getInt("id"));
                            }
                            // The presence of the invited key marks the value as invited, whatever
                            // the key holds.
                            if (item.has("invited")) {
                                invited.add(item.getString("value"));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Couldnt check email list", e);
                }
                // Every address, phone numbers included, is flagged by an exact string match
                // against the keys of the user map.
                for (ViewHolder contact : contacts) {
                    for (ContactAddressValue address : contact.addresses) {
                        address.exists = users.containsKey(address.value);
                    }
                }
                return contacts;
            }

            @Override
            protected void thenDoUiRelatedWork(List<ViewHolder> contacts) {
                // The fragment may have been detached while the load ran, and touching its list
                // then would fail, so the result is dropped.
                if (!isAdded()) {
                    return;
                }
                adapter.addAll(contacts);
                setListShown(true);
            }
        });
    }

    /** The contacts with their e-mail addresses and phone numbers, by name. */
    List<ViewHolder> readContacts() {
        // LinkedHashMap groups rows by contact id while keeping the first-seen order, which is
        // display-name order from the query's sort.
        Map<Long, ViewHolder> contacts = new LinkedHashMap<Long, ViewHolder>();
        // The Data table has one row per e-mail address or phone number, so a contact with two
        // e-mails and a phone yields three rows. The column indexes 0 to 3 used below follow this
        // projection.
        Cursor c = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1 },
                ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
                ContactsContract.Data.DISPLAY_NAME);
        // query can return null, for instance when the provider is unavailable; that case yields
        // an empty list.
        if (c == null) {
            return new ArrayList<ViewHolder>();
        }
        try {
            while (c.moveToNext()) {
                ViewHolder contact = contacts.get(c.getLong(0));
                if (contact == null) {
                    contact = new ViewHolder();
                    contact.displayName = c.getString(1);
                    contact.addresses = new ArrayList<ContactAddressValue>();
                    contacts.put(c.getLong(0), contact);
                    // Added only when the contact is first seen, which keeps contactIds in step
                    // with the order of the map's values.
                    contactIds.add(c.getLong(0));
                }
                boolean email = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(c.getString(2));
                // Each Data row becomes one address. The constructor's first two flags get
                // opposite values from the MIME type, and the value is the address or number as
                // stored.
                contact.addresses.add(new ContactAddressValue(!email, email, c.getString(3)));
            }
        } finally {
            // Closed in finally so that an exception while reading does not leak the cursor.
            c.close();
        }
        return new ArrayList<ViewHolder>(contacts.values());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only an activity that implements the listener is told. The position maps to a contact id
        // through contactIds.
        if (activity instanceof OnContactsInteractionListener) {
            ((OnContactsInteractionListener) activity).onContactSelected(
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactIds.get(position)));
        }
    }

    /** Shows the row's one button: follow a user, invite, or sent. */
    void showState(ViewHolder h) {
        // A contact is a user if any of its addresses exists on the server, and counts as sent if
        // any address is in invited. Being a user wins, so the add button hides both other
        // buttons.
        boolean user = false, sent = false;
        for (ContactAddressValue address : h.addresses) {
            user |= address.exists;
            sent |= invited.contains(address.value);
        }
        h.progress.setVisibility(View.GONE);
        h.addButton.setVisibility(user ? View.VISIBLE : View.GONE);
        h.sentButton.setVisibility(!user && sent ? View.VISIBLE : View.GONE);
        h.inviteButton.setVisibility(!user && !sent ? View.VISIBLE : View.GONE);
    }

    void follow(final ViewHolder h) {
        h.progress.setVisibility(View.VISIBLE);
        final String key = CalorixApplication.getInstance().session.getKey();
        Needle.onBackgroundThread().execute(new UiRelatedTask<Boolean>() {
            @Override
            protected Boolean doWork() {
                try {
                    // Follows only the user of the first existing address and stops there. It
                    // returns false when no address exists or when the call throws.
                    for (ContactAddressValue address : h.addresses) {
                        if (address.exists) {
                            ServiceLocator.getService().followUser(users.get(address.value), key);
                            return true;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't follow user", e);
                } catch (WSError e) {
                    Log.e(TAG, "Couldn't follow user", e);
                }
                return false;
            }

            @Override
            protected void thenDoUiRelatedWork(Boolean result) {
                // Runs whether or not the follow worked. The toast reports success or the server
                // error, and only success hides the add button.
                h.progress.setVisibility(View.GONE);
                Toast.makeText(activity, result ? R.string.сhat_user_now_following
                        : R.string.sync_error_server_unavailable, Toast.LENGTH_SHORT).show();
                if (result) {
                    h.addButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /** Invites by the one address the contact has, or by the address picked from a dialog. */
    void invite(final ViewHolder h) {
        // A single address needs no choice, so no dialog is shown.
        if (h.addresses.size() == 1) {
            invite(h, h.addresses.get(0));
            return;
        }
        new AlertDialog.Builder(activity).setTitle(h.displayName)
                .setAdapter(new ContactAddressViewAdapter(activity, h.addresses), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        invite(h, h.addresses.get(which));
                    }
                }).show();
    }

    /**
     * Opens the SMS or e-mail app with the invite text, and has the server record the invite so
     * the row shows it as sent.
     */
    void invite(final ViewHolder h, final ContactAddressValue address) {
        String body = getString(R.string.scan_addres_sms_body);
        // E-mail addresses open a mailto: link and phone numbers an smsto: link, so the user's own
        // app sends the message.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse((address.email ? "mailto:" : "smsto:") + address.value));
        // The invite text travels as EXTRA_TEXT for e-mail and under the sms_body extra for SMS.
        intent.putExtra(address.email ? Intent.EXTRA_TEXT : "sms_body", body);
        startActivity(intent);

        // The server call starts right after the app is opened and does not wait for the message
        // to be sent.
        final String key = CalorixApplication.getInstance().session.getKey();
        Needle.onBackgroundThread().execute(new UiRelatedTask<Boolean>() {
            @Override
            protected Boolean doWork() {
                try {
                    ServiceLocator.getService().inviteUser(address.value, SOURCE_EMAIL, null, key);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't record the invite", e);
                } catch (WSError e) {
                    Log.e(TAG, "Couldn't record the invite", e);
                }
                return false;
            }

            @Override
            protected void thenDoUiRelatedWork(Boolean result) {
                if (result) {
                    // Only a recorded invite adds the value, so showState then swaps the invite
                    // button for the sent button.
                    invited.add(address.value);
                    showState(h);
                }
            }
        });
    }

    /** One row per contact, built once and kept with the contact's ViewHolder. */
    class ContactsAdapter extends ArrayAdapter<ViewHolder> {

        /**
         * Rows are cached by position and convertView is never reused. Each row is therefore
         * inflated once and keeps its button state and listeners.
         */
        final SparseArray<View> rows = new SparseArray<View>();

        ContactsAdapter() {
            // The layout given here is not used by getView, which inflates the same layout itself.
            super(activity, R.layout.list_item_foreign_friend);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = rows.get(position);
            if (row != null) {
                return row;
            }
            // The ViewHolder is the contact itself, so the view references stored on it are what
            // showState, follow and invite change later.
            final ViewHolder h = getItem(position);
            row = LayoutInflater.from(activity).inflate(R.layout.list_item_foreign_friend, parent, false);
            rows.put(position, row);
            h.icon = (QuickContactBadge) row.findViewById(R.id.icon);
            // The badge opens the contact's quick view, using the id at the same position in
            // contactIds.
            h.icon.assignContactUri(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactIds.get(position)));
            h.text1 = (TextView) row.findViewById(android.R.id.text1);
            h.text2 = (TextView) row.findViewById(android.R.id.text2);
            h.addButton = (Button) row.findViewById(R.id.btn_add);
            h.inviteButton = (Button) row.findViewById(R.id.btn_invite);
            h.sentButton = (Button) row.findViewById(R.id.btn_sent);
            h.progress = (ProgressBar) row.findViewById(R.id.progress);

            List<String> values = new ArrayList<String>();
            for (ContactAddressValue address : h.addresses) {
                values.add(address.value);
            }
            h.text1.setText(h.displayName);
            h.text2.setText(TextUtils.join(", ", values));
            h.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    follow(h);
                }
            });
            h.inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invite(h);
                }
            });
            // Sets the initial buttons from the address flags that the load computed.
            showState(h);
            return row;
        }
    }
}
