/*
 * Signs a user in or out of the sync account and records the session the rest of the app reads.
 * When no account of the app's type exists or no session key is stored, the view is the sign-in
 * form; otherwise it is a settings screen with a logout button. Each sign-in variant is a
 * LoginTask subclass whose doInBackground calls the web service and keeps any failure in wse or e.
 * onPostExecute then either shows the sync-type dialog, which saves the account, preferences and
 * session, or passes the failure to processError. mLoginTask blocks duplicate requests until
 * onPostExecute clears it, and every task relies on the activity field set in onAttach or
 * setActivity.
 */
package mobi.melvivex.calorix.ui.fragment.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.AbstractAQuery;
import com.androidquery.auth.FacebookHandle;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.SyncService;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.util.BackgroundTask;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.Md5Hasher;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;
import mobi.melvivex.calorix.util.sync.entity.Session;
import mobi.melvivex.calorix.util.sync.entity.SessionInfo;

import com.google.android.gms.common.AccountPicker;

import org.json.JSONObject;

import app.db.exercise.SyncManager;

public class SigninFragment extends Fragment
{
    /**
     * Log tag, also used by the inner tasks when they log unexpected exceptions.
     */
    protected static final String TAG = SigninFragment.class.getName();
    /**
     * Set only when onCreateView builds the sign-in layout; the settings layout sets emailField
     * but leaves passField null.
     */
    private EditText emailField, passField;
    /**
     * loginButton must be set before any LoginTask is built, because the LoginTask constructor
     * disables it.
     */
    private Button loginButton, logoutButton;

    /**
     * Host activity, assigned in onAttach or setActivity; every task, dialog and preference lookup
     * goes through it.
     */
    Activity activity;
    /**
     * Root of whichever layout onCreateView inflated; processError looks up the password field
     * inside it.
     */
    ViewGroup viewRoot;

    /**
     * Created fresh by each successful onPostExecute from the sync-type dialog layout, and read
     * when that dialog's OK button is pressed.
     */
    RadioButton syncDownloadRadio, syncUploadRadio, syncBidirectionalRadio;
    /**
     * The running sign-in task, or null when none is running; the login click handler returns
     * early while it is non-null.
     */
    private LoginTask mLoginTask;

    /**
     * Registers the typed email and password as a new user, using the same field values the failed
     * sign-in used.
     */
    private void signUp() {
        String username = this.emailField.getText().toString();
        String pass = this.passField.getText().toString();
        mLoginTask = new SignUpTask(activity);
        mLoginTask.execute(username, pass);
    }

    /**
     * Starts a foreign sign-up; the argument order token, type matches what
     * SignUpForeignTask.doInBackground reads.
     */
    private void signUpForeign(String token, String type){
        mLoginTask = new SignUpForeignTask(activity);
        mLoginTask.execute(token, type);
    }

    /**
     * Base task for a password sign-in; subclasses replace doInBackground and sometimes
     * processError, but all share this onPostExecute.
     */
    public class LoginTask extends BackgroundTask<String,Void,Session>
    {
        /**
         * The context passed in at construction; only the fallback server-error branch of
         * onPostExecute uses it.
         */
        protected Context context;
        /**
         * Progress dialog shown from construction until onPostExecute; subclasses swap it for
         * their own text.
         */
        protected ProgressDialog mDialog;
        /**
         * The credentials exactly as entered, because login lowercases only its parameters; the
         * code-14 dialog uses user as its title.
         */
        String user,pass;
        /**
         * Filled by getSessionInfo after a successful session request.
         */
        protected SessionInfo userSession;
        /**
         * A web-service failure caught in doInBackground; onPostExecute and processError read it
         * on the calling side.
         */
        protected WSError wse;
        /**
         * Any other exception caught in doInBackground; it leads to an error dialog only when its
         * message is non-null.
         */
        protected Exception e;


