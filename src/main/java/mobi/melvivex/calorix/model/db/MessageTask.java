/*
 * Handles one incoming chat message from the socket: the background step finds or creates the chat
 * with the sender, answers with a delivered notification and stores the message, and the UI step
 * then passes it to the registered listeners. SocketListener.onMessage builds it and runs it on
 * Needle's background executor, so doWork fills the chat and message fields that
 * thenDoUiRelatedWork reads afterwards.
 */
package mobi.melvivex.calorix.model.db;

import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.model.bo.Chat;
import mobi.melvivex.calorix.model.bo.Message;
import mobi.melvivex.calorix.model.bo.inmemory.Notification;
import mobi.melvivex.calorix.util.BodyTextUtils;

import needle.UiRelatedTask;

import org.json.JSONException;
import org.json.JSONObject;

class MessageTask extends UiRelatedTask<Integer> {
    final SocketListener listener;
    final JSONObject data;
    /**
     * Parsed from the "sender" string in the constructor, on the socket thread.
     */
    int senderId;
    Chat chat = null;
    Message message = null;

    @Override
    protected Integer doWork() {
        try {
            chat = listener.chatStore.findChatWith(senderId);
            if (chat == null) {
                chat = new Chat();
                chat.setWith(senderId);
                chat = listener.chatStore.createChat(chat);
            }
            String body = data.getString("body");
            // Only bodies from sender -2 are rewritten by BodyTextUtils.
            if (senderId == -2) {
                body = BodyTextUtils.processBody(body);
            }
            message = new Message();
            message.setBody(body);
            message.setChat(chat.getId());
            message.setIngoing(true);
            message.setTime(data.getLong("date"));
            Notification n = new Notification();
            n.setFrom(Integer.parseInt(listener.app.session.getUserId()));
            n.setTo(chat.getWith());
            n.setUid(message.getTime());
            n.setNotify("delivered");
            // The delivered notification goes out before the blocked and empty checks, so it is
            // sent for every message that parses this far.
            listener.app.sendNotification(n);
            // Blocked chats and empty bodies are not stored, but message stays set, so listeners
            // still receive it.
            if (!chat.isBlocked() && message.getBody() != null && message.getBody().length() != 0) {
                // The chat preview keeps the body as plain text with its HTML markup removed.
                final String phrase = Html.fromHtml(message.getBody()).toString();
                message.setStatus(1);
                chat.setModified(System.currentTimeMillis());
                chat.setPhrase(phrase);
                chat.setUnread(chat.getUnread() + 1);
                listener.chatStore.updateChat(chat);
                listener.chatStore.createMessage(message);
            }
        } catch (Exception e) {
            Log.e("CalorixApp", "Couldnt process message", e);
        }
        return Integer.valueOf(0);
    }

    @Override
    protected void thenDoUiRelatedWork(Integer result) {
        // Null only when doWork failed before the message was created.
        if (message != null) {
            List<CalorixApplication.MessageListener> badListeners = new ArrayList<CalorixApplication.MessageListener>();
            // Inside the loop the name listener means the MessageListener, shadowing the
            // SocketListener field; after the loop it means the field again.
            for (CalorixApplication.MessageListener listener : listener.app.getListeners()) {
                try {
                    listener.processMsg(chat, message);
                } catch (Exception e) {
                    Log.e("CalorixApp", "Couldn't notify listener", e);
                    badListeners.add(listener);
                }
            }
            for (CalorixApplication.MessageListener badListener : badListeners) {
                listener.app.removeListener(badListener);
            }
        }
    }

    MessageTask(SocketListener listener, JSONObject data) throws JSONException {
        this.listener = listener;
        this.data = data;
        this.senderId = Integer.parseInt(data.getString("sender"));
    }
}
