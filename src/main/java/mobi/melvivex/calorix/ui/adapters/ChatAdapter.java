/*
 * Binds chat messages and divider rows for an ArrayAdapter, choosing a layout in getView from each
 * item's marker type. Incoming and outgoing messages use separate layouts: incoming rows show the
 * partner's avatar and a time, outgoing rows show a status that gives way to the time for older
 * delivered messages. Message bodies are parsed ahead of time by each container's load method, and
 * the first binding hooks the container's image getter to its TextView. Drawing position 0
 * notifies the load listener.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;

import com.androidquery.callback.ImageOptions;

import java.util.Date;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Chat;
import mobi.melvivex.calorix.model.bo.Message;
import mobi.melvivex.calorix.ui.fragment.chat.ChatFragment;
import mobi.melvivex.calorix.util.AttachmentImageGetter;
import mobi.melvivex.calorix.util.BodyTextUtils;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.ServiceLocator;

public class ChatAdapter extends ArrayAdapter<ChatAdapter.ChatMessageContainer> {

    public static class NoItemsRow extends ChatMessageContainer {

    }
    public static class ProgressRow extends ChatMessageContainer {

    }
    
    /**
     * Renders as the new-messages delimiter layout and carries no data.
     */
    public static class NewMessagesDelimeterRow extends ChatMessageContainer {

    }
    
    /**
     * Carries its own ready-made label, shown as-is in the date delimiter layout.
     */
    public static class DateDelimeterRow extends ChatMessageContainer {
    	String delimeter;

    	public DateDelimeterRow(String delimeter) {
			this.delimeter = delimeter;
		}
    	
		public String getDelimeter() {
			return delimeter;
		}
    }

    public static class ChatMessageContainer {
    	Message message;
    	TextView bodyView;
    	Spanned body;
        AttachmentImageGetter parser;

		/**
		 * Like a plain parse, but the body first goes through BodyTextUtils.messageHtml; a null
		 * message or body gives empty text.
		 */
		public void load(Activity activity) {
			parser = new AttachmentImageGetter(activity);
			body = Html.fromHtml(message != null && message.getBody() != null
					? BodyTextUtils.messageHtml(message.getBody()) : "", parser, null);
		}

		public Spanned getBody() {
			return body;
		}

		public TextView getBodyView() {
			return bodyView;
		}

		public Message getMessage() {
			return message;
		}

		public AttachmentImageGetter getParser() {
			return parser;
		}

		public void setBodyView(TextView bodyView) {
			this.bodyView = bodyView;
		}

		public void setMessage(Message message) {
			this.message = message;
		}
    }

    protected static final String TAG = "ChatAdapter";
    AQuery itemQuery;
    AQuery rowQuery;
    final Activity activity;
    ImageOptions options;
    ChatFragment.LoadListener loadListener;
    /**
     * Static, so every ChatAdapter shares this one instance; getView recognizes it by type, not by
     * identity.
     */
    public static NewMessagesDelimeterRow newMessagesDelimeterRow = new NewMessagesDelimeterRow();
	/**
	 * The partner id of this chat drives the incoming avatar; ids of 0 or below hide it.
	 */
	private Chat chat;

    public ChatAdapter(Activity activity, Chat chat) {
        super(activity, R.layout.list_item_chat_message_in);
        this.chat = chat;
        this.activity = activity;
        itemQuery = new AQuery(activity);
        rowQuery = new AQuery(activity);
        options = new ImageOptions();
        options.ratio = 1f;
        options.anchor = Float.MAX_VALUE;
        options.animation = -1;
        options.fileCache = true;
        options.memCache = true;
    }

    public static View getEmptyView(View inflatedView) {
		return new View(inflatedView.getContext());
	}

	/**
	 * Marker rows return early in a fixed order: blank, new-messages, date, progress. Any other
	 * item must carry a Message, whose direction picks the in or out layout.
	 */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Resources res = activity.getResources();
    	ChatMessageContainer container = getItem(position);
        try {
            if (container != null) {
            	if (container instanceof NoItemsRow) {
            		// Returns a blank view and ignores convertView.
            		return getEmptyView(parent);
            	}
            	if (container instanceof NewMessagesDelimeterRow) {
            		return itemQuery.inflate(convertView, R.layout.list_item_chat_new_messages_delimiter, parent);
            	}
            	if (container instanceof DateDelimeterRow) {
            		View view = itemQuery.inflate(convertView, R.layout.list_item_chat_date_delimiter, parent);
            		AQuery vf = (AQuery) rowQuery.recycle(view);
            		DateDelimeterRow dateDelimeterRow = (DateDelimeterRow) container; 
            		vf.id(R.id.date_delimiter).text(dateDelimeterRow.getDelimeter());
            		return view;
            	}
            	if (container instanceof ProgressRow) {
            		return itemQuery.inflate(convertView, R.layout.list_item_progress, parent);
            	}
            	Message message = container.getMessage();
                View view;
				if (message.isIngoing()) {
					view = itemQuery.inflate(convertView, R.layout.list_item_chat_message_in, parent);
                } else {
                	view = itemQuery.inflate(convertView, R.layout.list_item_chat_message_out, parent);
                }
				AQuery vf = (AQuery) rowQuery.recycle(view);
				if (message.isIngoing()) {
                	if (chat.getWith() > 0) {
						String url = ServiceLocator.getServiceUrl() + "/a?t=p&e="
								+ chat.getWith();
						vf.id(R.id.icon)
								.progress(R.id.progress)
								.image(url, true, true, 0, 0, null, -2, Float.MAX_VALUE);
					} else {
						vf.id(R.id.icon).gone();
					}
                    // Incoming times appear once a message is over 10 seconds old, for example
                    // 15000 ms after it was sent; younger ones show an empty status.
                    if (System.currentTimeMillis() - message.getTime() > 10 * 1000) {
                    	vf.id(R.id.message_status).visible().text(DisplayUtils.formatTime(new Date(message.getTime()), activity));
                    } else {
                    	vf.id(R.id.message_status).clear();
                    }
				} else {
					// delivered messages older than 100 seconds show their time instead of a status
					if (message.getStatus() == 1 && 
							System.currentTimeMillis() - message.getTime() >= 100 * 1000) {
						vf.id(R.id.message_status).visible().text(DisplayUtils.formatTime(new Date(message.getTime()), activity));
                    } else {
						// Status codes map 0 to pending, 2 to sent, 1 to delivered, 3 to read, and
						// anything else to error.
						int statusStringId = 0;
						String status = "";
						switch (message.getStatus()) {
						case 0:
							statusStringId = R.string.сhat_message_status_pending;
							break;
						case 2:
							statusStringId = R.string.сhat_message_status_sent;
							break;
						case 1:
							statusStringId = R.string.сhat_message_status_delivered;
							break;
						case 3:
							statusStringId = R.string.сhat_message_status_read;
							break;
						default:
							statusStringId = R.string.сhat_message_status_error;
						}
						status = res.getString(statusStringId);
						vf.id(R.id.message_status).text(status);
						// Only status 1 skips the visible call, so a recent delivered message
						// keeps whatever visibility the row already had; status 1 at 30 seconds
						// only sets the text.
						if (message.getStatus() != 1) {
							vf.id(R.id.message_status).text(status).visible();
						} 
                    }
				}
                // The first bind stores the TextView and adds the parser's default listener to it;
                // the parser exists only after load, so a container not yet loaded is bound
                // without one.
                if (container.getBodyView() == null) {
                	TextView tv = vf.id(R.id.message_text).getTextView();
                    container.setBodyView(tv);
            	    if (container.getParser() != null) {
            	    	container.getParser().addDefaultListener(tv);
            	    }
                }
                vf.id(R.id.message_text).text(container.getBody());
                return view;
            }
			// A null item gives a blank view.
			return getEmptyView(parent);
		} finally {
            // Runs on every return, so drawing the top row always notifies the listener, even for
            // marker rows.
            if (position == 0) {
                if (loadListener != null) {
                    loadListener.viewFirstItem();
                }
            }
        }
    }
    
    /**
     * The listener is told through viewFirstItem whenever position 0 is drawn.
     */
    public void setLoadListener(ChatFragment.LoadListener loadListener) {
        this.loadListener = loadListener;
    }


}
