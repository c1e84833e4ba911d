/*
 * Holds a user's id, name, level and a float value, read from a flat JSON object by the static
 * parse factory; all four keys are required, so a missing one makes parse throw.
 */
package mobi.melvivex.calorix.model.bo.inmemory;

import org.json.JSONObject;

public class UserValue {
  private int user;
  private String username;
  private int userLevel;
  private float value;

  public static UserValue parse(JSONObject json) throws Exception {
    UserValue userValue = new UserValue();
    userValue.setUser(json.getInt("user"));
    userValue.setUsername(json.getString("username"));
    userValue.setUserLevel(json.getInt("userLevel"));
    // The double from getDouble is narrowed to float, so digits beyond about seven significant
    // places are lost.
    userValue.setValue((float) json.getDouble("value"));
    return userValue;
  }

  public int getUser() {
    return user;
  }

  public int getUserLevel() {
    return userLevel;
  }

  public String getUsername() {
    return username;
  }

  public float getValue() {
    return value;
  }

  public void setUser(int user) {
    this.user = user;
  }

  public void setUserLevel(int userLevel) {
    this.userLevel = userLevel;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setValue(float value) {
    this.value = value;
  }

}
