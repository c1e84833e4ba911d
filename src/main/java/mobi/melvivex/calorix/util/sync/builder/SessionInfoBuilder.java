/*
 * Decides whether the session's user is on trial. The user child's optional trial child settles it
 * through the text of its expired child.
 */
package mobi.melvivex.calorix.util.sync.builder;

import mobi.melvivex.calorix.util.XmlNodeReader;
import mobi.melvivex.calorix.util.XmlResponseParser;
import mobi.melvivex.calorix.util.sync.entity.SessionInfo;

import org.w3c.dom.Node;

public class SessionInfoBuilder extends XmlNodeReader<SessionInfo> {
    @Override
    public SessionInfo build(Node node) {
        boolean trial = false;

        this.node = node;
        Node user = XmlResponseParser.getChild(this.node, "user");
        Node trialNode = XmlResponseParser.getChild(user, "trial");
        if (trialNode != null) {
            String expired = XmlResponseParser.getChildText(trialNode, "expired");
            // Any expired text other than exactly 0 makes trial true. Without a trial node, trial
            // stays false.
            trial = !expired.contentEquals("0");
        }

        return new SessionInfo(trial);
    }
}
