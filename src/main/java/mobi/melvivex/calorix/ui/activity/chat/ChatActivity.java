/*
 * Shows a one-to-one chat with the user whose id arrives in the "with" extra, and forwards live
 * chat events from the application to its chat fragment. onCreate keeps the extras and builds the
 * fragment. Each valid resume finds or creates the stored chat for that user, titles the screen
 * with its nick, gives the fragment the extras, shows it and registers this activity as a message
 * listener. Pause and resume toggle the fragment's resumed flag, and onDestroy unregisters the
 * listener.
 */
package mobi.melvivex.calorix.ui.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.sql.SQLException;

import app.db.exercise.ChatStore;
import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Chat;
import mobi.melvivex.calorix.model.bo.Message;
import mobi.melvivex.calorix.model.bo.inmemory.Presence;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.chat.ChatFragment;

public class ChatActivity extends BaseActivity implements CalorixApplication.MessageListener {
    /**
     * Extra key for the other user's numeric id; getInt gives 0 when it is absent.
     */
    public static final String WITH_PARAM = "with";
    /**
     * Read only when no stored chat exists yet, to name the new chat.
     */
    public static final String WITH_NICK_PARAM = "nick";
    ChatFragment fragment;

    public ChatActivity() {
        super(R.string.title_chat);
    }

    /**
     * Kept from onCreate so that every resume reads the same launch parameters.
     */
    Bundle extras = null;

    @Override
    public void onCreate(Bundle icicle) {
        extras = getIntent().getExtras();
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(icicle);
        setContentView(R.layout.content_frame);

        // Built once per activity, so the same fragment and its arguments survive across resumes.
        fragment = new ChatFragment();
        fragment.setActivity(this);
    }

    @Override
    protected void onDestroy() {
        CalorixApplication.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPostCreate(Bundle state) {
        super.onPostCreate(state);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fragment != null) {
            // Cleared here and set again at the end of onResume, so the fragment's flag follows
            // whether the activity is in the foreground.
            fragment.setFragResumed(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!AccountAuthenticatorService.hasAccount(this)
                || CalorixApplication.getInstance().session == null
                || !CalorixApplication.getInstance().session.isValid()) {

            Intent intent = new Intent(this, SigninActivity.class);
            Bundle bundle = new Bundle();

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            startActivity(intent);

        } else {

            try {
                int with = extras.getInt(WITH_PARAM);

                ChatStore store = CalorixApplication.getInstance().getMessageStore();
                Chat p = store.findChatWith(with);

                // no chat with this user yet: create an empty one
                if (p == null) {
                    p = new Chat();
                    String nick = extras.getString(WITH_NICK_PARAM);
                    // A new chat starts with modified 0 and an empty phrase. The value returned by
                    // createChat replaces p, so the title uses what the store gave back.
                    p.setModified(0);
                    p.setNick(nick);
                    p.setWith(with);
                    p.setPhrase("");
                    p = store.createChat(p);
                }
                setTitle(p.getNick());
                // The fragment receives the whole extras bundle, including "with" and "nick",
                // once the chat row exists.
                if (fragment.getArguments() == null) {
                    // Set only on the first pass, so later resumes keep the bundle given the first
                    // time.
                    fragment.setArguments(extras);
                }
            } catch (SQLException e1) {
                // On a database error the title and arguments may stay unset, but the fragment is
                // still shown below.
                e1.printStackTrace();
            }
            setProgressBarIndeterminate(true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment).commit();

            // Registered only after the session check passes, once however often the chat
            // resumes. It is removed in onDestroy.
            CalorixApplication.getInstance().removeListener(this);
            CalorixApplication.getInstance().addListener(this);
        }
        // Runs even when the session check failed and sign-in was started.
        if (fragment != null) {
            fragment.setFragResumed(true);
        }
    }

    @Override
    public void processMsg(Chat chat, Message msg) {
        // Events go straight to the fragment, which exists from onCreate on, before the listener
        // is ever registered.
        fragment.processMsg(chat, msg);
    }

    public void processPrecense(Chat chat, Presence msg) {
        fragment.processPrecense(chat, msg);
    }

    @Override
    public void processReceipt(int idFrom, int idTo, long msgID, int msgSendError) {
        fragment.processReceipt(idFrom, idTo, msgID, msgSendError);
    }

    /**
     * Unread count changes are ignored on this screen.
     */
    public void unreadCountChanged(int newValue) {
    }


}
