/*
 * Opens blog search only when an account exists and the application session is present and valid;
 * otherwise it starts SigninActivity instead. The check runs in onResume, so it is made again each
 * time the screen returns to the foreground, and each passing check builds a new
 * BlogSearchFragment. Speech recognition results that arrive with VOICE_REQUEST_CODE are offered
 * in a single-choice dialog. The phrase the user picks is passed to the current fragment's
 * doSearch.
 */
package mobi.melvivex.calorix.ui.activity.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.search.BlogSearchFragment;

public class BlogSearchActivity extends BaseActivity {
	/**
	 * onActivityResult matches on this request code to tell speech results apart from other
	 * results.
	 */
	public static final int VOICE_REQUEST_CODE = 1234; 
	
	BlogSearchFragment fragment;
	
	public BlogSearchActivity() {
		super(R.string.blog_search_title);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == VOICE_REQUEST_CODE && resultCode == RESULT_OK ) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			
			final String[] items = new String[ matches.size() ];
			
			int index = 0;
			for ( String m : matches ) {
				items[index++] = m;
			}
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.search_voice_perhaps_you_had_in_mind);
	        // -1 leaves no phrase preselected. A tap dismisses the dialog and searches at once.
	        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String item = items[which];
					
					dialog.dismiss();
					// Uses the fragment built in the most recent onResume.
					fragment.doSearch(item);
				}
			});
	        AlertDialog alert = builder.create();
	        alert.show();
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.content_frame);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = null;
		Bundle extra = new Bundle();

		if ( AccountAuthenticatorService.hasAccount(this) && CalorixApplication.getInstance().session != null && CalorixApplication.getInstance().session.isValid() ) {
			getSlidingMenu().setTouchModeAbove( 0 );
			
			// The layout is set again and the fragment replaced on every resume, so a new fragment
			// takes over content_frame each time.
			setContentView(R.layout.content_frame);
			
			fragment = new BlogSearchFragment();
	        fragment.setActivity(this);
	        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	        
		} else {
			intent = new Intent(this, SigninActivity.class);
			// The sign-in intent carries an empty extras bundle.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(extra);
			startActivity(intent);
		}		
	}
}
