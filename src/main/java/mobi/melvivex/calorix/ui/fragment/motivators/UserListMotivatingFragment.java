/*
 * Fills the shared user list with the users who follow the signed-in user. It uses the current
 * session's user id and session key.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import org.json.JSONArray;

public class UserListMotivatingFragment extends UserListFragment {

    protected static final String TAG = "MotivatingListFragment";

    @Override
    protected JSONArray getUsers() throws Exception, WSError {
        // Called on UserListFragment's background thread, so the blocking web call is allowed
        // here.
        CalorixWebApi server = ServiceLocator.getService();
        String sessionKey = CalorixApplication.getInstance().session.getKey();
        return server.getFollowers(CalorixApplication.getInstance().session.getUserId(), sessionKey);
    }
}
