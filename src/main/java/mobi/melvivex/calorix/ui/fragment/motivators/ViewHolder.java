/*
 * Plain field holder with no behaviour of its own. It groups one row's contact badge, two text
 * views, three buttons and a progress bar with the contact's display name and address list.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import java.util.List;

import mobi.melvivex.calorix.ui.adapters.ContactAddressViewAdapter;

public class ViewHolder {
    public QuickContactBadge icon;
    public TextView text1;
    public TextView text2;
    public Button addButton;
    public Button inviteButton;
    public Button sentButton;
    public ProgressBar progress;

    public String displayName;
    public List<ContactAddressViewAdapter.ContactAddressValue> addresses;
}
