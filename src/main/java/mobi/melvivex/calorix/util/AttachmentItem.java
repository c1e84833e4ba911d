/*
 * Holds one dialog row: a payload, which is a String or an Intent, plus image, link and intent
 * flags; all false marks a header.
 */
package mobi.melvivex.calorix.util;

public class AttachmentItem {
		boolean value;
		boolean image;
		Object link;
		boolean intent;
		
		public AttachmentItem(Object linkss, boolean img, boolean lnk, boolean ttnt){
			this.value = lnk;
			this.image = img;
			this.link = linkss;
			this.intent = ttnt;
		}
		
		public Object getValue(){
			return link;
		}
		public boolean isImage(){
			return image;
		}
		public boolean isIntent(){
			return intent;
		}
		public boolean isLink(){
			return value;
		}
	}
