/*
 * Turns an XML node into a Comment. The only field set here is the id, which is taken from the
 * optional id attribute.
 */
package mobi.melvivex.calorix.util.sync.builder;

import mobi.melvivex.calorix.model.bo.inmemory.Comment;
import mobi.melvivex.calorix.util.XmlNodeReader;

import org.w3c.dom.Node;

public class CommentBuilder extends XmlNodeReader<Comment> {
    public CommentBuilder(){
    }

    public Comment build(Node node) {

        this.node = node;
        Comment ret = new Comment();

        String idAttr = this.node.getAttributes().getNamedItem("id") != null ?
                this.node.getAttributes().getNamedItem("id").getNodeValue(): null;

        // A missing id attribute leaves the default id. A non-numeric id throws
        // NumberFormatException.
        if (idAttr!=null){
            ret.setId(Integer.parseInt(idAttr));
        }

        return ret;
    }
}
