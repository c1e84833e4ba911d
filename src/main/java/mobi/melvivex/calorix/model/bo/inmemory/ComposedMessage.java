package mobi.melvivex.calorix.model.bo.inmemory;

/**
 * The chat message being written: its text and the time composing began.
 */
public class ComposedMessage {
  private final long time = System.currentTimeMillis();
  private String body;

  public String getBody() {
    return body;
  }

  public long getTime() {
    return time;
  }

  public void setBody(String body) {
    this.body = body;
  }
}