        /**
         * Must run only after onCreateView has built the sign-in layout, or loginButton is null;
         * onPostExecute enables the button again.
         */
        public LoginTask(Context activity)
        {
            context = activity;
            loginButton.setEnabled(false);

            // Indeterminate progress dialog with the authenticating message; setCancelable lets
            // the back key close it.
            mDialog = ProgressDialog.show(activity, "",
                    SigninFragment.this.getString(R.string.sync_authenticating), true,false);
            mDialog.setCancelable(true);
        }


        /*
         * Returns the session for the given credentials
         */
        Session login(String user, String pass) throws Exception, WSError
        {
            user = user.toLowerCase().trim();
            CalorixWebApi service = ServiceLocator.getService();
            // Only hashed values reach getMobileSession: the password is hashed with Md5Hasher,
            // then user plus that hash is hashed again.
            pass = mobi.melvivex.calorix.util.Md5Hasher.getInstance().hash(pass);
            String hash = mobi.melvivex.calorix.util.Md5Hasher.getInstance().hash(user + pass);
            Session session = service.getMobileSession(user, hash);
            // A null session is turned into code 4, the code processError handles with the
            // wrong-credentials dialog.
            if (session == null) throw new WSError("auth.getMobileSession", "auth failure", 4);
            // Session details are fetched right away with the new key, so a failure here also
            // fails the login.
            userSession = service.getSessionInfo(session.getKey());
            return session;
        }

        /**
         * Builds one alert from the error code; a null error or an unmatched code falls through to
         * the server-unavailable message.
         */
        protected void processError(WSError error){
            //check: fragment was detached, return;
            if (SigninFragment.this.isDetached()) return;
            AlertDialog.Builder alert = new AlertDialog.Builder( activity );
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setNeutralButton(SigninFragment.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });

