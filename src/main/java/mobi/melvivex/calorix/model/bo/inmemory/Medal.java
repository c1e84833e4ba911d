package mobi.melvivex.calorix.model.bo.inmemory;

/**
 * A medal shown beside an author: its title, picture URL and type (the type names the medal's
 * picture on the server).
 */
public class Medal {
  private String name;
  private String url;
  private int type;

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public String getUrl() {
    return url;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
