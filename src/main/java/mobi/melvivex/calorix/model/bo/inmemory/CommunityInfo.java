/*
 * Holds a community's descriptive data, filled from JSON by the static parse factory, plus int and
 * byte constants for roles, access modes, list filters and sort orders. parse requires id,
 * category, date, posted_date, slogan, subject, url and scount and throws if any is missing, while
 * author, authorName and authorLevel are optional and keep their defaults when absent. The name
 * field is not read from JSON and stays null unless setName is called.
 */
package mobi.melvivex.calorix.model.bo.inmemory;

import org.json.JSONObject;

public class CommunityInfo {

  private int author;
  private String authorName;
  private int authorLevel;
  private long date;
  /**
   * The explicit 0 matches the int default; parse overwrites it with the JSON id.
   */
  private int id = 0;
  private int category;
  private String slogan;
  private String subject;
  private String name;
  private int readAccessType = READER;
  private int writeAccessType = READER;
  private long postedDate;
  private String url;
  private int subscriberCount;


  public static CommunityInfo parse(JSONObject json) throws Exception {
    CommunityInfo result = new CommunityInfo();
    result.setId(json.getInt("id"));
    if (json.has("author")) {
      result.setAuthor(json.getInt("author"));
    }
    if (json.has("authorName")) {
      result.setAuthorName(json.getString("authorName"));
    }
    if (json.has("authorLevel")) {
      result.setAuthorLevel(json.getInt("authorLevel"));
    }
    result.setCategory(json.getInt("category"));
    result.setDate(json.getLong("date"));
    result.setPostedDate(json.getLong("posted_date"));
    result.setSlogan(json.getString("slogan"));
    result.setSubject(json.getString("subject"));
    result.setUrl(json.getString("url"));
    // The subscriber count comes from the short key scount.
    result.setSubscriberCount(json.getInt("scount"));
    return result;
  }

  public int getAuthor() {
    return author;
  }

  public int getAuthorLevel() {
    return authorLevel;
  }

  public String getAuthorName() {
    return authorName;
  }

  public int getCategory() {
    return category;
  }

  public long getDate() {
    return date;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public long getPostedDate() {
    return postedDate;
  }

  public String getSlogan() {
    return slogan;
  }

  public String getSubject() {
    return subject;
  }

  public int getSubscriberCount() {
    return subscriberCount;
  }

  public String getUrl() {
    return url;
  }

  public void setAuthor(int author) {
    this.author = author;
  }

  public void setAuthorLevel(int authorLevel) {
    this.authorLevel = authorLevel;
  }

  public void setAuthorName(String authorName) {
    this.authorName = authorName;
  }

  public void setCategory(int category) {
    this.category = category;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPostedDate(long postedDate) {
    this.postedDate = postedDate;
  }

  public void setSlogan(String slogan) {
    this.slogan = slogan;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setSubscriberCount(int subscriberCount) {
    this.subscriberCount = subscriberCount;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Role values run from NONE at 0 up to OWNER at 4.
   */
  public static final int NONE = 0;
  public static final int READER = 1;
  public static final int WRITER = 2;
  public static final int ADMIN = 3;
  public static final int OWNER = 4;
  /**
   * This group reuses 0 to 3, so NOBODY equals NONE and ALL equals READER as numbers; an int alone
   * does not tell which group it belongs to. BANNED is -1, outside both ranges.
   */
  public static final int NOBODY = 0;
  public static final int ALL = 1;
  public static final int ADMINS  = 2;
  public static final int SELECTED = 3;
  public static final int BANNED  = -1;

  /**
   * Filter and order codes are bytes, kept apart from the int groups above.
   */
  public static final byte FILTER_ALL = 0;
  public static final byte FILTER_MY = 1;
  public static final byte FILTER_SUBSCRIBED = 2;

  public static final byte ORDER_UPDATED = 0;
  public static final byte ORDER_POPULAR = 1;

}
