/*
 * Holds one user's score entry, built from JSON where the user's id, username and level sit in a
 * nested user object and the score, rank or value sit beside it; the nested object and its three
 * keys are required.
 */
package mobi.melvivex.calorix.model.bo.inmemory;

import org.json.JSONObject;

public class UserScore {
  private int user;
  private String username;
  private int userLevel;
  private int value;
  int rank;

  public int getRank() {
    return rank;
  }

  public static UserScore parse(JSONObject json) throws Exception {
    UserScore score = new UserScore();
    JSONObject userJSON = json.getJSONObject("user");
    score.setUser(userJSON.getInt("id"));
    score.setUsername(userJSON.getString("username"));
    score.setUserLevel(userJSON.getInt("level"));
    // Both value and score fill the same field and score is read second, so it wins when both
    // exist: value 5 with score 7 gives 7. With neither key it stays 0.
    if (json.has("value")) score.setValue(json.getInt("value"));
    if (json.has("score")) score.setValue(json.getInt("score"));
    // rank is optional and stays 0 when absent.
    if (json.has("rank")) score.setRank(json.getInt("rank"));
    return score;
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

  /**
   * The int field is widened to float on return, so 7 comes back as 7.0.
   */
  public float getValue() {
    return value;
  }

  public void setRank(int rank) {
    this.rank = rank;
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

  public void setValue(int value) {
    this.value = value;
  }
}
