/*
 * Exposes an account authenticator for the "mobi.melvivex.calorix.account" type to the system
 * account manager through onBind, and offers static helpers to create, test for and remove that
 * account. addAccount never creates an account itself: it returns an intent for a fail screen when
 * one already exists, or for the sign-in screen otherwise, and passes the response object along in
 * that intent. When sign-in finishes, sendAddAccountResult creates the account and reports its
 * name and type back through that response. getAuthToken likewise returns an intent to a prompt
 * screen instead of a token. One Authenticator instance is kept in a static field and reused
 * across binds.
 */
package mobi.melvivex.calorix.service.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import mobi.melvivex.calorix.ui.activity.account.AccountAccessPromptActivity;
import mobi.melvivex.calorix.ui.activity.account.AccountFailActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.util.Md5Hasher;

public class AccountAuthenticatorService extends Service {
	/**
	 * Created lazily by getAuthenticator and shared by every bind; it keeps the context of the
	 * service instance that first created it.
	 */
	private static Authenticator authenticator;
	
	/**
	 * Set as the action of the sign-in intent built by addAccount.
	 */
	public static String loginAction = "mobi.melvivex.calorix.sync.LOGIN";

	private static class Authenticator extends AbstractAccountAuthenticator {
		private Context ctx;
		
		/**
		 * The apikey becomes the account name, and the apisecret, hashed with Md5Hasher, is stored
		 * as the account password; the returned bundle holds name and type when
		 * addAccountExplicitly reports success and is null otherwise, for example when an account
		 * with that name already exists.
		 */
		public static Bundle createAccountBundle(Context ctx, String apikey, String apisecret) {
			Log.d("CalorixAccountService", "addAccount");
			
			Account account = new Account(apikey, "mobi.melvivex.calorix.account");
		    		    
		    AccountManager accountManager = AccountManager.get(ctx);
	        
		    apisecret = Md5Hasher.getInstance().hash(apisecret);
		    
			boolean accountCreated = accountManager.addAccountExplicitly(account, apisecret, null);
			
			Bundle reply = null;
			
            if (accountCreated) {
                reply = new Bundle();
                reply.putString(AccountManager.KEY_ACCOUNT_NAME  , account.name);
                reply.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            }

			return reply;
		}        
        
        /**
         * True when at least one account of this type is registered; the null check guards the
         * array before its length is read.
         */
        public static Boolean hasAccount(Context ctx) {
        	Log.d("CalorixAccountService", "hasAccount");
        	
 		    AccountManager accountManager = AccountManager.get(ctx);
 		    
 		    Account[] accounts = accountManager.getAccountsByType("mobi.melvivex.calorix.account");
        	
 		    return accounts != null && accounts.length > 0;
        }
        
        /**
         * Removal is requested for each account of this type with no callback or handler, so the
         * method can return before the removals have finished.
         */
        public static void removeAllAccounts(Context ctx) {
        	Log.d("CalorixAccountService", "removeAccount");
        	
        	AccountManager accountManager = AccountManager.get(ctx);
        	
        	Account[] accounts = accountManager.getAccountsByType("mobi.melvivex.calorix.account");
        	
        	for(Account acc: accounts) {
        		accountManager.removeAccount(acc, null, null);
        	}
        }
        
		public Authenticator(Context context) {
			super(context);
			ctx = context;
		}

