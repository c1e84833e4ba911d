/*
 * A plain in-memory holder with no database mapping; an unset id, avatar or level reads 0 and an
 * unset username reads null.
 */
package mobi.melvivex.calorix.model.bo.inmemory;

/**
 * A user in a user list: id, name, avatar and level.
 */
public class UserItem {
  private int id;
  private String username;
  private int avatar;
  private int level;

  public int getAvatar() {
    return avatar;
  }

  public int getId() {
    return id;
  }

  public int getLevel() {
    return level;
  }

  public String getUsername() {
    return username;
  }

  public void setAvatar(int avatar) {
    this.avatar = avatar;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public void setUsername(String username) {
    this.username = username;
  }
}
