/*
 * Lists the user's chats and opens a chat screen for a user picked in another activity. Unlike the
 * single chat screen, onCreate runs the session check, and when it passes it shows the list
 * fragment once, registers as a message listener and cancels the notification with id 0. onResume
 * only repeats the check and sends the user to sign-in. Incoming messages reach the fragment;
 * presence, receipt and unread-count events are ignored, and onDestroy removes the listener.
 */
package mobi.melvivex.calorix.ui.activity.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Chat;
import mobi.melvivex.calorix.model.bo.Message;
import mobi.melvivex.calorix.model.bo.inmemory.Presence;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.chat.ChatListFragment;

public class ChatListActivity extends BaseActivity implements CalorixApplication.MessageListener {
    ChatListFragment fragment;

    public ChatListActivity() {
        super(R.string.title_chat_list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK carrying extras opens a chat, whatever the request code. For example, a
        // returned "userid" of 7 starts ChatActivity with "with" set to 7; a missing "userid"
        // gives 0. Only the id is passed, with no nick extra.
        if (resultCode == Activity.RESULT_OK) {
            Bundle extrs = data.getExtras();
            if (extrs != null) {
                int friendId = extrs.getInt("userid");
                Intent newIntent = new Intent(this, ChatActivity.class);
                Bundle newExtra = new Bundle();
                newExtra.putInt(ChatActivity.WITH_PARAM, friendId);
                newIntent.putExtras(newExtra);
                startActivity(newIntent);
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        Bundle extras = getIntent().getExtras();
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(icicle);
        setContentView(R.layout.content_frame);

        // The fragment and the listener are set up only in the passing branch, so an activity that
        // fails this check keeps fragment null for its whole life.
        if (!AccountAuthenticatorService.hasAccount(this)
                || CalorixApplication.getInstance().session == null
                || !CalorixApplication.getInstance().session.isValid()) {

            Intent intent = new Intent(this, SigninActivity.class);
            Bundle bundle = new Bundle();

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            startActivity(intent);

        } else {
            setProgressBarIndeterminate(true);

            fragment = new ChatListFragment();
            fragment.setActivity(this);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment).commit();

            // Registered once per activity instance; onDestroy removes it.
            CalorixApplication.getInstance().addListener(this);

            NotificationManager notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification this app posted with id 0.
            notification.cancel(0);


        }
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
    protected void onResume() {
        super.onResume();

        // Repeats only the redirect and rebuilds nothing, so the list shown is the one created in
        // onCreate.
        if (!AccountAuthenticatorService.hasAccount(this)
                || CalorixApplication.getInstance().session == null
                || !CalorixApplication.getInstance().session.isValid()) {

            Intent intent = new Intent(this, SigninActivity.class);
            Bundle bundle = new Bundle();

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            startActivity(intent);

        }
    }

    @Override
    public void processMsg(Chat chat, Message msg) {
        // Reached only after onCreate registered the listener, which happens in the same branch
        // that creates the fragment.
        fragment.processMsg(chat, msg);
    }

    public void processPrecense(Chat chat, Presence msg) {
    }

    public void unreadCountChanged(int newValue) {
    }

	@Override
	public void processReceipt(int idFrom, int idTo, long msgID,
			int msgSendError) {
	}

}
