package mobi.melvivex.calorix.model.bo.inmemory;

/**
 * Whether a chat peer is available (online) now.
 */
public class Presence {
  private boolean available;

  public Presence(boolean available) {
    this.available = available;
  }

  public boolean isAvailable() {
    return available;
  }
}
