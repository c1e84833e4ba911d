/*
 * Binds a mixed list of named items (empty-result rows, database groups, categories and folders,
 * foods, bookmarks, exercises and diary entries) to list rows, picking a layout for each item type
 * in getView. The constructor loads the four nutrient display settings once. When subcategories
 * are shown, it also caches the item groups by id, so each food row can be prefixed with its
 * source group's name. getView reads these shared fields for every row: a null setting hides that
 * nutrient, a zero colour falls back to a resource colour, and food icons come from a local
 * picture or from the service URL. Failures in either method are logged, not thrown.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Bookmark;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.bo.Exercise;
import mobi.melvivex.calorix.model.bo.ExtendedFood;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.inmemory.DiaryEntry;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.list.NoItemsRow;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.sync.entity.Session;

import app.db.exercise.CalorieItem;
import app.db.exercise.FoodInfo;
import app.db.exercise.ItemGroup;
import app.db.exercise.NamedItem;
import app.db.exercise.StatsRepository;

public class DBEntityAdapter extends ArrayAdapter<NamedItem> {
	protected static final String TAG = "DBEntityAdapter";
	/**
	 * Item groups keyed by id. The map is only built when showSubcategories is true, so it stays
	 * null otherwise and is read only inside showSubcategories branches.
	 */
	HashMap<Integer, ItemGroup> cacheDB;
	Activity activity;
	/**
	 * androidQuery inflates rows, and itemQuery is recycled onto each inflated row to set its
	 * child views.
	 */
	AQuery androidQuery;
	AQuery itemQuery;

	/**
	 * Per-nutrient display settings, loaded once in the constructor. In getView a null setting
	 * hides that nutrient's view (bookmark and food rows), and a colour of 0 means the matching
	 * resource colour is used.
	 */
	NutrientSetting calorieSettings;
	NutrientSetting fatSettings;
	NutrientSetting proteinSettings;
	NutrientSetting carbsSettings;
	/**
	 * Shared by every remote icon request, so all icons get the same cropping and caching.
	 */
	com.androidquery.callback.ImageOptions options;
	boolean showSubcategories;
	/**
	 * Keeps at most one fraction digit, so an exercise burn of 33.64 is shown as 33.6.
	 */
	NumberFormat format;

	public DBEntityAdapter(Activity context, boolean showSubcategories) {
		super(context, R.layout.list_item_food, new ArrayList<NamedItem>());
		try {
			this.activity = context;
			this.showSubcategories = showSubcategories;
			format = NumberFormat.getInstance();
			format.setMaximumFractionDigits(1);
			// Food ids are mapped onto these group ids in getView by dividing by 100000.
			if (showSubcategories) {
				cacheDB = new HashMap<Integer, ItemGroup>();
				List<ItemGroup> databases = CalorixApplication.getInstance()
						.getDatabases();
				for (ItemGroup igroup : databases) {

					cacheDB.put(igroup.getId(), igroup);
				}

			}

			StatsRepository repo = CalorixApplication.getInstance()
					.getNutrientSettingsDb();
			// Types 0 to 3 go to calories, protein, fat and carbs in that order. An SQLException
			// part way leaves the later fields null: failing at type 2 keeps calories and protein
			// but hides fat and carbs.
			try {
				calorieSettings = repo
						.findByType(0);
				proteinSettings = repo
						.findByType(1);
				fatSettings = repo.findByType(2);
				carbsSettings = repo
						.findByType(3);
			} catch (SQLException e1) {
				Log.e(TAG, "Couldn't load calories settings", e1);
			}
		} catch (Throwable e) {
			// Any other failure is only logged, and the AQuery helpers below are still created so
			// getView can run.
			Log.e(TAG, "Constructor failed", e);
		}
		androidQuery = new AQuery(context);
		itemQuery = new AQuery(context);
		options = new com.androidquery.callback.ImageOptions();
		// In AQuery a ratio of 1 makes the image height equal its width, so icons are shown
		// square; results are cached both in memory and on disk.
		options.ratio = 1f;
		options.anchor = Float.MAX_VALUE;
		options.fileCache = true;
		options.memCache = true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Starts as the recycled view, so a null item, an unhandled item type or an early
		// exception returns convertView unchanged.
		View row = convertView;
		Resources res = activity.getResources();
		try {
			NamedItem section = getItem(position);
			if (section != null) {
				if (section instanceof NoItemsRow) {
					// AQuery's inflate reuses the recycled view when it was inflated from the same
					// layout, otherwise it inflates a new one; this lets different row types share
					// one list.
					row = androidQuery.inflate(convertView,
							R.layout.list_item_not_found, parent);
				} else if (section instanceof ItemGroup) {
					row = androidQuery.inflate(convertView, R.layout.list_item_food_db,
							parent);
					itemQuery.recycle(row).id(R.id.category_name)
							.text(section.getName());
				} else {
				// Categories and folders share the category layout, and a Folder shows its short
				// name instead of its full name.
				if (section.isCategory()) {
					row = androidQuery.inflate(convertView,
							R.layout.list_item_food_category, parent);
					itemQuery.recycle(row)
							.id(R.id.category_name)
							.text(section instanceof Folder ? ((Folder) section)
									.getShortName() : section
									.getName());
				}

				if (!section.isCategory()) {
					if (section instanceof FoodInfo) {
						FoodInfo food = (FoodInfo) section;

						// row still equals convertView here, because the category branch above was
						// skipped for non-category items.
						row = androidQuery.inflate(row, R.layout.list_item_food,
								parent);
						AQuery q = itemQuery.recycle(row);
						q.id(R.id.bookmark_name).text(section.getName());

						// When a calorie setting exists, the calories view is made visible again,
						// since a recycled row may have had it hidden; a colour of 0 selects
						// R.color.calories.
						if (calorieSettings != null) {
							q.id(R.id.calories)
									.text(DisplayUtils.caloriesForPortion(
											getContext(), food, -1)).visible()
									.getTextView()
									.setTextColor(
											calorieSettings.getColor() == 0 ? res
													.getColor(R.color.calories)
													: calorieSettings
															.getColor());

						} else {
							q.id(R.id.calories).gone();
						}

						q.id(R.id.measure).text(
								DisplayUtils.describeMeasureShort(food,
										getContext(), -1));

						if (carbsSettings != null) {
							q.id(R.id.carb)
									.text(res.getString(R.string.carbs_label)
											+ " "
											+ DisplayUtils.formatPortionWeight(
													getContext(),
													food.getCarbohydrate(),
													food, -1)).getTextView()
									.setTextColor(
											carbsSettings.getColor() == 0 ? res
													.getColor(R.color.carbs)
													: carbsSettings.getColor());
						} else
							q.id(R.id.carb).gone();

						if (fatSettings != null) {
							q.id(R.id.fat)
									.text(res.getString(R.string.fat_label)
											+ " "
											+ DisplayUtils.formatPortionWeight(
													getContext(),
													food.getFat(), food, -1))
									.getTextView()
									.setTextColor(
											fatSettings.getColor() == 0 ? res
													.getColor(R.color.fat)
													: fatSettings.getColor());
						} else
							q.id(R.id.fat).gone();

						if (proteinSettings != null) {
							q.id(R.id.protein)
									.text(res.getString(R.string.protein_label)
											+ " "
											+ DisplayUtils.formatPortionWeight(
													getContext(),
													food.getProtein(), food, -1))
									.getTextView()
									.setTextColor(
											proteinSettings.getColor() == 0 ? res
													.getColor(R.color.protein)
													: proteinSettings.getColor());
						} else
							q.id(R.id.protein).gone();

						// The label is the source group name plus "/" and the food's category. For
						// example, a food with id 1234567 in category "Fruit" gets group 12's name
						// followed by "/Fruit".
						if (showSubcategories) {
							String label = "";

							if (!(food instanceof ExtendedFood)) {
								// Ids above 500000 keep the group id in the digits above the last
								// five, so 1234567 / 100000 = 12. An unknown group gives no
								// prefix. Ids up to and including 500000 get the user database
								// title.
								if (food.getId() > 500000) {
									int dbId = food.getId() / 100000;
									ItemGroup rec = cacheDB.get(dbId);
									if (rec != null) {
										label = rec.getName() + "/";
									}
								} else {
									// user db
									label = res.getString(R.string.db_mydb_title)
											+ "/";
								}

							}

							if (food.getCategory() != null) {
								label += food.getCategory();
							}

							q.id(R.id.subcategory).visible().text(label);
						}

						// Both rating views are hidden first, so a recycled row does not keep an
						// earlier item's rating. Only a non-zero rating is shown: 3 appears as
						// "+3" and -2 as "-2".
						q.id(R.id.posrating).gone();
						q.id(R.id.negrating).gone();
						if (food instanceof ExtendedFood) {
							if (((ExtendedFood) food).getRating() != 0) {
								int rating = ((ExtendedFood) food).getRating();

								if (rating > 0) {
									q.id(R.id.posrating).visible()
											.text("+" + Integer.toString(rating));
								} else {
									q.id(R.id.negrating).visible()
											.text(Integer.toString(rating));
								}
							}
						}

						String guid = food.getGUID();
						// GUIDs starting with "dev:" are handled as Food. With a picture, the
						// local URI is decoded with downsampling against 1024. Without one, the
						// icon is fetched from the service using the user id and creation value,
						// and it is left unset when there is no session or user id.
						if (guid.startsWith("dev:")) {
							if (((Food) food)
									.getPicture() != null) {
								try {
									Bitmap bitmap = DisplayUtils
											.decodeSampledBitmap(
													activity,
													Uri.parse(((Food) food)
															.getPicture()),
													1024f);
									q.id(R.id.icon).progress(R.id.progress)
											.image(bitmap, 0.99f);
								} catch (Exception e) {
									// A decode failure is only logged, and the row is still shown
									// with whatever icon the view already held.
									Log.e(TAG,
											"Couldn't load local image: "
													+ ((Food) food)
															.getPicture(), e);
								}
							} else {
								Session session = CalorixApplication
										.getInstance().session;
								if (session != null && session.getUserId() != null) {
									String url = ServiceLocator.getServiceUrl()
											+ "/a?t=uf&guid="
											+ session.getUserId()
											+ ":"
											+ ((Food) food)
													.getCreated();

									q.id(R.id.icon).progress(R.id.progress)
											.image(url, options);
								}
							}

						} else {
							// Other GUIDs are sent to the service after dropping an "ext:" prefix,
							// so "ext:abc" is requested as "abc".
							if (guid.startsWith("ext:"))
								guid = guid.substring(4);

							String url = ServiceLocator.getServiceUrl()
									+ "/a?t=r&guid=" + guid;

							q.id(R.id.icon).progress(R.id.progress).image(url, options);
						}

					} else if (section instanceof Bookmark) {
						Bookmark bookmark = (Bookmark) section;

						// Type 0 resolves the target food and shows its values, and type 1 shows
						// only the bookmark's own name. Other types return the row unchanged.
						if (bookmark.getType() == 0) {
							FoodInfo food = null;

							// A failed lookup is only logged, and food stays null so the row falls
							// back to "unknown".
							try {
								food = CalorixApplication.getInstance()
										.getFoodByKey(bookmark.getTarget());
							} catch (Exception e) {
								Log.e(TAG,
										"Couln't get foreign food for bookmark",
										e);
							}

							row = androidQuery.inflate(row,
									R.layout.list_item_bookmark, parent);
							AQuery q = itemQuery.recycle(row);
							// When the lookup failed or returned nothing, "unknown" is shown as
							// the name, with no nutrients and no measure.
							q.id(R.id.bookmark_name).text(
									food != null ? food.getName() : "unknown");

							// Each nutrient is made visible explicitly because a recycled bookmark
							// row of type 1 has them all hidden. A missing food hides them like a
							// missing setting does.
							if (calorieSettings != null && food != null) {
								q.id(R.id.calories)
										.text(DisplayUtils.caloriesForPortion(
												getContext(), food, -1)).visible()
										.getTextView()
										.setTextColor(
												calorieSettings.getColor() == 0 ? res
														.getColor(R.color.calories)
														: calorieSettings
																.getColor());

							} else {
								q.id(R.id.calories).gone();
							}

							q.id(R.id.measure)
									.text(food != null ? DisplayUtils.describeMeasureShort(food,
											getContext(), -1) : "");

							if (carbsSettings != null && food != null) {
								q.id(R.id.carb)
										.text(res.getString(R.string.carbs_label)
												+ " "
												+ DisplayUtils
														.formatPortionWeight(
																getContext(),
																food.getCarbohydrate(),
																food, -1)).visible()
										.getTextView()
										.setTextColor(
												carbsSettings.getColor() == 0 ? res
														.getColor(R.color.carbs)
														: carbsSettings
																.getColor());
							} else
								q.id(R.id.carb).gone();

							if (fatSettings != null && food != null) {
								q.id(R.id.fat)
										.text(res.getString(R.string.fat_label)
												+ " "
												+ DisplayUtils
														.formatPortionWeight(
																getContext(),
																food.getFat(),
																food, -1)).visible()
										.getTextView()
										.setTextColor(
												fatSettings.getColor() == 0 ? res
														.getColor(R.color.fat)
														: fatSettings
																.getColor());
							} else
								q.id(R.id.fat).gone();

							if (proteinSettings != null && food != null) {
								q.id(R.id.protein)
										.text(res.getString(R.string.protein_label)
												+ " "
												+ DisplayUtils
														.formatPortionWeight(
																getContext(),
																food.getProtein(),
																food, -1)).visible()
										.getTextView()
										.setTextColor(
												proteinSettings.getColor() == 0 ? res
														.getColor(R.color.protein)
														: proteinSettings
																.getColor());
							} else
								q.id(R.id.protein).gone();

						} else if (bookmark.getType() == 1) {
							// Type 1 rows show the stored name with a fixed subtitle, and all
							// nutrient views are hidden.
							row = androidQuery.inflate(row,
									R.layout.list_item_bookmark, parent);
							AQuery q = itemQuery.recycle(row);
							q.id(R.id.bookmark_name).text(bookmark.getName());
							q.id(R.id.calories).gone();
							q.id(R.id.fat).gone();
							q.id(R.id.carb).gone();
							q.id(R.id.protein).gone();
							q.id(R.id.measure)
									.text(res.getString(R.string.bookmark_list_item_subtitle));
						}

					} else if (section instanceof Exercise) {
						Exercise exercise = (Exercise) section;

						// An unset or non-positive profile weight falls back to 50, and that
						// fallback is also the weight shown in the measure text.
						float weight = UserProfile.getInstance().getWeight();

						if (weight <= 0f) {
							weight = 50;
						}

						// Burn is 60 × exercise calories × weight / 10000. For example, calories
						// 80 at weight 70 gives 60 × 80 × 70 / 10000 = 33.6, shown as "33.6" plus
						// the kcal suffix.
						float burnCalories = 60f * exercise.getCalories()
								* weight / 10000f;

						row = androidQuery.inflate(row,
								R.layout.list_item_exercise, parent);
						AQuery all = itemQuery.recycle(row);
						all.id(R.id.name).text(exercise.getName());

						all.id(R.id.measure)
								.text(res.getString(R.string.view_exercise_description)
										+ " "
										+ DisplayUtils.formatWeight(
												weight,
												UserProfile.getInstance()
														.isPoundMeasure(),
												activity));

						all.id(R.id.calories).text(
								format.format(burnCalories)
										+ res.getString(R.string.KCal));

						// Only the colour depends on the setting here. The calories view is shown
						// even when the setting is null.
						if (calorieSettings != null) {
							all.id(R.id.calories)
									.getTextView()
									.setTextColor(
											calorieSettings.getColor() == 0 ? res
													.getColor(R.color.calories)
													: calorieSettings
															.getColor());
						}
					} else if (section instanceof DiaryEntry) {
						DiaryEntry entry = (DiaryEntry) section;
						mobi.melvivex.calorix.model.bo.DiaryEntry log = entry.getLog();
						FoodInfo food = entry.getFood();
						CalorieItem exercise = entry.getExercise();

						// An attached exercise takes precedence over a food. An entry with neither
						// keeps the recycled row unchanged.
						if (exercise != null) {
							row = androidQuery.inflate(row,
									R.layout.list_item_exercise, parent);
							AQuery q = itemQuery.recycle(row);

							float weight = UserProfile.getInstance().getWeight();

							if (weight <= 0f) {
								weight = 50;
							}

							// Same burn formula and weight fallback as the Exercise branch.
							float burnCalories = 60f * exercise.getCalories()
									* weight / 10000f;

							row = androidQuery.inflate(row,
									R.layout.list_item_exercise, parent);

							q.id(R.id.name).text(exercise.getName());

							q.id(R.id.measure)
									.text(res.getString(R.string.view_exercise_description)
											+ " "
											+ DisplayUtils
													.formatWeight(
															weight,
															UserProfile
																	.getInstance()
																	.isPoundMeasure(),
															activity));

							q
									.id(R.id.calories)
									.text(format.format(
											burnCalories)
											+ res.getString(R.string.KCal));

							if (calorieSettings != null) {
								q
										.id(R.id.calories)
										.getTextView()
										.setTextColor(
												calorieSettings.getColor() == 0 ? res
														.getColor(R.color.calories)
														: calorieSettings
																.getColor());
							}
						} else if (food != null) {
							// Diary food rows show the logged entry's quantity, calories and grams
							// rather than the food's per-portion values.
							row = androidQuery.inflate(row, R.layout.list_item_food,
									parent);
							AQuery q = itemQuery.recycle(row);
							q.id(R.id.bookmark_name).text(entry.getName());
							q.id(R.id.measure).text(
									DisplayUtils.formatEntryQuantity(entry.getLog(),
											activity, true));

							q.id(R.id.calories).text(
									DisplayUtils.formatKcal(activity, log
											.getCalories()));

							if (calorieSettings != null) {
								q
										.id(R.id.calories)
										.getTextView()
										.setTextColor(
												calorieSettings.getColor() == 0 ? res
														.getColor(R.color.calories)
														: calorieSettings
																.getColor());
							}

							if (carbsSettings != null) {
								q
										.id(R.id.carb)
										.text(res.getString(R.string.carbs_label)
												+ " "
												+ DisplayUtils.formatGrams(
														activity, log
																.getCarbohydrate()))
										.getTextView()
										.setTextColor(
												carbsSettings.getColor() == 0 ? res
														.getColor(R.color.carbs)
														: carbsSettings
																.getColor());
							} else
								q.id(R.id.carb).gone();

							if (fatSettings != null) {
								q
										.id(R.id.fat)
										.text(res.getString(R.string.fat_label)
												+ " "
												+ DisplayUtils.formatGrams(
														activity, log.getFat()))
										.getTextView()
										.setTextColor(
												fatSettings.getColor() == 0 ? res
														.getColor(R.color.fat)
														: fatSettings
																.getColor());
							} else
								q.id(R.id.fat).gone();

							if (proteinSettings != null) {
								q
										.id(R.id.protein)
										.text(res.getString(R.string.protein_label)
												+ " "
												+ DisplayUtils.formatGrams(
														activity,
														log.getProtein()))
										.getTextView()
										.setTextColor(
												proteinSettings.getColor() == 0 ? res
														.getColor(R.color.protein)
														: proteinSettings
																.getColor());
							} else
								q.id(R.id.protein).gone();

							// Same group-prefix rule as plain food rows: ids above 500000 map to a
							// cached group, and lower ids map to the user database title.
							if (showSubcategories) {
								String label = "";

								if (!(food instanceof ExtendedFood)) {
									if (food.getId() > 500000) {
										int dbId = food.getId() / 100000;
										ItemGroup rec = cacheDB.get(dbId);
										if (rec != null) {
											label = rec.getName() + "/";
										}
									} else {
										// user db
										label = res.getString(R.string.db_mydb_title)
												+ "/";
									}

								}

								if (food.getCategory() != null) {
									label += food.getCategory();
								}

								q.id(R.id.subcategory).visible().text(label);
							}

							// A non-zero rating shows "+n" for positive and the plain number for
							// negative values.
							if (food instanceof ExtendedFood) {
								if (((ExtendedFood) food).getRating() != 0) {
									int rating = ((ExtendedFood) food)
											.getRating();

									if (rating > 0) {
										q.id(R.id.posrating)
												.visible()
												.text("+"
														+ Integer
																.toString(rating));
									} else {
										q.id(R.id.negrating)
												.visible()
												.text(Integer.toString(rating));
									}
								}
							}

							// Same icon selection as plain food rows: a local picture or a
							// user-specific service URL for "dev:" GUIDs, otherwise the service
							// URL with any "ext:" prefix dropped.
							String guid = food.getGUID();
							if (guid.startsWith("dev:")) {
								if (((Food) food)
										.getPicture() != null) {
									try {
										Bitmap bitmap = DisplayUtils
												.decodeSampledBitmap(
														activity,
														Uri.parse(((Food) food)
																.getPicture()),
														1024f);
										q.id(R.id.icon)
												.progress(R.id.progress)
												.image(bitmap, 0.99f);
									} catch (Exception e) {
										Log.e(TAG,
												"Couldn't load local image: "
														+ ((Food) food)
																.getPicture(), e);
									}
								} else {
									Session session = CalorixApplication
											.getInstance().session;
									if (session != null && session.getUserId() != null) {
										String url = ServiceLocator
												.getServiceUrl()
												+ "/a?t=uf&guid="
												+ session.getUserId()
												+ ":"
												+ ((Food) food)
														.getCreated();

										q.id(R.id.icon)
												.progress(R.id.progress)
												.image(url, options);
									}
								}

							} else {
								if (guid.startsWith("ext:"))
									guid = guid.substring(4);

								String url = ServiceLocator.getServiceUrl()
										+ "/a?t=r&guid=" + guid;

								q.id(R.id.icon).progress(R.id.progress)
										.image(url, options);
							}
						}
					}
				}
				}
			}
		} catch (Throwable e) {
			// Any throwable is logged, and the row is returned as last assigned, so it may be only
			// partly bound.
			Log.e(TAG, "exeption in getView", e);
		}
		return row;
	}
}
