/*
 * Turns an XML node into a Post. The only field set here is the id, which is parsed from the
 * optional id attribute.
 */
package mobi.melvivex.calorix.util.sync.builder;

import mobi.melvivex.calorix.model.bo.inmemory.Post;
import mobi.melvivex.calorix.util.XmlNodeReader;

import org.w3c.dom.Node;

public class BlogMessageBuilder extends XmlNodeReader<Post> {
    public BlogMessageBuilder(){
    }

    public Post build(Node node) {

        this.node = node;
        Post ret = new Post();

        String idAttr = this.node.getAttributes().getNamedItem("id") != null ?
                this.node.getAttributes().getNamedItem("id").getNodeValue(): null;

        // Without an id attribute the Post keeps its default id. A non-numeric value throws
        // NumberFormatException.
        if (idAttr!=null){
            ret.setId(Integer.parseInt(idAttr));
        }

        return ret;
    }
}
