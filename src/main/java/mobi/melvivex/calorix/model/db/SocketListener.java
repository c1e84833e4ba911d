/*
 * Receives chat socket events for CalorixApplication. On open it drains the static queues of
 * messages and notifications sent while disconnected; for each text frame it hands chat messages
 * to a background MessageTask and passes receipts straight to the listeners; on close it starts
 * the reconnect logic for codes below 4000. It keeps the application, the full socket URL and the
 * chat store given at construction.
 */
package mobi.melvivex.calorix.model.db;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import websocket.WebSocketListener;

import needle.Needle;

import app.db.exercise.ChatStore;

import mobi.melvivex.calorix.model.bo.Message;
import mobi.melvivex.calorix.model.bo.inmemory.Notification;

import org.json.JSONException;
import org.json.JSONObject;

class SocketListener extends WebSocketListener {
    final CalorixApplication app;
    final String url;
    final ChatStore chatStore;

    @Override
    public void onOpen() {
        // the query part carries the auth key, so it stays out of the log
        int queryStart = url.indexOf('?');
        Log.d("CalorixApp", "Status: Connected to " + (queryStart < 0 ? url : url.substring(0, queryStart)));
        // The pendingMessages lock, also taken by sendMessage, covers both queues here.
        synchronized (CalorixApplication.pendingMessages) {
            List<Message> sentMessages = new ArrayList<Message>();
            try {
                for (Message msg : CalorixApplication.pendingMessages) {
                    app.transmitMessage(msg);
                    sentMessages.add(msg);
                }
            } catch (Exception e) {
                Log.e("CalorixApp", "Couldnt send message to server", e);
            } finally {
                // Removal happens after the loop, in finally, because removing during iteration
                // would throw; transmitMessage handles its own send errors, so messages that
                // failed with status -1 also leave the queue.
                for (Message msg : sentMessages) {
                    CalorixApplication.pendingMessages.remove(msg);
                }
            }
            List<Notification> sentNotifications = new ArrayList<Notification>();
            try {
                for (Notification n : CalorixApplication.pendingNotifications) {
                    app.transmitNotification(n);
                    sentNotifications.add(n);
                }
            } catch (Exception e) {
                Log.e("CalorixApp", "Couldnt send notification to server", e);
            } finally {
                for (Notification n : sentNotifications) {
                    CalorixApplication.pendingNotifications.remove(n);
                }
            }
        }
    }

    @Override
    public void onMessage(String data) {
        Log.d("CalorixApp", "Got: " + data);
        if (data == null || data.length() == 0) {
            return;
        }
        try {
            JSONObject jsonMsg = new JSONObject(data);
            // Frames with "sender" are chat messages, frames with "source" are receipts, and all
            // others are ignored.
            if (jsonMsg.has("sender")) {
                Needle.onBackgroundThread().execute(new MessageTask(this, jsonMsg));
                return;
            } else if (jsonMsg.has("source")) {
                int fromUserId = Integer.parseInt(app.session.getUserId());
                int toUserId = jsonMsg.getInt("source");
                // Holds the message time that transmitMessage sent as id, so listeners can match
                // the receipt to its message.
                long uid = jsonMsg.getLong("data");
                int msgStatus = -1;
                // For example type "viewed" gives status 3, "delivered" gives 1, and any other
                // type gives -1.
                String notify = jsonMsg.getString("type");
                if ("delivered".equals(notify)) {
                    msgStatus = 1;
                } else if ("viewed".equals(notify)) {
                    msgStatus = 3;
                }
                List<CalorixApplication.MessageListener> badListeners = new ArrayList<CalorixApplication.MessageListener>();
                // Receipt listeners run here on the socket callback thread, not on the UI thread.
                for (CalorixApplication.MessageListener listener : app.getListeners()) {
                    try {
                        listener.processReceipt(toUserId, fromUserId, uid, msgStatus);
                    } catch (Exception e) {
                        Log.e("CalorixApp", "Couldn't notify listener", e);
                        badListeners.add(listener);
                    }
                }
                for (CalorixApplication.MessageListener badListener : badListeners) {
                    app.removeListener(badListener);
                }
                return;
            } else {
                return;
            }
        } catch (JSONException e2) {
            Log.d("CalorixApp", "Bad data from server: " + data, e2);
        }
    }

    @Override
    public void onClosed(int code, String reason) {
        Log.d("CalorixApp", "Connection lost. " + reason + " error code : " + code);
        // Close codes 4000 and up, the range the WebSocket standard leaves to applications, end
        // the connection without a retry.
        if (code < 4000) {
            app.reconnect();
        }
    }

    SocketListener(CalorixApplication app, String url, ChatStore chatStore) {
        this.app = app;
        this.url = url;
        this.chatStore = chatStore;
    }
}
