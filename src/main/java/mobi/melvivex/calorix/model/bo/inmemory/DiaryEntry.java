/*
 * Wraps a diary log entry together with the food or exercise item it refers to, and presents the
 * pair as a NamedItem whose name comes from the log.
 */
package mobi.melvivex.calorix.model.bo.inmemory;

import app.db.exercise.CalorieItem;
import app.db.exercise.FoodInfo;
import app.db.exercise.NamedItem;

public class DiaryEntry implements NamedItem {
  private FoodInfo food;
  private CalorieItem exercise;
  private mobi.melvivex.calorix.model.bo.DiaryEntry log;

  public CalorieItem getExercise() {
    return exercise;
  }

  public FoodInfo getFood() {
    return food;
  }

  public mobi.melvivex.calorix.model.bo.DiaryEntry getLog() {
    return log;
  }

  @Override
  public String getName() {
    // Throws NullPointerException if no log has been set.
    return log.getName();
  }

  @Override
  public boolean isCategory() {
    return false;
  }

  @Override
  public boolean isReadOnly() {
    // an entry with neither food nor exercise attached cannot be edited
    NamedItem item = null == food ? exercise : food;
    if (null == item) {
      return true;
    }
    // The answer comes from the food item, or from the exercise item only when no food is set, so
    // food wins when both are present.
    return item.isReadOnly();
  }

  public void setExercise(CalorieItem exercise) {
    this.exercise = exercise;
  }

  public void setFood(FoodInfo food) {
    this.food = food;
  }

  public void setLog(mobi.melvivex.calorix.model.bo.DiaryEntry log) {
    this.log = log;
  }
}
