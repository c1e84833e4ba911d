/*
 * Holds one blog post and builds it from a JSON object through the static parse factory, alongside
 * int constants for moderation status, visibility and sort order. Keys id, author, blog, date,
 * commented_date, rating, comments, unread_comments and bookmarks are required and a missing one
 * makes parse throw. blogName, subject, source, mood, music and desire default to an empty string
 * when absent, while body, cut fields, guid, authorName and medals stay null. Getters and setters
 * are plain field access.
 */
package mobi.melvivex.calorix.model.bo.inmemory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Post {
  int id;
  String authorName;
  int authorLevel;
  int author;
  String guid;
  int blog;
  String blogName;
  long date;
  long commentedDate;
  List<Medal> authorMedals;
  String body;
  String cutBody;
  String cutName;
  String subject;
  String source;
  String mood;
  String music;
  String desire;
  int rating;
  boolean ratable;
  int comments;
  int unreadComments;
  int bookmarks;
  /**
   * When the JSON omits status or vis these stay 0, which equals UNKNOWN and PUBLIC in the
   * constants below.
   */
  private int status;
  private int visibility;
  /**
   * parse never sets this, so a parsed post reports false until setBookmarked is called.
   */
  boolean bookmarked;


  public static Post parse(JSONObject json) throws Exception {
    Post post = new Post();
    post.setId(json.getInt("id"));
    // authorName is taken only when author is also present; the required author read a few lines
    // below throws if author is missing.
    if (json.has("author") && json.has("authorName")) {
      post.setAuthorName(json.getString("authorName"));
    }
    if (json.has("authorLevel")) {
      post.setAuthorLevel(json.getInt("authorLevel"));
    }
    post.setAuthor(json.getInt("author"));
    if (json.has("guid")) {
      post.setGuid(json.getString("guid"));
    }
    post.setBlog(json.getInt("blog"));
    // A missing blogName becomes an empty string rather than null.
    post.setBlogName(json.has("blogName") ? json.getString("blogName") : "");
    post.setDate(json.getLong("date"));
    post.setCommentedDate(json.getLong("commented_date"));
    if (json.has("authorMedals")) {
      List<Medal> authorMedals = new ArrayList<Medal>();
      JSONArray medals = json.getJSONArray("authorMedals");
      for (int i = 0; i < medals.length(); i++) {
        JSONObject medalJSON = medals.getJSONObject(i);
        Medal medal = new Medal();
        medal.setName(medalJSON.getString("title"));
        medal.setUrl(medalJSON.getString("url"));
        // The type is parsed from a string; a non-numeric value throws NumberFormatException and
        // fails the whole parse.
        medal.setType(Integer.parseInt(medalJSON.getString("type")));
        authorMedals.add(medal);
      }
      post.setAuthorMedals(authorMedals);
    }
    if (json.has("body")) {
      post.setBody(json.getString("body"));
    }
    if (json.has("cut_body")) {
      post.setCutBody(json.getString("cut_body"));
    }
    if (json.has("cut_name")) {
      post.setCutName(json.getString("cut_name"));
    }
    // These five text fields fall back to an empty string when their key is absent.
    post.setSubject(json.has("subject") ? json.getString("subject") : "");
    post.setSource(json.has("source") ? json.getString("source") : "");
    post.setMood(json.has("mood") ? json.getString("mood") : "");
    post.setMusic(json.has("music") ? json.getString("music") : "");
    post.setDesire(json.has("desire") ? json.getString("desire") : "");
    post.setRating(json.getInt("rating"));
    // Only the presence of the vote key matters; its value is not read, so even a vote of 0 gives
    // true.
    post.setRatable(json.has("vote"));
    post.setComments(json.getInt("comments"));
    post.setUnreadComments(json.getInt("unread_comments"));
    post.setBookmarks(json.getInt("bookmarks"));
    // The JSON key vis fills visibility; when absent it keeps its default 0.
    if (json.has("vis")) {
      post.setVisibility(json.getInt("vis"));
    }
    if (json.has("status")) {
      post.setStatus(json.getInt("status"));
    }
    return post;
  }

  public int getAuthor() {
    return author;
  }

  public int getAuthorLevel() {
    return authorLevel;
  }

  public List<Medal> getAuthorMedals() {
    return authorMedals;
  }

  public String getAuthorName() {
    return authorName;
  }

  public int getBlog() {
    return blog;
  }

  public String getBlogName() {
    return blogName;
  }

  public String getBody() {
    return body;
  }

  public int getBookmarks() {
    return bookmarks;
  }

  public long getCommentedDate() {
    return commentedDate;
  }

  public int getComments() {
    return comments;
  }

  public String getCutBody() {
    return cutBody;
  }

  public String getCutName() {
    return cutName;
  }

  public long getDate() {
    return date;
  }

  public String getDesire() {
    return desire;
  }

  public String getGuid() {
    return guid;
  }

  public int getId() {
    return id;
  }

  public String getMood() {
    return mood;
  }

  public String getMusic() {
    return music;
  }

  public int getRating() {
    return rating;
  }

  public String getSource() {
    return source;
  }

  public int getStatus() {
    return status;
  }

  public String getSubject() {
    return subject;
  }

  public int getUnreadComments() {
    return unreadComments;
  }

  public int getVisibility() {
    return visibility;
  }

  public boolean isBookmarked() {
    return bookmarked;
  }

  public boolean isRatable() {
    return ratable;
  }

  public void setAuthor(int author) {
    this.author = author;
  }

  public void setAuthorLevel(int authorLevel) {
    this.authorLevel = authorLevel;
  }

  public void setAuthorMedals(List<Medal> authorMedals) {
    this.authorMedals = authorMedals;
  }

  public void setAuthorName(String authorName) {
    this.authorName = authorName;
  }

  public void setBlog(int blog) {
    this.blog = blog;
  }

  public void setBlogName(String blogName) {
    this.blogName = blogName;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setBookmarked(boolean bookmarked) {
    this.bookmarked = bookmarked;
  }

  public void setBookmarks(int bookmarks) {
    this.bookmarks = bookmarks;
  }

  public void setCommentedDate(long commentedDate) {
    this.commentedDate = commentedDate;
  }

  public void setComments(int comments) {
    this.comments = comments;
  }

  public void setCutBody(String cutBody) {
    this.cutBody = cutBody;
  }

  public void setCutName(String cutName) {
    this.cutName = cutName;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public void setDesire(String desire) {
    this.desire = desire;
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setMood(String mood) {
    this.mood = mood;
  }

  public void setMusic(String music) {
    this.music = music;
  }

  public void setRatable(boolean ratable) {
    this.ratable = ratable;
  }

  public void setRating(int rating) {
    this.rating = rating;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setUnreadComments(int unreadComments) {
    this.unreadComments = unreadComments;
  }

  public void setVisibility(int visibility) {
    this.visibility = visibility;
  }

  /**
   * Status codes span -2 to 2, with DRAFT and DECLINED below UNKNOWN.
   */
  public static final int ON_MODERATION = 2;
  public static final int APPROVED = 1;
  public static final int DECLINED = -1;
  public static final int UNKNOWN = 0;
  public static final int DRAFT = -2;

  /**
   * Visibility codes run 0 to 3, from PUBLIC to PRIVATE.
   */
  public static final int PUBLIC = 0;
  public static final int USERS = 1;
  public static final int FRIENDS = 2;
  public static final int PRIVATE = 3;

  /**
   * Sort codes 0 to 6: the first four by rating, the last three by date.
   */
  public static final int SORT_BY_DAY_RATING = 0;
  public static final int SORT_BY_WEEK_RATING = 1;
  public static final int SORT_BY_MONTH_RATING = 2;
  public static final int SORT_BY_RATING = 3;
  public static final int SORT_BY_DATE_DESC = 4;
  public static final int SORT_BY_DATE = 5;
  public static final int SORT_BY_COMMENTED_DATE = 6;


}