            // Code 4 clears the password field and offers a button that opens the
            // password-reminder page on the app's site domain.
            if ( error != null && error.getCode().intValue() == 4 ) {
                alert.setTitle(getResources().getString(R.string.sync_error_auth_title));
                alert.setMessage(getResources().getString(R.string.sync_error_auth));

                EditText passwordEdit = ((EditText) viewRoot.findViewById(R.id.password));
                passwordEdit.setText("");
                alert.setNegativeButton(getString(R.string.sync_error_forgotpassword),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" +
                                activity.getResources().getString(R.string.site_domain_name) +
                                "/remindPassword.iface"));
                        startActivity(i);
                    }
                });
            } else if ( error != null && error.getCode().intValue() == 1 ) {
                alert.setTitle(getResources().getString(R.string.sync_error_invalidemail_title));
                alert.setMessage(getResources().getString(R.string.sync_error_invalidemail));
            } else if ( error != null && error.getCode().intValue() == 14 ) {

                alert.setIcon(android.R.drawable.ic_dialog_info);
                alert.setTitle(user);
                alert.setMessage(getResources().getString(R.string.sync_signup));
                alert.setNeutralButton(getString(R.string.btn_signup), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The old progress dialog is hidden before signUp creates a new task with
                        // its own dialog.
                        mDialog.hide();
                        signUp();
                    }
                });
                alert.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}});

            } else {
                alert.setTitle(getResources().getString(R.string.sync_error_server_unavailable_title));
                alert.setMessage(getResources().getString(R.string.sync_error_server_unavailable));
            }
            alert.show();
        }

        /*
         *  Params: user, pass
         */
        public Session doInBackground( String... values )
        {
            // values[0] and values[1] are the email and password passed to execute.
            user = values[0];
            pass = values[1];

            // WSError and other exceptions are kept in separate fields so onPostExecute can tell
            // them apart; null signals failure.
            try {
                return login(user, pass);
            } catch( WSError e1 ) {
                e1.printStackTrace();
                wse = e1;
            } catch( Exception e2 ) {
                e2.printStackTrace();
                e = e2;
                Log.e(TAG, "Unexpected exception", e);
            }
            return null;
        }


        @Override
        public void onPostExecute( final Session session )
        {
            // Re-enables the button and clears mLoginTask first, so a new attempt is possible
            // whatever the outcome.
            loginButton.setEnabled(true);

            mLoginTask = null;
            // A failure to dismiss is only logged, so the result below is still handled.
            try {
            mDialog.dismiss();
            } catch (Exception e){
                e.printStackTrace();
            }



            // A non-null session means the credentials were accepted; the user then picks how the
            // first sync runs before anything is saved.
            if ( session != null ) {

                final Resources resources = activity.getResources();
                AlertDialog.Builder syncTypes = new AlertDialog.Builder(activity);

                LayoutInflater inflater2 = activity.getLayoutInflater();
                View v = inflater2.inflate(R.layout.dialog_sync_type_select, null);

                syncDownloadRadio = (RadioButton) v.findViewById(R.id.radioButton1);
                // Download is preselected, so pressing OK without a change gives sync type 0.
                syncDownloadRadio.setChecked(true);

                syncUploadRadio = (RadioButton) v.findViewById(R.id.radioButton2);
                syncBidirectionalRadio = (RadioButton) v.findViewById(R.id.radioButton3);

                // Each of the three listeners unchecks the other two buttons when its own is
                // checked, so exactly one choice stays checked.
                syncDownloadRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            syncUploadRadio.setChecked(false);
                            syncBidirectionalRadio.setChecked(false);
                        }
                    }
                });

                syncUploadRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            syncDownloadRadio.setChecked(false);
                            syncBidirectionalRadio.setChecked(false);
                        }
                    }
                });

                syncBidirectionalRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            syncDownloadRadio.setChecked(false);
                            syncUploadRadio.setChecked(false);
                        }
                    }
                });

                syncTypes.setView(v);
                syncTypes.setTitle(resources.getString(R.string.sync_type_dialog_title));

                syncTypes.setPositiveButton(
                        resources.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Download gives 0, upload gives 1 and bidirectional (the only
                                // remaining case) gives 2; for example, checking the third button
                                // stores 2.
                                int firstTimeSyncType = 1;
                                if(syncDownloadRadio.isChecked())
                                    firstTimeSyncType = 0;
                                else if(syncUploadRadio.isChecked())
                                    firstTimeSyncType = 1;
                                else
                                    firstTimeSyncType = 2;

                                //Save profile
                                mobi.melvivex.calorix.model.bo.UserProfile.getInstance().setFirstTimeSyncType(firstTimeSyncType);
                                // Resetting the last sync time together with the new type makes
                                // the next sync treat the account as new.
                                mobi.melvivex.calorix.model.bo.UserProfile.getInstance().resetLastTimeSync();

                                //Add account
                                Parcelable parcelable = null;
                                // When the activity was started by the account manager, its
                                // response object is forwarded so the account-add request gets the
                                // result.
                                if( (activity.getIntent() != null) &&
                                        (activity.getIntent().getExtras() != null) ) {
                                    parcelable =  activity.getIntent().getExtras().
                                            getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                                }

                                // The account must exist before firstAccountSettings runs, because
                                // that method reads the first account of the app's type.
                                AccountAuthenticatorService.sendAddAccountResult(activity, session.getName(), session.getKey(), parcelable);
                                firstAccountSettings();

                                //Save session
                                SharedPreferences prefs = activity.getSharedPreferences("mobi.melvivex.calorix_preferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();

                                editor.putString("p_user", session.getName());
                                editor.putString("p_user_id", session.getUserId());
                                editor.putString("p_session_key", session.getKey());
                                editor.commit();
                                // The session is also cached in the application object for code
                                // that does not read preferences.
                                CalorixApplication.getInstance().session = session;

                                // Sync the local data with the server copy
                                if(mobi.melvivex.calorix.model.bo.UserProfile.getInstance().getFirstTimeSyncType() == 0) {
                                    // Download first
                                    Intent intent = new Intent("android.intent.action.SYNC", null, activity, SyncService.class);
                                    intent.putExtra("expedited", true);
                                    intent.putExtra("force", true);
                                    intent.putExtra("force", true);
                                    intent.putExtra("ignore_settings", true);
                                    activity.startService(intent);
                                }

                                // Register the device with the server
                                (new SyncManager(activity)).registerDevice();

                                // Finishes the activity when it was opened through the
                                // authenticator's login action with extras.
                                if(activity.getIntent().getAction() != null) {
                                    if(activity.getIntent().getAction().equals(AccountAuthenticatorService.loginAction)) {
                                        if(activity.getIntent().getExtras() != null) {
                                            activity.finish();
                                        }
                                    }
                                }

                                activity.finish();
                            }
                        });
                // Cancelling saves nothing; since mLoginTask is already null, the user can sign in
                // again.
                syncTypes.setNegativeButton(
                        resources.getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = syncTypes.create();
                alert.show();
            }else if ( wse != null || (e != null && e.getMessage() != null) ) {
                processError(wse);
            }
            else{
                // Reached only when nothing was recorded or the exception had no message, so in
                // practice this branch shows nothing.
                if(wse != null)
                    CalorixApplication.getInstance().showServerError(context, wse);
            }
        }
    }

    /**
     * Signs in with a token from an external provider instead of a password, using the type number
     * chosen by the caller.
     */
    public class SignInForeignTask extends LoginTask {

        public SignInForeignTask(Context context) {
            super(context);
            // Replaces the progress dialog opened by the base constructor with a fresh one.
            mDialog.dismiss();
            mDialog = ProgressDialog.show(context, "",
                    SigninFragment.this.getString(R.string.sync_authenticating), true, false);
        }

        /**
         * Only this class's getter and setter touch it; the sign-in flow itself uses email.
         */
        private String foreignEmail;
        String token;
        String email;
        String type;

        /**
         * Sends the external token and numeric provider type and turns a null session into code 4,
         * as login does.
         */
        Session loginForeign(String code, int type) throws Exception, WSError {
            CalorixWebApi service = ServiceLocator.getService();

            Session session = service.getMobileSessionExternal(code, type);
            if (session == null)
                throw new WSError("auth.getMobileSession", "auth failure", 4);
            userSession = service.getSessionInfo(session.getKey());
            return session;
        }

        @Override
        protected void processError(WSError error){
            // Hides the progress dialog first, because processError can be reached while it is
            // still visible.
            if(mDialog != null && mDialog.isShowing())
                mDialog.hide();
            AlertDialog.Builder alert = new AlertDialog.Builder( activity );
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });

            // Only code 14 is told apart here: it offers a foreign sign-up reusing the token and
            // type stored by doInBackground. Every other code shows server unavailable.
            if ( error != null && error.getCode().intValue() == 14 ) {
                alert.setIcon(android.R.drawable.ic_dialog_info);
                alert.setTitle(email);
                alert.setMessage(getResources().getString(R.string.sync_signup));
                alert.setNeutralButton(getString(R.string.btn_signup), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.hide();
                        signUpForeign(token, type);
                    }
                });
                alert.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}});

            }
            else{
                alert.setTitle(getResources().getString(R.string.sync_error_server_unavailable_title));
                alert.setMessage(getResources().getString(R.string.sync_error_server_unavailable));
            }
            alert.show();
        }

        /*
         *  Params:
         *  0 - token,
         *  1 - email,
         *  2 - type
         */
        public Session doInBackground( String... values )
        {
            // Expects three values; for example signInFacebook passes (token, email, "1").
            token = values[0];
            email = values[1];
            type = values[2];
            try {
                // A type string that is not a number throws NumberFormatException; it is caught
                // below as e and leads to the server-unavailable dialog.
                return loginForeign(token, Integer.parseInt(type));
            } catch( WSError e1 ) {
                e1.printStackTrace();
                wse = e1;
            } catch( Exception e2 ) {
                e2.printStackTrace();
                e = e2;
                Log.e(TAG, "Unexpected exception", e);
            }
            return null;
        }

        /**
         * Simple accessors for foreignEmail.
         */
        public String getForeignEmail() {
            return foreignEmail;
        }

        public void setForeignEmail(String foreignEmail) {
            this.foreignEmail = foreignEmail;
        }

    }

    /**
     * Registers a new password account; it reuses the base onPostExecute, so the sync-type dialog
     * follows a successful sign-up.
     */
    public class SignUpTask extends LoginTask {

        public SignUpTask(Context context) {
            super(context);
            // Swaps the authenticating dialog for one with the signing-up message.
            mDialog.dismiss();
            mDialog =
                    ProgressDialog.show(context, "",
                            SigninFragment.this.getString(R.string.sync_signing_up), true, false);
        }

        /*
         * Registers a new user and returns the session
         */
        Session
        signup( String user, String pass ) throws Exception, WSError
        {
            // The email is normalized as in login, but the password is sent unhashed together with
            // the locale string from resources.
            user = user.toLowerCase().trim();
            CalorixWebApi webservice = ServiceLocator.getService();
            Session session =
                    webservice.signUp( user, pass, getResources().getString(R.string.locale) );
            if ( session == null )
                throw new WSError( "auth.signUp", "sign up failure", 2 );

            userSession = webservice.getSessionInfo( session.getKey() );


            // Unlike the OK handler in onPostExecute, this path adds the account in the background
            // step, before the user confirms a sync type.
            Parcelable parcelable = null;
            if( (activity.getIntent() != null) &&
                    (activity.getIntent().getExtras() != null) ) {
                parcelable =  activity.getIntent().getExtras().
                        getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            }

            // The account name is the lowercased email rather than the name in the session.
            AccountAuthenticatorService.sendAddAccountResult(activity, user, session.getKey(), parcelable);
            firstAccountSettings();


            //Set sync type
            mobi.melvivex.calorix.model.bo.UserProfile.getInstance().setFirstTimeSyncType(1);
            return session;
        }


        /*
         *  Params: user, pass
         */
        public Session doInBackground( String... values )
        {
            // values[0] and values[1] are the email and password.
            String user = values[0];
            String pass = values[1];
            try {
                return signup(user, pass);
            } catch( WSError e1 ) {
                e1.printStackTrace();
                wse = e1;
            } catch( Exception e2 ) {
                e2.printStackTrace();
                e = e2;
                Log.e(TAG, "Unexpected exception", e);
            }
            return null;
        }
    }

    /**
     * Registers a new account from an external token; signUpForeign passes (token, type).
     */
    public class SignUpForeignTask extends LoginTask {

        String token;
        String type;
        String email;

        public SignUpForeignTask(Context context) {
            super(context);
            mDialog.dismiss();
            mDialog =
                    ProgressDialog.show(context, "",
                            SigninFragment.this.getString(R.string.sync_signing_up), true, false);
        }

        /**
         * typeString goes to signUpExternal as text; it is not parsed here.
         */
        Session
        signup( String code, String typeString ) throws Exception, WSError
        {
            CalorixWebApi webservice = ServiceLocator.getService();
            Session session =
                    webservice.signUpExternal(code, typeString, getResources().getString(R.string.locale) );
            // Failures use the same code 2 as SignUpTask.
            if ( session == null )
                throw new WSError( "auth.signUp", "sign up failure", 2 );

            userSession = webservice.getSessionInfo( session.getKey() );


            Parcelable parcelable = null;
            if( (activity.getIntent() != null) &&
                    (activity.getIntent().getExtras() != null) ) {
                parcelable =  activity.getIntent().getExtras().
                        getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            }

            // Adds the account under the name the server returned, then applies the sync settings
            // to it.
            AccountAuthenticatorService.sendAddAccountResult(activity, session.getName(), code, parcelable);
            firstAccountSettings();


            //Set sync type
            mobi.melvivex.calorix.model.bo.UserProfile.getInstance().setFirstTimeSyncType(1);
            return session;
        }

        /*
         *  Params: token, type
         */
        public Session doInBackground( String... values )
        {
            // values[0] is the token and values[1] the type string.
            token = values[0];
            type = values[1];
            try {
                return signup(token, type);
            } catch( WSError e1 ) {
                e1.printStackTrace();
                wse = e1;
            } catch( Exception e2 ) {
                e2.printStackTrace();
                e = e2;
                Log.e(TAG, "Unexpected exception", e);
            }
            return null;
        }
    }

    /**
     * Applies sync settings to the first account of the app's type. With no such account,
     * accounts[0] throws ArrayIndexOutOfBoundsException, which is logged and ignored.
     */
    public void firstAccountSettings() {

        try {
            // Mark the account syncable, enable automatic sync and set a two-hour periodic sync.
            AccountManager am = AccountManager.get(activity);
            // Only the first account is configured; any others of the same type are left as they
            // are.
            Account accounts[] = am.getAccountsByType("mobi.melvivex.calorix.account");

            ContentResolver.setIsSyncable(accounts[0], "mobi.melvivex.calorix.content", 1);
            ContentResolver.setSyncAutomatically(accounts[0], "mobi.melvivex.calorix.content", false);
            ContentResolver.setSyncAutomatically(accounts[0], "mobi.melvivex.calorix.content", true);
            ContentResolver.addPeriodicSync(accounts[0], "mobi.melvivex.calorix.content", Bundle.EMPTY, 7200L);

        } catch(Exception e) {
            Log.e("Signin", e.toString());
        }
    }



    /**
     * Removes every trace of the signed-in user: device registration, stored keys, sync stamps,
     * accounts, the cached session and stored messages.
     */
    public void logout() {
        SharedPreferences prefs = activity.getSharedPreferences("mobi.melvivex.calorix_preferences", Context.MODE_PRIVATE);

        // The registration id is checked before the editor removes it below, so the server is
        // asked to drop the device only while an id is stored.
        String token = prefs.getString("p_gcm_reg_id", "");
        if(token.length() > 0) {
            //unregister device from server
            SyncManager sc = new SyncManager(activity);
            sc.unregisterDevice();
        }

        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("p_user");
        editor.remove("p_user_id");
        editor.remove("p_password");
        editor.remove("p_session_key");
        editor.remove("p_gcm_reg_id");
        // Resets ten per-index last-sync stamps, p_last_sync_0 through p_last_sync_9, to 0.
        for(int i = 0; i < 10; i++)
            editor.putLong("p_last_sync_" + i, 0L);


        // Committed before the accounts are removed, so the stored keys are already cleared when
        // account removal begins.
        editor.commit();
        AccountAuthenticatorService.removeAccount(activity);

        CalorixApplication.getInstance().session = null;

        AccountManager am = AccountManager.get(activity);
        Account accounts[] = am.getAccountsByType("mobi.melvivex.calorix.account");

        // Removes every remaining account of the type with an empty callback; the result of each
        // removal is not checked.
        for(Account item : accounts) {
            am.removeAccount(item, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {

                }
            }, null);
        }

        CalorixApplication.getInstance().getMessageStore().clearAll();
    }

    /**
     * Request code handed to handle.sso for Facebook single sign-on.
     */
    public static final int FACEBOOK_ACTIVITY_SSO = 1000;

    /**
     * Set only by auth_facebook_sso and returned by getFacebookHandle; auth_facebook uses its own
     * local handle instead.
     */
    private FacebookHandle handle;

    // URLs used to sign in and get user info.
    public static final String URL_FACEBOOK_PROFILE = "https://graph.facebook.com/me?version=1.0&redirect_uri=https://app.example/";
    public static final String URL_FACEBOOK_FRIEND_LIST = "https://graph.facebook.com/me/friends?version=1.0&redirect_uri=https://app.example/";
    public static final String URL_GOOGLE_FRIEND_LIST = "https://www.google.com/m8/feeds/contacts/default/full?max-results=1000";
    public static final String URL_TWITTER_FRIEND_LIST = "https://api.twitter.com/1.1/followers/list.json";
    public static final String URL_TWITTER_NEW_MESSAGE = "https://api.twitter.com/1.1/direct_messages/new.json";
    public static final String URL_FACEBOOK_PREFIX = "https://graph.facebook.com/v1.0/";
    public static final String URL_OK_PREFIX = "http://api.odnoklassniki.ru/fb.do";

    // Permissions needed by this application.
    public static String FACEBOOK_PERMISSIONS = "read_stream,read_friendlists,publish_stream";
    public static String VK_PERMISSIONS =       "friends,messages,email";

    /**
     * Fetches the Facebook profile through AQuery with a handle that signs the request, then signs
     * in to the app with the handle's token.
     */
    public void auth_facebook(){

        final FacebookHandle handle = new FacebookHandle(activity, getResources().getString(R.string.facebook_app_id), FACEBOOK_PERMISSIONS) {
            @Override
            public boolean expired(AbstractAjaxCallback<?,?> ajax, AjaxStatus status) {
                // An HTTP 401 reply is reported as expired, in addition to whatever the base class
                // treats as expired.
                if(status.getCode() == 401) return true;
                return super.expired(ajax, status);
            }
        };

        // The handle authorizes the request, and the view with id progress shows activity while it
        // runs.
        AQuery aq = new AQuery(activity).auth(handle).progress(R.id.progress);

        aq.ajax(URL_FACEBOOK_PROFILE, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if(json != null){
                    try {
                        String token = handle.getToken();
                        // optString gives an empty string when the profile has no email, so
                        // sign-in still goes ahead.
                        String email = json.optString("email");
                        signInFacebook(token, email);
                    } catch (Exception e) {
                        Log.e(TAG, "Couldn't auth with Facebook");
                    }
                }else{
                    // A null JSON body shows a toast with the AjaxStatus code, for example
                    // "Error:401".
                    Toast.makeText(activity, "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Provider type 1 marks a Facebook token for loginForeign; unlike the login button, this does
     * not check mLoginTask first.
     */
    public void signInFacebook(String token, String email) {
        mLoginTask = new SignInForeignTask(activity);
        mLoginTask.execute(token, email, Integer.toString(1));
    }

    /**
     * Same as signInFacebook but with provider type 2.
     */
    public void signInGoogle(String token, String email) {
        mLoginTask = new SignInForeignTask(activity);
        mLoginTask.execute(token, email, Integer.toString(2));
    }

    /**
     * Like auth_facebook but stores the handle in the field and enables single sign-on under
     * FACEBOOK_ACTIVITY_SSO before the profile request.
     */
    public void auth_facebook_sso() {

        handle = new FacebookHandle(activity, getResources().getString(R.string.facebook_app_id), FACEBOOK_PERMISSIONS);
        handle.sso(FACEBOOK_ACTIVITY_SSO);

        AQuery aq = new AQuery(activity).auth(handle).progress(R.id.progress);

        aq.ajax(URL_FACEBOOK_PROFILE, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if(json != null){
                    try {
                        String token = handle.getToken();
                        String email = json.optString("email");
                        signInFacebook(token, email);
                    } catch (Exception e) {
                        Log.e(TAG, "Couldn't auth with Facebook");
                    }
                }else{
                    Toast.makeText(activity, "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Request code used when starting the Google account picker.
     */
    public static final int GOOGLE_REQUEST_CODE = 123;

    public SigninFragment() {
        Log.e(this.getClass().toString(), "Super()");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the tasks, which use it for dialogs, resources, preferences and the account
        // manager.
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(this.getClass().toString(), "onCreateView");

        // The layout depends on both the account manager and the stored session key.
        AccountManager accountManager = AccountManager.get(activity);
        Account[] accounts = accountManager.getAccountsByType("mobi.melvivex.calorix.account");

        SharedPreferences prefs = activity.getSharedPreferences("mobi.melvivex.calorix_preferences", Context.MODE_PRIVATE);
        String user = prefs.getString("p_user", "");
        String userId = prefs.getString("p_user_id", "");
        String authKey = prefs.getString("p_session_key", "");

        // The sign-in form is shown if either piece is missing; for example, an account with an
        // empty p_session_key still gets the sign-in form.
        if(accounts.length == 0 ||
                authKey == null || authKey.length() == 0) {
            viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_signin, null);

            passField = (EditText) viewRoot.findViewById(R.id.password);
            emailField = (EditText) viewRoot.findViewById(R.id.email);
            passField = (EditText) viewRoot.findViewById(R.id.password);
            // Pre-fills the last signed-in user, unless saved instance state overrides it below.
            if (!user.equals("")) {
                emailField.setText(user);
            }
            loginButton = (Button) viewRoot.findViewById(R.id.btn_signin);
            passField.setNextFocusDownId(R.id.password);
            // Enter on the password field clicks the login button. Because the key code is checked
            // without the action, both key down and key up click, and the second click stops at
            // the mLoginTask guard.
            passField.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        loginButton.setPressed(true);
                        loginButton.performClick();
                        return true;
                    }
                    return false;
                }
            });

            // Restores the email and password from the username and pass keys when present.
            if (savedInstanceState != null) {
                String email = savedInstanceState.getString("username");
                String pass = savedInstanceState.getString("pass");
                if (email != null) {
                    emailField.setText(email);
                }
                if (pass != null) {
                    passField.setText(pass);
                }
            }

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Just ignore multiple clicks.
                    if (mLoginTask != null)
                        return;

                    String user = emailField.getText().toString();
                    String pass = passField.getText().toString();

                    // An empty email or password only shows a missing-info alert; no task is
                    // started.
                    if (user.length() == 0 || pass.length() == 0) {
                        Resources resources = SigninFragment.this.getResources();
                        AlertDialog.Builder alert = new AlertDialog.Builder(SigninFragment.this.activity);

                        alert.setTitle(resources.getString(R.string.sync_missing_info_title));
                        alert.setMessage(resources.getString(R.string.sync_missing_info));
                        alert.setIcon(android.R.drawable.ic_dialog_alert);

                        alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        alert.show();


                        return;
                    }


                    // Both branches start the same LoginTask, whether or not the email matches the
                    // stored user.
                    if (!user.equalsIgnoreCase(SigninFragment.this.activity.getSharedPreferences("mobi.melvivex.calorix_preferences", Context.MODE_PRIVATE).getString("p_user", ""))) {
                        mLoginTask = new LoginTask(SigninFragment.this.activity);
                        mLoginTask.execute(user, pass);
                    } else {
                        mLoginTask = new LoginTask(SigninFragment.this.activity);
                        mLoginTask.execute(user, pass);
                    }
                }
            });

            // AQuery is bound to viewRoot so id() finds the social sign-in buttons inside this
            // layout.
            AbstractAQuery<AQuery> ajq = new AQuery(activity, viewRoot);
            ajq.id(R.id.google_sign_in_button).enabled(true).getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the Google account picker limited to the com.google account type, with
                    // no preselected account.
                    Intent googleIntent = AccountPicker.newChooseAccountIntent(
                            null, null,
                            new String[]{"com.google"}, false, null, null, null, null);
                    try {
                        startActivityForResult(googleIntent, GOOGLE_REQUEST_CODE);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, getResources().getString(R.string.signin_google_account_not_supported), Toast.LENGTH_LONG).show();
                    }
                }
            });
            ajq.id(R.id.facebook_sign_in_button).enabled(true).getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception while starting Facebook auth is turned into a not-supported
                    // toast.
                    try {
                        auth_facebook();
                    } catch (Exception e) {
                        Toast.makeText(activity, getResources().getString(R.string.signin_facebook_account_not_supported), Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            // Settings screen for an account that is already signed in.
            viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_sync_settings, null);

            emailField = (EditText)viewRoot.findViewById(R.id.email);

            // Shows the first account's name, the same account firstAccountSettings configures.
            emailField.setText(accounts[0].name);

            logoutButton = (Button) viewRoot.findViewById(R.id.btn_logout);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clears the password field if a sign-in layout set it, then closes the
                    // activity after logout.
                    logout();
                    if(passField != null)
                        passField.setText("");
                    SigninFragment.this.activity.finish();
                }
            });

        }
        return viewRoot;
    }

    public FacebookHandle getFacebookHandle() {
        return handle;
    }

    /**
     * Lets a caller supply the activity directly, for use before or without onAttach.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