		/**
		 * Only response is used; each branch returns a bundle holding just KEY_INTENT, so the
		 * account manager launches that activity, and the response travels inside the intent so
		 * the launched screen can later send the result.
		 */
		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response,
				String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options)
				throws NetworkErrorException {
			Log.d("CalorixAccountService", "addAccount");
			
			// Only one account of this type is allowed, so with one present the fail screen is
			// shown instead of sign-in.
			if(hasAccount(ctx)) {
				Bundle reply = new Bundle();
				
				Intent i = new Intent(ctx, AccountFailActivity.class);
				
				i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
				reply.putParcelable(AccountManager.KEY_INTENT, i);
				
				return reply;
			} else {
				Bundle reply = new Bundle();
				
				Intent i = new Intent(ctx, SigninActivity.class);
				i.setAction(loginAction);
				i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
				reply.putParcelable(AccountManager.KEY_INTENT, i);
				
				return reply;
			}
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse arg0,
				Account arg1, Bundle arg2) {
			// No credential check is made; the call is only logged before null is returned.
			Log.d("CalorixAccountService", "confirmCredentials");
			Log.i(AccountAuthenticatorService.class.getSimpleName(), "confirmCredentials");
			return null;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse arg0,
				String accountType) {
			Log.d(AccountAuthenticatorService.class.getSimpleName(), "editProperties");
			Log.e("CalorixAccountService", "editProperties");
			return null;
		}

		/**
		 * A token is computed as the hash of the trimmed, lower-cased account name followed by the
		 * stored password, then placed in an intent for AccountAccessPromptActivity with the name
		 * and the api_key and api_secret strings from data; data and account must be non-null
		 * because both are dereferenced.
		 */
		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response,
				Account account, String authTokenType, Bundle data)
				throws NetworkErrorException {
			Log.d("CalorixAccountService", "getAuthToken");
			
			
 		    AccountManager accountManager = AccountManager.get(ctx);
 		    
 		    // For example, " User@Mail " becomes "user@mail" before the password is appended.
 		    String username = account.name.toLowerCase().trim();
 		    String password = accountManager.getPassword(account);
 		    
 		    String authToken = Md5Hasher.getInstance().hash(username + password);
 		    
 		    Bundle reply = new Bundle();
 		    
 		    Intent i = new Intent(ctx, AccountAccessPromptActivity.class);
 			i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            i.putExtra("api_key", data.getString("api_key"));
            i.putExtra("api_secret", data.getString("api_secret"));
 		    i.putExtra("user", username);
 		    i.putExtra("authToken", authToken);
 		    reply.putParcelable(AccountManager.KEY_INTENT, i);
 		    
 		    return reply;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			Log.d("CalorixAccountService", "getAuthTokenLabel");
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response,
				Account account, String[] features)
				throws NetworkErrorException {
			Log.d(AccountAuthenticatorService.class.getSimpleName(), "hasFeatures: " + features);
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response,
				Account account, String authTokenType, Bundle options) {
			Log.d(AccountAuthenticatorService.class.getSimpleName(), "updateCredentials");
			return null;
		}
	}

	/**
	 * Returns the shared instance, creating it on the first call with this service as its context.
	 */
	private Authenticator getAuthenticator() {
		Log.d("CalorixAccountService", "getAuthenticator");
		if (authenticator == null)
			authenticator = new Authenticator(this);
		return authenticator;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("CalorixAccountService", "onBind");
		
		IBinder ret = null;
		
		// Only a bind for the authenticator intent action gets the authenticator's binder, and any
		// other action yields null; the intent must carry an action, since equals is called on it.
		if (intent.getAction().equals(
				android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
			ret = getAuthenticator().getIBinder();
		return ret;
	}

	/**
	 * p must be the AccountAuthenticatorResponse passed through the addAccount intent, or null.
	 * The account is created with email as its name and accessToken as its secret, and the bundle,
	 * which is null when the account was not added, is sent through the response when one is
	 * given.
	 */
	public static void sendAddAccountResult(Context ctx, String email, String accessToken, Parcelable p) {
		Log.d("CalorixAccountService", "addAccount");
		
		AccountAuthenticatorResponse response = (AccountAuthenticatorResponse) p;
		
		Bundle bundle = Authenticator.createAccountBundle(ctx, email, accessToken);
		
		if (response != null) {
		    //Notify calling activity that account has been added
		    response.onResult(bundle);
		}
	}
	
	public static Boolean hasAccount(Context ctx) {
		return Authenticator.hasAccount(ctx);
	}
	
	/**
	 * Removes every account of this type, not just one.
	 */
	public static void removeAccount(Context ctx) {
		Authenticator.removeAllAccounts(ctx);
	}
}
