/*
 * Holds one comment and builds it from a JSON object through the static parse factory; the rest is
 * plain getters and setters. Keys id, time, author and rating are required, so a missing one makes
 * parse throw, while authorid, authorLevel, authorMedals, body and ratable are optional and leave
 * the field at its default when absent.
 */
package mobi.melvivex.calorix.model.bo.inmemory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment {
  int id;
  int author;
  long date;
  String authorName;
  int authorLevel;
  /**
   * Stays null unless the JSON carries authorMedals; an empty array gives an empty list.
   */
  List<Medal> authorMedals;
  String body;
  int rating;
  boolean ratable;
  /**
   * parse does not read this; it stays 0 unless setLevel is called.
   */
  int level;


  /**
   * Required keys are read with get calls, which throw when the key is missing, and optional ones
   * are guarded with has(); nothing is caught here, so any failure leaves the method.
   */
  public static Comment parse(JSONObject json) throws Exception{
    Comment comment = new Comment();
    comment.setId(json.getInt("id"));
    if(json.has("authorid")){
      comment.setAuthor(json.getInt("authorid"));
    }
    comment.setDate(json.getLong("time"));
    comment.setAuthorName(json.getString("author"));
    if(json.has("authorLevel")){
      comment.setAuthorLevel(json.getInt("authorLevel"));
    }
    if(json.has("authorMedals")){
      List<Medal> medals = new ArrayList<Medal>();
      JSONArray medalsJSON = json.getJSONArray("authorMedals");
      for(int i=0; i < medalsJSON.length(); i++){
        JSONObject medalJSON = medalsJSON.getJSONObject(i);
        Medal medal = new Medal();
        medal.setName(medalJSON.getString("title"));
        medal.setUrl(medalJSON.getString("url"));
        // The type arrives as a string and is parsed to int, so a non-numeric value throws
        // NumberFormatException and aborts the whole comment.
        medal.setType(Integer.parseInt(medalJSON.getString("type")));
        medals.add(medal);
      }
      comment.setAuthorMedals(medals);
    }
    if(json.has("body")){
      comment.setBody(json.getString("body"));
    }
    comment.setRating(json.getInt("rating"));
    // True only when the key exists and its value is the string 1; a missing key or another value
    // such as 0 gives false.
    comment.setRatable(json.has("ratable") && "1".equals(json.getString("ratable")));
    return comment;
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

  public String getBody() {
    return body;
  }

  public long getDate() {
    return date;
  }

  public int getId() {
    return id;
  }

  public int getLevel() {
    return level;
  }

  public int getRating() {
    return rating;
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

  public void setBody(String body) {
    this.body = body;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public void setRatable(boolean ratable) {
    this.ratable = ratable;
  }

  public void setRating(int rating) {
    this.rating = rating;
  }
}
