package mobi.melvivex.calorix.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Chat;
import mobi.melvivex.calorix.ui.fragment.chat.ChatListFragment;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.ServiceLocator;

/**
 * Chat rows. A ChatListFragment.NoItemsRow entry gets its own placeholder layout instead of a chat
 * row.
 */
public class ChatListAdapter extends ArrayAdapter<Chat> {

	Context context;
	protected static final String TAG = "ChatListAdapter";

	NumberFormat format;

	public ChatListAdapter(Context context, List<Chat> objects) {
		super(context, R.layout.list_item_chat, objects);
		this.context = context;
		NumberFormat.getInstance().setMaximumFractionDigits(1);
		for (Chat i : objects) {
			add(i);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		context.getResources();

		Chat obj = null;
		// A position at or past getCount() leaves obj null, so convertView is returned as is, even
		// when it is null.
		if (getCount() > position) {
			obj = getItem(position);
		}
		View vi = convertView;
		if (obj != null) {
			// The placeholder is inflated fresh on every call and never reuses convertView.
			if (obj instanceof ChatListFragment.NoItemsRow) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_not_found, null);
				return convertView;
			}
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.list_item_chat, null);
			}
			AQuery aq = new AQuery(vi);
			String url = "";
			// positive ids are users with an avatar, negative ids are built-in chats
			if (obj.getWith() > 0) {
				url = ServiceLocator.getServiceUrl() + "/a?t=p&e=" + obj.getWith();
				aq.id(R.id.icon).progress(R.id.progress).image(url, true, true, 0, 0, null, -2, Float.MAX_VALUE);
			} else if (obj.getWith() == -2) {
				aq.id(R.id.icon).image(R.drawable.ic_action_action_question_answer);
			} else if (obj.getWith() == -1) {
				aq.id(R.id.icon).image(R.drawable.ic_action_action_info);
			}

			aq.id(R.id.chat_name).text(obj.getNick());
			if (obj.getPhrase() != null && obj.getPhrase().length() > 0) {
				aq.id(R.id.phrase).visible().text(obj.getPhrase());
			}
			if (obj.getUnread() > 0) {
				aq.id(R.id.unreadBadge).visible().text(Long.toString(obj.getUnread()));
			}
			// getModified() is read as epoch milliseconds, because that is what Date(long)
			// expects.
			aq.id(R.id.modified).visible().text(DisplayUtils.formatTimeAgo(new Date(obj.getModified()), context));

		}
		return vi;
	}

}
