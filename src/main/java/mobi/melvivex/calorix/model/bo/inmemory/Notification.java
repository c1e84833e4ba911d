/*
 * Plain holder for a notification: a long uid, sender and recipient ints, and a notify string,
 * with two string constants naming notify states.
 */
package mobi.melvivex.calorix.model.bo.inmemory;

public class Notification {
  private long uid;
  private int from;
  private int to;
  private String notify;

  public int getFrom() {
    return from;
  }

  public String getNotify() {
    return notify;
  }

  public int getTo() {
    return to;
  }

  public long getUid() {
    return uid;
  }

  public void setFrom(int from) {
    this.from = from;
  }

  public void setNotify(String notify) {
    this.notify = notify;
  }

  public void setTo(int to) {
    this.to = to;
  }

  public void setUid(long uid) {
    this.uid = uid;
  }


  /**
   * Candidate values for notify; setNotify accepts any string, so nothing here enforces them.
   */
  public final static String NOTIFY_VIEWED = "viewed";
  public final static String NOTIFY_DELIVERED  = "delivered";
}
