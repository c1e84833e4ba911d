/*
 * Sends signed requests to a remote service and turns its replies into model objects or raw JSON.
 * Each public method fills a parameter map, usually seeded by baseParams, signs it with
 * signRequest and hands it to a RequestRunner, which calls one of the endpoint URLs built in the
 * constructor. Sync calls pack local records into compact '|'-separated strings through the wrap
 * helpers and read the XML reply back through builders; search, blog and social queries return
 * JSON arrays or objects. The timeOffset field is shared state: it stays 0 until syncTime measures
 * the server clock, and after that every wrap helper, date parameter and builder shifts timestamps
 * by it. Errors reported by the service arrive as WSError, and transport or parse problems as
 * IOException or WSError.
 */
package mobi.melvivex.calorix.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.BodyMeasurement;
import mobi.melvivex.calorix.model.bo.Bookmark;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.ExtendedFood;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.bo.KeyValueRecord;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.inmemory.Comment;
import mobi.melvivex.calorix.model.bo.inmemory.Post;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.sync.builder.BlogMessageBuilder;
import mobi.melvivex.calorix.util.sync.builder.BookmarkBuilder;
import mobi.melvivex.calorix.util.sync.builder.CommentBuilder;
import mobi.melvivex.calorix.util.sync.builder.DumbBuilder;
import mobi.melvivex.calorix.util.sync.builder.FolderBuilder;
import mobi.melvivex.calorix.util.sync.builder.FoodBuilder;
import mobi.melvivex.calorix.util.sync.builder.ForeignFoodBuilder;
import mobi.melvivex.calorix.util.sync.builder.LogBuilder;
import mobi.melvivex.calorix.util.sync.builder.NutrinetSettingBuilder;
import mobi.melvivex.calorix.util.sync.builder.SessionBuilder;
import mobi.melvivex.calorix.util.sync.builder.SessionInfoBuilder;
import mobi.melvivex.calorix.util.sync.builder.StatLogBuilder;
import mobi.melvivex.calorix.util.sync.builder.SyncProfileEntryBuilder;
import mobi.melvivex.calorix.util.sync.builder.TimeOffsetInfoBuilder;
import mobi.melvivex.calorix.util.sync.builder.WSErrorBuilder;
import mobi.melvivex.calorix.util.sync.entity.Session;
import mobi.melvivex.calorix.util.sync.entity.SessionInfo;
import mobi.melvivex.calorix.util.sync.entity.TimeOffsetInfo;

import app.db.exercise.FoodRepository;
import app.db.exercise.WeightMeasure;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Holds the endpoint URLs, the signing credentials and the measured clock offset. An instance is
 * made with the package-private constructor, and every request method of that instance shares this
 * state.
 */
public final class CalorixWebApi {
	/**
	 * Endpoint for JSON queries that pass a "query" parameter, such as top items, roster,
	 * followers, messages, heroes and food search; built as baseUrl plus "/usr".
	 */
	private String userUrl;
	/**
	 * Endpoint for JSON blog, message and comment lookups; built as baseUrl plus "/b".
	 */
	private String blogUrl;

	/**
	 * Endpoint for XML method calls, handled by RequestRunner.execute and executeList; getBaseUrl
	 * also derives the scheme and host from it.
	 */
	private String apiUrl;
	private String messageUrl;
	private String medalUrl; 
	private String uploadUrl;

	/**
	 * apiKey travels with requests as api_key, while secret is never put into the map: signRequest
	 * only appends it to the string it hashes.
	 */
	private String apiKey;
	private String secret;
	/**
	 * Difference between server and local clock in milliseconds, written only by syncTime and
	 * added to outgoing timestamps and passed to the sync builders.
	 */
	private long timeOffset = 0;
	/**
	 * Shared formatter used for diary dates, Date profile values and body measurement dates, so
	 * they all go out in the same "dd.MM.yy-HH:mm:ss" pattern in the device's default time zone.
	 * SimpleDateFormat is not thread-safe, so one instance must not be used from several threads
	 * at once.
	 */
	SimpleDateFormat dateFormat;

	/**
	 * Derives every endpoint from one base URL; the http and upload endpoints keep the base as
	 * given, only the message URL is rewritten to the ws scheme.
	 */
	CalorixWebApi(String baseUrl, String key, String secretKey) {
		this.apiUrl = baseUrl + "/api";
		this.userUrl = baseUrl + "/usr";
		this.blogUrl = baseUrl + "/b";
		this.messageUrl = "ws://" + baseUrl.substring(7) + "/msg/";
		
		this.uploadUrl = baseUrl + "/myuploader";
		this.medalUrl = baseUrl + "/img/medals/";

		this.apiKey = key;
		this.secret = secretKey;

		dateFormat = new SimpleDateFormat("dd.MM.yy-HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getDefault());
	}

	// signs the sorted parameters together with the secret
	private void signRequest(Map<String, String> params) {
		// Keys are walked in sorted order, so the signature does not depend on HashMap iteration
		// order. Keys and values are appended with no separator, the secret is appended last, and
		// the hash is stored as api_sig. For {method=x, api_key=k} the hashed text is
		// "api_keykmethodx" followed by the secret. A parameter put into the map after this call
		// is not covered by the signature, which is why every caller signs just before sending.
		StringBuilder sigParamsBuilder = new StringBuilder();
		// TreeSet sorts the keys by natural String order, which is case-sensitive, so an
		// upper-case key sorts before any lower-case one.
		SortedSet<String> keys = new TreeSet<String>(params.keySet());
		for (String key : keys) {
			sigParamsBuilder.append(key).append(params.get(key));
		}
		// api_sig is not yet in the map when the keys are read, so the signature never covers
		// itself.
		sigParamsBuilder.append(secret);
		String hash = Md5Hasher.getInstance().hash(sigParamsBuilder.toString());

		//zero filling
		while (32 - hash.length() > 0) {
			// Left-pads the hash with '0' until it has 32 characters, so a hash returned as "abc"
			// with 29 leading zeros dropped becomes a fixed-width 32-character value again.
			hash = "0" + hash;
		}
		params.put("api_sig", hash);
	}

	/**
	 * Common parameters for the XML method calls: a fixed db_version of 40, the method name, the
	 * API key and the current timeOffset. Requests built from a bare HashMap instead carry no
	 * method, so params.get("method") is null when their errors are built.
	 */
	private Map<String, String> baseParams(String status) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("db_version", Integer.toString(40));
		map.put("method", status);
		map.put("api_key", apiKey);
		map.put("time_offset", Long.toString(timeOffset));
		return map;
	}

	/**
	 * Serializes bookmarks as records joined by '|' with ',' between fields. A bookmark last
	 * modified before fromDate is sent as "created,modified" only; a newer one also carries
	 * target, type, the Base64 name (or the literal "null") and the Base64 name of its folder. The
	 * folder lookup reads the local database once per newer bookmark. An empty or null list gives
	 * "".
	 */
	private String wrapBookmarks(List<Bookmark> bookmarks, long fromDate, long toDate) {
		String bookmarkUri = "";
		FoodRepository db = CalorixApplication.getInstance().createMyDb();
		if (bookmarks != null && bookmarks.size() > 0) {
			for (Bookmark bookmark : bookmarks) {
				Log.d("sync", "Wrap bookmark '" + bookmark.getTarget() + "', modified: "	+ new Date(bookmark.getModified()));
				// modified values of 0 or more are shifted by timeOffset; negative ones are sent
				// unchanged, in this and the other wrappers.
				if (bookmark.getModified() < fromDate) {
					bookmarkUri += Long.toString(bookmark.getCreated()) + "," + Long.toString(bookmark.getModified()	+ (bookmark.getModified() < 0 ? 0 : this.timeOffset)) ;
				} else {						
					String folderName = "";							
					try {
						// A SQLException or a missing folder is only logged, and the bookmark is
						// still sent with an empty folder name, encoded as Base64 of "".
						final Folder fld = db.findFolderById(bookmark.getFolder());
						if (fld != null) {
							folderName = fld.getName();
						}
					} catch (SQLException e) {
						Log.e("sync", e.toString());
					}
					bookmarkUri += Long.toString(bookmark.getCreated()) + "," + Long.toString(bookmark.getModified()	+ (bookmark.getModified() < 0 ? 0 : this.timeOffset))
						+ ","	+ bookmark.getTarget()
						+ ","	+ bookmark.getType()
						+ ","	+ (bookmark.getName() == null ? "null" : Base64Encoder.encodeString(bookmark.getName())) 
						+ "," + Base64Encoder.encodeString(folderName);
				}
				bookmarkUri += "|";
			}
			// Every record ends with one '|', so cutting the last character leaves the separators
			// only between records; the guard above keeps this from running on an empty string.
			bookmarkUri = bookmarkUri.substring(0, bookmarkUri.length() - 1);
		}
		return bookmarkUri;
	}

	/**
	 * Serializes folders as "created,modified,name" records joined by '|'. The name is trimmed and
	 * Base64-encoded, and a null or blank name is sent as Base64 of the text "null". Negative
	 * modified values are sent without the offset.
	 */
	private String wrapFolders(List<Folder> folders) {
		String folderUri = "";
		if (folders != null && folders.size() > 0) {
			for (Folder fld : folders) {
				// The logged date already includes timeOffset, so it shows the server-side time
				// rather than the local modification time.
				Log.d("sync", "Folder '" + fld.getName() + "', modified: "	+ new Date(fld.getModified() + (fld.getModified() < 0 ? 0 : this.timeOffset)).toString());
				folderUri += Long.toString(fld.getCreated()) 
					+ "," + Long.toString(fld.getModified()	+ (fld.getModified() < 0 ? 0 : this.timeOffset)) 
					+ "," + Base64Encoder.encodeString(fld.getName() == null || fld.getName().trim().length() == 0 ? "null" : fld.getName().trim());
				folderUri += "|";
			}
			folderUri = folderUri.substring(0, folderUri.length() - 1);
		}
		return folderUri;
	}

	/**
	 * Serializes foods as records joined by '|'. A food modified before fromDate is sent as
	 * "created,modified" only; a newer one adds Base64 name, Base64 folder name, avatar, barcode,
	 * measure, calories, protein, fat and carbohydrate, followed by four fields per weight
	 * measure. The server has to tell the short and long forms apart by field count.
	 */
	private String wrapFoods(List<Food> foods, long fromDate, long toDate) {
		String foodUri = "";
		FoodRepository db = CalorixApplication.getInstance().createMyDb();
		if (foods != null && foods.size() > 0) {
			for (Food food : foods) {
				if (food.getModified() < fromDate) {
					foodUri += Long.toString(food.getCreated()) + ","
							+ Long.toString(food.getModified()	+ (food.getModified() < 0 ? 0 : this.timeOffset));
				} else {
					String folderName = "";
					try {
						// As for bookmarks, a lookup error is logged and the food is still sent
						// with an empty folder name.
						final Folder fld = db.findFolderById(food.getFolder());
						if (fld != null) {
							folderName = fld.getName();
						}
					} catch (SQLException e) {
						Log.e("sync", e.toString());
					}
					foodUri += Long.toString(food.getCreated()) + ","
							+ Long.toString(food.getModified() + (food.getModified() < 0 ? 0 : this.timeOffset))
							+ "," + (food.getName() == null ? "" : Base64Encoder.encodeString(food.getName()))
							+ "," + Base64Encoder.encodeString(folderName);
					foodUri += "," + food.getAvatar() + "," + (food.getBarcode() == null ? "" : food.getBarcode()) 
							+ "," + food.getMeasure() + "," + food.getCalories()	+ "," + food.getProtein() + "," + food.getFat() + "," + food.getCarbohydrate()
							; 
					if (food.getWeightMeasures() != null) {
						// Each weight measure appends seq, Base64 description, gram weight and
						// amount; a food with two measures gains eight trailing fields, and a null
						// list adds none.
						for (WeightMeasure fM : food.getWeightMeasures()) {
							foodUri += "," + fM.getSeq() +
									"," + Base64Encoder.encodeString(fM.getDescription()) +
									"," + fM.getGrWeight() + "," + fM.getAmount(); 
						}
					}
				}
				foodUri += "|";
			}
			foodUri = foodUri.substring(0, foodUri.length() - 1);
		}
		return foodUri;
	}

	/**
	 * Serializes diary entries as records joined by '|', starting with created and modified. An
	 * entry with a negative modified value is closed right after those two fields; any other entry
	 * continues with date, Base64 name and meal, four nutrient floats, measure, quantity, Base64
	 * weight-measure name, weight in grams and the food GUID.
	 */
	private String wrapLogs(Collection<DiaryEntry> logs, long fromDate, long toDate) {
		String logUri = "";
		if (logs != null && logs.size() > 0) {
			for (DiaryEntry log : logs) {
				// The character after modified depends on the entry: '|' closes a
				// negative-modified entry at once, ',' lets the full record follow. Either way
				// each entry ends in exactly one '|', which the final substring relies on.
				logUri += Long.toString(log.getCreated()) 
						+ "," + Long.toString(log.getModified()	+ (log.getModified() < 0 ? 0 : this.timeOffset)) 
						+ (log.getModified() < 0 ? "|" : ",");
				// Skips the remaining fields for negative-modified entries, so their food GUID and
				// nutrient values are never read.
				if (log.getModified() < 0)	continue;
				String foodGUID = log.getFoodGUID();
					// Strips a leading "ext:" marker, so a GUID of "ext:abc" is sent as "abc"; a
					// null GUID is sent as the text "null".
					if (foodGUID != null && foodGUID.startsWith("ext:")) {
						foodGUID = foodGUID.substring(4);
					}
				// The diary date uses the shared dateFormat in local time and is not shifted by
				// timeOffset, unlike created and modified.
				logUri += dateFormat.format(log.getDate()) 
						+ "," + (log.getName() == null ? "" : Base64Encoder.encodeString(log.getName()))
						+ "," + (log.getMeal() == null ? "" : Base64Encoder.encodeString(log.getMeal().trim()))
						+ "," + Float.toString(log.getCalories())
						+ "," + Float.toString(log.getProtein())
						+ "," + Float.toString(log.getCarbohydrate())
						+ "," + Float.toString(log.getFat())
						+ "," + log.getMeasure()
						+ "," + Float.toString(log.getQty()) 
						+ "," + (log.getWeightMeasure() == null ? "" : Base64Encoder.encodeString(log.getWeightMeasure()))
						+ "," + log.getWeightMeasureGramms()
						+ "," + foodGUID
						;

				logUri += "|";
			}
			logUri = logUri.substring(0, logUri.length() - 1);
		}
		return logUri;
	}

	/**
	 * Serializes nutrient settings as records joined by '|': type, timestamp shifted by timeOffset
	 * unless negative, color, an empty field from the doubled comma, then min, optimal and max. A
	 * setting of type 3 with color 5 and limits 10, 20, 30 at timestamp 1000 with offset 0 gives
	 * "3,1000,5,,10,20,30".
	 */
	private String wrapSettings(List<NutrientSetting> settings) {
		String settingsUri = "";
		if (settings != null && settings.size() > 0) {
			for (NutrientSetting setting : settings) {
				settingsUri += Long.toString(setting.getType())
						+ "," + Long.toString(setting.getTimestamp()	+ (setting.getTimestamp() < 0 ? 0 : this.timeOffset))
						+ "," + setting.getColor() + ","
						+ "," + setting.getMin()
						+ "," + setting.getOptimal()
						+ "," + setting.getMax()
						;
				settingsUri += "|";
			}
			settingsUri = settingsUri.substring(0, settingsUri.length() - 1);
		}
		return settingsUri;
	}

	/**
	 * Serializes profile records as space-separated "modified key value" triples joined by '|'.
	 * The value is encoded by its runtime type: Float and Integer as decimal text, Boolean as "1"
	 * or "0", String in Base64 and Date through dateFormat.
	 */
	private String wrapProfile(List<KeyValueRecord> records) {
		String profileUri = "";
		if (records != null && records.size() > 0) {
			for (KeyValueRecord record : records) {
				String value = "";
				if (record.getValue() instanceof Float) {
					value += Float.toString((Float) record.getValue());
				} else if (record.getValue() instanceof Boolean) {
					value += (((Boolean) record.getValue()).booleanValue() ? "1" : "0");
				} else if (record.getValue() instanceof String) {
					value += Base64Encoder.encodeString((String) record.getValue());
				} else if (record.getValue() instanceof Date) {
					value += dateFormat.format((Date) record.getValue());
				} else if (record.getValue() instanceof Integer) {
					value += Integer.toString((Integer) record.getValue());
				} else {
					// A value of any other type stops the whole sync with an unchecked exception;
					// a null value also ends up here, because instanceof is false for null.
					throw new RuntimeException("Unsupported property type");
				}
				// Unlike the other wrappers, timeOffset is added here even when modified is
				// negative. Keys are written as they are, so a key containing a space or '|' would
				// split the triple.
				profileUri += (record.getModified() + this.timeOffset) + " " 
						   + record.getKey() + " " 
						   + value;
				 
				profileUri += "|";
			}
			profileUri = profileUri.substring(0, profileUri.length() - 1);
		}
		return profileUri;
	}

	/**
	 * Serializes body measurements as "date type value" triples joined by '|'; the date goes
	 * through dateFormat with no offset, and the type is narrowed to int.
	 */
	private String wrapStatLogs(List<BodyMeasurement> measurements) {
		String measurementUri = "";
		if (measurements != null && measurements.size() > 0) {
			for (BodyMeasurement measurement : measurements) {				
				measurementUri += dateFormat.format(measurement.getDate()) 
						+ " " + (int) measurement.getType()
						+ " " + measurement.getValue()
						;
				
				measurementUri += "|";
			}
			measurementUri = measurementUri.substring(0, measurementUri.length() - 1);
		}
		return measurementUri;
	}

	/**
	 * Queries the user endpoint for a ranked list; it does not use baseParams, so no method,
	 * db_version, api_key or time_offset is sent. A null or empty token is replaced by "nokey", as
	 * in the other methods that check both.
	 */
	public JSONArray getTopItems(int count, String what, String token) throws IOException, WSError {
		Map<String, String> params = new HashMap<String, String>();
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");		
		}		
		// Packs count and category into one value, e.g. count 10 and what "users" give
		// "top-10-users".
		params.put("query", "top-" + count  + "-" + what);
		signRequest(params);
		return new RequestRunner<Object>().executeForArray(this.userUrl, params);
	}	

	/**
	 * Fetches one user's full record as JSON from the user endpoint, by numeric id with type
	 * "userfull".
	 */
	public JSONObject getUserFull(int userId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("db.search");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");		
		}
		
		params.put("id", Integer.toString(userId));
		params.put("type", "userfull");

		signRequest(params);		
		return new RequestRunner<Object>().executeForObject(this.userUrl, params);
	}

	/**
	 * Sends an invitation; src carries the source type and val the address or identifier, and
	 * authToken is added only when present. The reply has no payload, so DumbBuilder only lets
	 * RequestRunner check the status.
	 */
	public void inviteUser(String source, int sourceType, String authToken, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("profile.invite");
		// This method and several others check only for null, so an empty token is sent as ""
		// rather than "nokey".
		if (token != null) {		
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		params.put("src", Integer.toString(sourceType));
		params.put("val", source);
		if (authToken != null) {
			params.put("authToken", authToken);
		}
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Registers a device id and push registration id with the service; any error returned in the
	 * XML reply is thrown as WSError.
	 */
	public void registerGcm(String deviceId, String regId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("blog.regGCM");
		params.put("deviceId", deviceId);
		params.put("regid", regId);
		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Sends a "blog.showChat" call for the given user id; only success or a thrown WSError comes
	 * back.
	 */
	public void showChat(int interlocutorUserId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("blog.showChat");
		params.put("with", Integer.toString(interlocutorUserId));
		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Creates or updates a blog post and returns the server's version of it, built from the
	 * "message" element. A post id above 0 is sent as msgid and marks an update; otherwise a new
	 * post is created. The blog id is sent only when positive, wm=1 only when sendGPS is set, and
	 * a null body is sent as "".
	 */
	public Post savePost(Post post, int postType, boolean sendGPS, Session session) throws IOException, WSError {
		Map<String, String> params = baseParams("blog.savePost");
		String token = session.getKey();
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		params.put("subject", post.getSubject());
		params.put("body", (post.getBody() == null ? "" : post.getBody()));

		if (post.getSource() != null) {
			params.put("src", post.getSource());
		}

		if (post.getBlog() > 0) {
			params.put("b", Integer.toString(post.getBlog()));
		}
		params.put("pt", Integer.toString(postType));

		if (sendGPS) {
			params.put("wm", "1");
		}
		// Ids of 0 or below are left out, so the server sees no msgid for a post that has not been
		// saved before.
		if (post.getId() > 0) {
			params.put("msgid", Integer.toString(post.getId()));
		}

		signRequest(params);
		return new RequestRunner<Post>().execute(this.apiUrl, params, "message", new BlogMessageBuilder());
	}

	/**
	 * Searches the remote food directory page by page; start and count select the window, and each
	 * "food" element under "result" becomes an ExtendedFood. The builder gets the current
	 * timeOffset so it can shift the timestamps it reads.
	 */
	public List<ExtendedFood> searchForeignFoods(String searchQuery, String locale, String token, int start, int count) throws IOException, WSError {
		Map<String, String> params = baseParams("db.search");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		params.put("query", searchQuery);
		params.put("lang", locale);
		params.put("filter", "dir");
		params.put("start", Integer.toString(start));
		params.put("count", Integer.toString(count));
		signRequest(params);
		// executeList throws IOException when the reply's count attribute differs from the number
		// of parsed items, and returns null when the status is not ok and no error element is
		// present.
		return new RequestRunner<ExtendedFood>().executeList(
				this.apiUrl,
				params,
				"result",
				"food",
				new ForeignFoodBuilder(CalorixApplication.getInstance().getContext(), timeOffset));
	}

	/**
	 * Looks up foods by barcode with a fixed window of the first ten matches, using the same reply
	 * format as searchForeignFoods.
	 */
	public List<ExtendedFood> searchFoodByBarcode(String barcode, String locale, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("db.search");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}

		params.put("query", barcode);
		params.put("filter", "barcode");
		params.put("start", "0");
		params.put("count", "10");
		params.put("lang", locale);
		signRequest(params);
		return new RequestRunner<ExtendedFood>().executeList(
				this.apiUrl,
				params,
				"result",
				"food",
				new ForeignFoodBuilder(CalorixApplication.getInstance().getContext(), timeOffset));
	}

	/**
	 * Searches foods through the JSON user endpoint; the filter parameter is sent only for fuzzy
	 * searches.
	 */
	public JSONArray searchFoods(String query, boolean fuzzy, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("db.search");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		// The search text is prefixed with "query:", so "milk" is sent as "query:milk".
		params.put("query", "query:" + query);
		if (fuzzy) {
			params.put("filter", "fuzzy");
		}

		signRequest(params);
		return new RequestRunner<Object>().executeForArray(this.userUrl, params);
	}

	/**
	 * Creates an account and returns the session built from the "session" element; it sends no sk
	 * at all. The signature declares only IOException, so a WSError thrown by the runner must be
	 * unchecked.
	 */
	public Session signUp(String login, String password, String locale) throws IOException {
		Map<String, String> params = baseParams("auth.signUp");
		params.put("password", password);
		params.put("email",  login);		
		params.put("locale", locale);
		signRequest(params);		
		return new RequestRunner<Session>().execute(this.apiUrl, params, "session", new SessionBuilder());		
	}

	/**
	 * Creates an account from an external sign-in: fa carries the auth token when present and ft
	 * the account name, under the same method name as signUp.
	 */
	public Session signUpExternal(String authToken, String accountName, String locale) throws IOException {
		Map<String, String> params = baseParams("auth.signUp");
		if (authToken != null) {
			params.put("fa", authToken);
		}
		params.put("ft", accountName);		
		params.put("locale", locale);
		signRequest(params);		
		return new RequestRunner<Session>().execute(this.apiUrl, params, "session", new SessionBuilder());		
	}

	/**
	 * Subscribes the session user to a blog by id; a failure comes back as WSError from the status
	 * check.
	 */
	public void subscribeBlog(int blogId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("blog.subscribe");

		params.put("b", Integer.toString(blogId));
		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Uploads local bookmark changes and returns the bookmarks the server sends back. The app
	 * version, the record count and the window bounds shifted by timeOffset go with the request,
	 * and ft is added only when fromDate is 0. Each call creates a new BookmarkBuilder, which
	 * receives the offset measured so far.
	 */
	public List<Bookmark> syncBookmarks(List<Bookmark> bookmarks, long fromDate, long toDate, String token, int forceType) throws IOException, WSError {
		Map<String, String> params = baseParams("sync.syncBookmarks");

		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}

		try {
			// Reads the installed version for the "version" parameter; the same lookup appears in
			// every sync method and in getRoster and syncTime.
			PackageInfo app =  CalorixApplication.getInstance().getContext().getPackageManager().getPackageInfo(
					CalorixApplication.getInstance().getContext().getPackageName(), 0);
			params.put("version", app.versionName + "/" + app.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package aborts the request with code 8 before anything is sent.
			throw new WSError("sync", "Package name not found", 8);
		}

		if (bookmarks != null && bookmarks.size() > 0) {
			params.put("bookmarks", wrapBookmarks(bookmarks, fromDate, toDate));
		}

		// bookmarks.size() is called here whatever the guard above decided, so the list must not
		// be null.
		params.put("count", Integer.toString(bookmarks.size()));
		// Both window bounds are moved into server time by adding timeOffset; with an offset of
		// 500 a fromDate of 1000 is sent as 1500.
		params.put("fromDate", Long.toString(this.timeOffset + fromDate));
		params.put("toDate", Long.toString(toDate + this.timeOffset));
		Log.d("sync", "From date: " + new Date(this.timeOffset + fromDate).toString());
		// The force-type flag only takes part in a request whose window starts at 0.
		if (fromDate == 0) {
			params.put("ft", Integer.toString(forceType));
		}
		signRequest(params);
		return new RequestRunner<Bookmark>().executeList(this.apiUrl, params, "bookmarks", "bookmark", 
				new BookmarkBuilder(CalorixApplication.getInstance().getContext(), this.timeOffset));
	}

	/**
	 * Fetches the roster as a JSON array. It builds a bare map instead of using baseParams, but
	 * still adds the version; the date arguments are not sent.
	 */
	public JSONArray getRoster(long fromDate, long toDate, String token) throws IOException, WSError {
		Map<String, String> params = new HashMap<String, String>();

		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}

		try {
			PackageInfo app =  CalorixApplication.getInstance().getContext().getPackageManager().getPackageInfo(
					CalorixApplication.getInstance().getContext().getPackageName(), 0);
			params.put("version", app.versionName + "/" + app.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new WSError("sync", "Package name not found", 8);
		}

		params.put("query", "roster");
		params.put("filter", "0");
		
		signRequest(params);
		return new RequestRunner<Object>().executeForArray(this.userUrl, params);
	}
	
	/**
	 * Uploads folders with the same window, count and ft rules as syncBookmarks and returns the
	 * folder list built from the reply; every folder in the list is fully serialized, whatever its
	 * modified time.
	 */
	public List<Folder> syncFolders(List<Folder> folders, long fromDate, long toDate, String token, int forceType) throws IOException, WSError {
		Map<String, String> params = baseParams("sync.syncFolders");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}

		try {
			PackageInfo app =  CalorixApplication.getInstance().getContext().getPackageManager().getPackageInfo(
					CalorixApplication.getInstance().getContext().getPackageName(), 0);
			params.put("version", app.versionName + "/" + app.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new WSError("sync", "Package name not found", 8);
		}

		if (folders != null && folders.size() > 0) {
			params.put("folders", wrapFolders(folders));
		}

		// folders.size() is read without a null check, so callers pass an empty list rather than
		// null.
		params.put("count", Integer.toString(folders.size()));
		params.put("fromDate", Long.toString(this.timeOffset + fromDate));
		params.put("toDate", Long.toString(toDate + this.timeOffset));
		if (fromDate == 0) {
			params.put("ft", Integer.toString(forceType));
		}
		signRequest(params);
		return new RequestRunner<Folder>().executeList(this.apiUrl, params, "folders", "folder", new FolderBuilder(this.timeOffset));
	}

	/**
	 * Uploads foods and returns the server's food list. Foods older than fromDate go as short
	 * records (see wrapFoods); the count, window bounds and ft follow the same rules as the other
	 * sync methods.
	 */
	public List<Food> syncFoods(List<Food> foods, long fromDate, long toDate, String token, int forceType) throws IOException, WSError {
		Map<String, String> params = baseParams("sync.syncFood");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}

		try {
			PackageInfo app =  CalorixApplication.getInstance().getContext().getPackageManager().getPackageInfo(
					CalorixApplication.getInstance().getContext().getPackageName(), 0);
			params.put("version", app.versionName + "/" + app.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new WSError("sync", "Package name not found", 8);
		}

		if (foods != null && foods.size() > 0) {
			params.put("foods", wrapFoods(foods, fromDate, toDate));
		}

		params.put("count", Integer.toString(foods.size()));
		params.put("fromDate", Long.toString(this.timeOffset + fromDate));
		params.put("toDate", Long.toString(toDate + this.timeOffset));
		if (fromDate == 0) {
			params.put("ft", Integer.toString(forceType));
		}

		signRequest(params);
		return new RequestRunner<Food>().executeList(this.apiUrl, params, "foods", "food", 
				new FoodBuilder(CalorixApplication.getInstance().getContext(), this.timeOffset));
	}

	/**
	 * Uploads diary entries and returns the server's entries built by LogBuilder; it accepts any
	 * Collection, and the entries are sent in that collection's iteration order.
	 */
	public List<DiaryEntry> syncLogs(Collection<DiaryEntry> logs, long fromDate, long toDate, String token, int forceType) throws IOException, WSError {
		Map<String, String> params = baseParams("sync.syncLogs");

		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		
		try {
			PackageInfo app =  CalorixApplication.getInstance().getContext().getPackageManager().getPackageInfo(
					CalorixApplication.getInstance().getContext().getPackageName(), 0);
			params.put("version", app.versionName + "/" + app.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new WSError("sync", "Package name not found", 8);
		}

		if (logs != null && logs.size() > 0) {
			params.put("logs", wrapLogs(logs, fromDate, toDate));
		}

		params.put("count", Integer.toString(logs.size()));
		params.put("fromDate", Long.toString(this.timeOffset + fromDate));
		params.put("toDate", Long.toString(toDate + this.timeOffset));
		if (fromDate == 0) {
			params.put("ft", Integer.toString(forceType));
		}
		signRequest(params);
		return new RequestRunner<DiaryEntry>().executeList(this.apiUrl, params, "logs", "log",
				new LogBuilder(CalorixApplication.getInstance().getContext(), this.timeOffset));
	}

	/**
	 * Uploads nutrient settings and returns those from the reply, built by NutrinetSettingBuilder
	 * with the current offset; only the count uses the list when it is empty.
	 */
	public List<NutrientSetting> syncSettings(List<NutrientSetting> settings, long fromDate, long toDate, String token, int forceType) throws IOException, WSError {
		Map<String, String> params = baseParams("sync.syncNSettings");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}

		try {
			PackageInfo app =  CalorixApplication.getInstance().getContext().getPackageManager().getPackageInfo(
					CalorixApplication.getInstance().getContext().getPackageName(), 0);
			params.put("version", app.versionName + "/" + app.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new WSError("sync", "Package name not found", 8);
		}

		if (settings != null && settings.size() > 0) {
			params.put("settings", wrapSettings(settings));
		}

		params.put("count", Integer.toString(settings.size()));
		params.put("fromDate", Long.toString(this.timeOffset + fromDate));
		params.put("toDate", Long.toString(toDate + this.timeOffset));
		if (fromDate == 0) {
			params.put("ft", Integer.toString(forceType));
		}
		signRequest(params);
		return new RequestRunner<NutrientSetting>().executeList(this.apiUrl, params, "settings", "setting", new NutrinetSettingBuilder(this.timeOffset));
	}

	/**
	 * Uploads profile key-value records and returns the server's records, read from "entry"
	 * elements. A record with a value of an unsupported type makes wrapProfile throw before
	 * anything is sent.
	 */
	public List<KeyValueRecord> syncProfile(List<KeyValueRecord> records, long fromDate, long toDate, String token, int forceType) throws IOException, WSError {
		Map<String, String> params = baseParams("sync.syncProfile");
		// Only null is replaced here, so an empty token goes out as "".
		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}

		try {
			PackageInfo app =  CalorixApplication.getInstance().getContext().getPackageManager().getPackageInfo(
					CalorixApplication.getInstance().getContext().getPackageName(), 0);
			params.put("version", app.versionName + "/" + app.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new WSError("sync", "Package name not found", 8);
		}

		if (records != null && records.size() > 0) {
			params.put("profile", wrapProfile(records));
		}

		params.put("count", Integer.toString(records.size()));
		params.put("fromDate", Long.toString(this.timeOffset + fromDate));
		params.put("toDate", Long.toString(toDate + this.timeOffset));
		if (fromDate == 0) {
			params.put("ft", Integer.toString(forceType));
		}

		signRequest(params);
		return new RequestRunner<KeyValueRecord>().executeList(this.apiUrl, params, "profile", "entry", 
				new SyncProfileEntryBuilder(CalorixApplication.getInstance().getContext(), this.timeOffset));
	}

	/**
	 * Uploads body measurements and returns the server's list. Unlike the other sync calls,
	 * fromDate and toDate are sent as text formatted by dateFormat after adding timeOffset, not as
	 * milliseconds.
	 */
	public List<BodyMeasurement> syncStatLogs(List<BodyMeasurement> measurements, long fromDate, long toDate, String token, int forceType) throws IOException, WSError {
		Map<String, String> params = baseParams("sync.syncStatLogs");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}

		try {
			PackageInfo app =  CalorixApplication.getInstance().getContext().getPackageManager().getPackageInfo(
					CalorixApplication.getInstance().getContext().getPackageName(), 0);
			params.put("version", app.versionName + "/" + app.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new WSError("sync", "Package name not found", 8);
		}

		if (measurements != null && measurements.size() > 0) {
			params.put("logs", wrapStatLogs(measurements));
		}

		params.put("count", Integer.toString(measurements.size()));
		// Format.format accepts a boxed long and SimpleDateFormat treats it as epoch milliseconds,
		// so a long can be passed straight in.
		params.put("fromDate", dateFormat.format(this.timeOffset + fromDate));
		params.put("toDate", dateFormat.format(toDate + this.timeOffset));

		if (fromDate == 0) {
			params.put("ft", Integer.toString(forceType));
		}

		signRequest(params);
		return new RequestRunner<BodyMeasurement>().executeList(this.apiUrl, params, "slogs", "slog", new StatLogBuilder(this.timeOffset));
	}

	/**
	 * Measures the server clock offset, stores it in timeOffset and returns it. The value affects
	 * every request built after this call, so it should run before the sync methods when
	 * timestamps are to match the server.
	 */
	public long syncTime(String token) throws IOException, WSError {
		Map<String, String> params = baseParams("sync.syncTime");
		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}

		try {
			PackageInfo app =  CalorixApplication.getInstance().getContext().getPackageManager().getPackageInfo(
					CalorixApplication.getInstance().getContext().getPackageName(), 0);
			params.put("version", app.versionName + "/" + app.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new WSError("sync", "Package name not found", 8);
		}

		// t0 is read right before signing and sending and goes out as a parameter, so the server
		// can echo it and add its own receive and reply times.
		long t0 = System.currentTimeMillis();
		params.put("t0", Long.toString(t0));

		signRequest(params);
		TimeOffsetInfo timeInfo = new RequestRunner<TimeOffsetInfo>().execute(this.apiUrl, params,"time", new TimeOffsetInfoBuilder());
		long t3 = System.currentTimeMillis();		
		// Uses the usual round-trip estimate: the average of the two one-way differences, which
		// cancels a symmetric network delay. With t0=1000, t1=1600, t2=1610 and t3=1200 the offset
		// is (600 + 410) / 2 = 505 ms.
		this.timeOffset = (timeInfo.getT1() - t0 + (timeInfo.getT2() - t3)) / 2;
		
		return this.timeOffset;
	}

	/**
	 * Removes a block on another user; the reply carries no data.
	 */
	public void unblockUser(int userId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("blog.unblock");
		params.put("u", Integer.toString(userId));
		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");		
		}
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Stops following a user; the reply carries no data.
	 */
	public void unfollowUser(int userId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("profile.unfollow");
		params.put("u", Integer.toString(userId));
		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Removes a device's push registration; the counterpart of registerGcm, sending only the
	 * device id.
	 */
	public void unregisterGcm(String deviceId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("blog.unregGCM");
		params.put("deviceId", deviceId);
		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Ends a blog subscription; the counterpart of subscribeBlog.
	 */
	public void unsubscribeBlog(int blogId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("blog.unsubscribe");

		params.put("b", Integer.toString(blogId));
		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Blocks a user by id; the reply carries no data.
	 */
	public void blockUser(int userId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("blog.block");
		params.put("u", Integer.toString(userId));
		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");		
		}
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Uploads a picture, first scaled so that neither side exceeds 1024 pixels, and returns the
	 * server's JSON reply. The caller's bitmap is recycled whenever scaling happens, so it must
	 * not be used after such a call. The avatar flag adds avatar=1 to the upload URL.
	 */
	public JSONObject uploadAvatar(Bitmap bitmap, boolean avatar, String token) throws Exception, WSError {
		// The larger of the two ratios to 1024 decides the scale, so the aspect ratio is kept. A
		// 4000x3000 image gives bw of about 3.91 and bh of about 2.93, so both sides are divided
		// by bw, giving 1024x768.
		if (bitmap.getWidth() > 1024 || bitmap.getHeight() > 1024) {
			float bw = (float) bitmap.getWidth() / 1024.0f;
			float bh = (float) bitmap.getHeight() / 1024.0f;
			int newWidth = 0;
			int newHeight = 0;
			if (bw > bh) {
				newWidth = Math.round((float) bitmap.getWidth() / bw);
				newHeight = Math.round((float) bitmap.getHeight() / bw);
			} else {
				newWidth = Math.round( (float) bitmap.getWidth() / bh);
				newHeight = Math.round((float) bitmap.getHeight() / bh);
			}

			// scale large images in two steps
			if (bitmap.getWidth() / 3  > newWidth || bitmap.getHeight() / 3 > newHeight) {
				Bitmap resizedMediumBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() + newWidth) / 2, (bitmap.getHeight() + newHeight) / 2, false);
				// Each intermediate bitmap is recycled as soon as its replacement exists, to free
				// pixel memory before the next scale.
				bitmap.recycle();
				bitmap = resizedMediumBitmap;
			}

			Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
			bitmap.recycle();
			bitmap = resizedBitmap;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 90 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);

		// The session token and the file name are put into the URL itself instead of a signed
		// parameter map, so this request carries no api_sig.
		MultipartUploader uploader = new MultipartUploader(this.uploadUrl + "?sk=" + token + "&qqfile=file.png" + (avatar ? "&avatar=1" : ""));
		uploader.connect();
		uploader.addFilePart("file", "file.png", baos.toByteArray());
		uploader.finish();
		String response = uploader.readResponse();
		JSONObject json = new JSONObject(response);
		// The reply must contain a boolean "success"; false leads to a generic Exception, and a
		// missing key leads to a JSONException from getBoolean.
		if (!json.getBoolean("success")) {
			throw new Exception("Couldn't upload image");
		}
		return json;
	}

	/**
	 * Looks up users by a list of email addresses through the JSON user endpoint; declared with
	 * IOException only, errors from executeForArray come back as WSError.
	 */
	public JSONArray searchEmails(String emails, int searchType, String token) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}

		params.put("query", "emails");
		// The search type comes first, so type 2 with "a@x,b@y" is sent as "2:a@x,b@y".
		params.put("filter", searchType + ":" + emails);

		signRequest(params);
		return new RequestRunner<Object>().executeForArray(this.userUrl, params);
	}

	/**
	 * Sends an upvote for a comment; the vote value is always 1 here.
	 */
	public void voteComment(int commentId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("db.vote");
		params.put("cmnt", Integer.toString(commentId));
		params.put("vote", "1");

		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Posts a comment under a message and returns it. The reply only carries part of the comment,
	 * so body, date, author and rating flag are filled in locally afterwards.
	 */
	public Comment saveComment(int parentId, String body, Session session) throws IOException, WSError {
		Map<String, String> params = baseParams("blog.savePost");
		String key = session.getKey();
		if (key != null && key.length() > 0) {
			params.put("sk", key);
		} else {
			params.put("sk", "nokey");
		}
		params.put("comment", "1");
		params.put("body", body);
		params.put("msgid", Integer.toString(parentId));

		signRequest(params);
		Comment comment = new RequestRunner<Comment>().execute(this.apiUrl, params, "comment", new CommentBuilder());
		//  fill missing fields
		comment.setBody(body);
		// The date is the local time at return, not a server timestamp, and the author id is
		// parsed from the session, so a non-numeric user id throws NumberFormatException after the
		// comment has already been saved.
		comment.setRatable(false);
		comment.setDate(System.currentTimeMillis());
		comment.setAuthorName(session.getName());
		comment.setAuthor(Integer.parseInt(session.getUserId()));
		return comment;
	}

	/**
	 * Votes on a food by GUID; the vote value is passed through as given, unlike the fixed 1 used
	 * for comments and messages.
	 */
	public void voteFood(String guid, int vote, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("db.vote");
		params.put("food_guid", guid);
		params.put("vote", Integer.toString(vote));
		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");		
		}		
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Posts a reply to an existing comment and returns it, filled in locally like saveComment.
	 */
	public Comment replyComment(Comment comment, String body, Session session) throws IOException, WSError {
		Map<String, String> params = baseParams("blog.savePost");
		String key = session.getKey();
		if (key != null && key.length() > 0) {
			params.put("sk", key);
		} else {
			params.put("sk", "nokey");
		}
		params.put("comment", "1");
		params.put("body", body);
		// A reply is addressed by cmntid, the parent comment's id, where a top-level comment uses
		// msgid.
		params.put("cmntid", Integer.toString(comment.getId()));
		signRequest(params);
		Comment replyComment =  new RequestRunner<Comment>().execute(this.apiUrl, params, "comment", new CommentBuilder());
		// fill missing fields
		replyComment.setBody(body);
		replyComment.setRatable(false);
		replyComment.setDate(System.currentTimeMillis());
		replyComment.setAuthorName(session.getName());
		replyComment.setAuthor(Integer.parseInt(session.getUserId()));
		// Indentation level is one deeper than the parent, e.g. a reply to a level 2 comment gets
		// level 3.
		replyComment.setLevel(comment.getLevel() + 1);
		return replyComment;
	}

	/**
	 * Sends an upvote for a blog message; the vote value is always 1.
	 */
	public void voteMessage(int messageId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("db.vote");

		params.put("msg", Integer.toString(messageId));
		params.put("vote", "1");
		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Deletes a post by id; only the id is read from the post object.
	 */
	public void deletePost(Post post, Session session) throws IOException, WSError {
		Map<String, String> params = baseParams("blog.deletePost");
		String key = session.getKey();
		if (key != null && key.length() > 0) {
			params.put("sk", key);
		} else {
			params.put("sk", "nokey");
		}
		params.put("id", Integer.toString(post.getId()));
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Deletes the chat history with another user; the user id is sent as text.
	 */
	public void deleteChat(String endUserId, Session session) throws IOException, WSError {
		Map<String, String> params = baseParams("blog.deleteChat");
		String key = session.getKey();
		if (key != null && key.length() > 0) {
			params.put("sk", key);
		} else {
			params.put("sk", "nokey");
		}
		params.put("with", endUserId);
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Starts following a user; the counterpart of unfollowUser.
	 */
	public void followUser(int userId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("profile.follow");
		params.put("u", Integer.toString(userId));
		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		signRequest(params);
		new RequestRunner<Object>().execute(this.apiUrl, params, "calorix", new DumbBuilder());
	}

	/**
	 * Fetches one blog record as JSON, with t="b" selecting the record type.
	 */
	public JSONObject getBlogPost(int blogRecordId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("blog");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		params.put("t", "b");
		params.put("id", Integer.toString(blogRecordId));

		signRequest(params);
		return new RequestRunner<Object>().executeForObject(this.blogUrl, params);
	}

	/**
	 * Fetches one message as JSON, with t="m".
	 */
	public JSONObject getMessage(int messageId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("blog");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		params.put("t", "m");
		params.put("id", Integer.toString(messageId));
		signRequest(params);
		return new RequestRunner<Object>().executeForObject(this.blogUrl, params);
	}

	/**
	 * Fetches a post by its GUID; no t parameter is sent.
	 */
	public JSONObject getPostByGuid(String guid ,String token) throws IOException, WSError {
		Map<String, String> params = baseParams("blog");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		params.put("guid", guid);

		signRequest(params);
		return new RequestRunner<Object>().executeForObject(this.blogUrl, params);
	}

	/**
	 * Searches within a blog; paging travels in f as "blogId:offset:count", e.g. blog 7 from
	 * offset 20 taking 10 gives "7:20:10".
	 */
	public JSONArray searchBlog(String query, String token, int blogId, int offset, int count) throws IOException, WSError {
		Map<String, String> params = baseParams("blog");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {				
			params.put("sk", "nokey");
		}
		
		params.put("t", "b");
		params.put("q", query);
		params.put("f", blogId + ":" + offset + ":" + count);

		signRequest(params);
		return new RequestRunner<Object>().executeForArray(this.blogUrl, params);
	}

	/**
	 * Lists blog records with filters; f packs "id:filter1:filter4:offset:count" in that order,
	 * which differs from the argument order.
	 */
	public JSONArray searchBlogFiltered(int filter1, int filter4, int id, int offset, int count, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("blog");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {				
			params.put("sk", "nokey");
		}
		
		params.put("q", "b");
		params.put("f", id + ":" + filter1 + ":" + filter4 + ":" + offset + ":" + count);

		signRequest(params);
		return new RequestRunner<Object>().executeForArray(this.blogUrl, params);
	}

	/**
	 * Fetches one comment as JSON, with t="c".
	 */
	public JSONObject getComment(int id, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("blog");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {	
			params.put("sk", "nokey");
		}
		params.put("id", Integer.toString(id));
		params.put("t", "c");
		signRequest(params);
		return new RequestRunner<Object>().executeForObject(this.blogUrl, params);
	}
	/**
	 * Lists a post's comments; f is "postId:0:sortBy", so post 42 sorted by "date" gives
	 * "42:0:date".
	 */
	public JSONArray searchComments(String sortBy, int postId, String token) throws IOException, WSError {
		Map<String, String> params = baseParams("blog");
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {			
			params.put("sk", "nokey");
		}
		params.put("t", "b");
		params.put("q", "c");
		params.put("f",  postId + ":0:" + sortBy);

		signRequest(params);
		return new RequestRunner<Object>().executeForArray(this.blogUrl, params);
	}

	/**
	 * Fetches a weekly heroes list. The flag appends ":1" to both filter and query, so week 12
	 * with the flag gives filter "12:<year>:1" and query "hero:12:<year>:1".
	 */
	public JSONArray getHeroes(int postWeek, int postYear, boolean setQueryType, String token) throws IOException, WSError {
		Map<String, String> params = new HashMap<String, String>();
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");		
		}	
		
		params.put("filter", postWeek + ":" + postYear + (setQueryType ?  ":1" : ""));
		params.put("query", "hero:" + postWeek + ":" + postYear + (!setQueryType ?  "" : ":1"));

		signRequest(params);
		return new RequestRunner<Object>().executeForArray(this.userUrl, params);
	}

	/**
	 * Pages back through a dialog from a given message: query names the dialog and filter carries
	 * "messageId:count".
	 */
	public JSONArray getMessagesBefore(int dialogId, long messageId, int count, String token) throws IOException, WSError {
		Map<String, String> params = new HashMap<String, String>();
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {			
			params.put("sk", "nokey");
		}	
		
		params.put("query", "msgs_before:" + dialogId);
		params.put("filter", messageId + ":" + count);

		signRequest(params);
		return new RequestRunner<Object>().executeForArray(this.userUrl, params);
		
	}
	
	/**
	 * Opens a session from an app token and/or auth token; only the method and api_key are added
	 * besides them, with no sk, db_version or time_offset.
	 */
	public Session getMobileSession(String appToken, String token) throws IOException, WSError {
		Map<String, String> params = new HashMap<String, String>();
		if (appToken != null) {
			params.put("user", appToken);
		}

		if (token != null) {
			params.put("authToken", token);
		}
		
		params.put("method", "auth.getMobileSession");
		params.put("api_key", apiKey);

		signRequest(params);	
		return new RequestRunner<Session>().execute(this.apiUrl, params, "session", new SessionBuilder());
	}

	/**
	 * Lists the followers of a user as JSON; the id is sent after a "flwrs:" prefix.
	 */
	public JSONArray getFollowers(String userId, String token) throws IOException,  WSError {
		Map<String, String> params = new HashMap<String, String>();
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}	
		
		params.put("query", "flwrs:"  + userId);
		
		signRequest(params);	
		return new RequestRunner<Object>().executeForArray(this.userUrl, params);
	}

	/**
	 * Lists the users a user follows; the same request as getFollowers with a "flwng:" prefix.
	 */
	public JSONArray getFollowing(String userId, String token) throws IOException,  WSError {
		Map<String, String> params = new HashMap<String, String>();
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}	
		
		params.put("query", "flwng:"  + userId);
		
		signRequest(params);	
		return new RequestRunner<Object>().executeForArray(this.userUrl, params);
	}

	/**
	 * Fetches a page of a dialog's messages; filter carries "transposition:count".
	 */
	public JSONArray getMessages(int dialogId, int transposition, int count, String token) throws IOException, WSError {
		Map<String, String> params = new HashMap<String, String>();
		if (token != null && token.length() > 0) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}	
		
		params.put("query", "msgs:" + dialogId);
		params.put("filter", transposition + ":" + count);

		signRequest(params);
		return new RequestRunner<Object>().executeForArray(this.userUrl, params);
	}

	/**
	 * Returns only scheme and host of the API endpoint, dropping any port and path; null when
	 * apiUrl cannot be parsed.
	 */
	public String getBaseUrl() {
		try {
			URL url = new URL(this.apiUrl);
			return url.getProtocol() + "://" + url.getHost(); 
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Reads information about the current session from the "application" element of the reply.
	 */
	public SessionInfo getSessionInfo(String token) throws IOException, WSError {
		Map<String, String> params = baseParams("auth.getSessionInfo");

		if (token != null) {
			params.put("sk", token);
		} else {
			params.put("sk", "nokey");
		}
		signRequest(params);	
		return new RequestRunner<SessionInfo>().execute(this.apiUrl, params, "application", new SessionInfoBuilder());
	}

	/**
	 * Opens a session from an external sign-in: fa is the auth token when present and ft the
	 * external account type.
	 */
	public Session getMobileSessionExternal(String authToken, int externalType) throws IOException, WSError {
		Map<String, String> params = new HashMap<String, String>();
		if (authToken != null) {
			params.put("fa", authToken);
		}
		params.put("ft", Integer.toString(externalType));
		params.put("method", "auth.getMobileSession");
		params.put("api_key", apiKey);

		signRequest(params);
		return new RequestRunner<Session>().execute(this.apiUrl, params, "session", new SessionBuilder());
	}

	/**
	 * Sends a signed map and interprets the reply: execute and executeList read the XML format
	 * with a "calorix" root, executeForArray and executeForObject read JSON. Being an inner class,
	 * it can use the outer instance.
	 */
	private class RequestRunner<T> {
		/**
		 * Returns the object built from the objectTag child of the root, or null when that child
		 * is missing or the status is not ok without an error element. A parse failure becomes
		 * IOException.
		 */
		public T execute(String apiUrl, Map<String, String> params, String objectTag, XmlNodeReader<?> b) throws IOException, WSError {

			String response = HttpClientHelper.fetchXml(apiUrl, params);

			Document doc = null;			
			try {
				doc = XmlResponseParser.parseDocument(response);
			} catch (SAXException e) {
				throw new IOException(e.getMessage());
			} catch (DOMException e) {
				throw new IOException(e.getMessage());
			}
			
			String status = "";
			Node calorix = null;
			// Any failure while finding the root or its status, including a null document, becomes
			// WSError code 11 with the localized server-unavailable message.
			try {
				calorix = XmlResponseParser.getChild(doc, "calorix");
				// Each step of the attribute chain is checked, so a missing status attribute
				// leaves status as "" instead of throwing, and the reply is then treated as not
				// ok.
				if ((calorix != null) && (calorix.getAttributes() != null) && (calorix.getAttributes().getNamedItem("status") != null) && (calorix.getAttributes().getNamedItem("status").getNodeValue() != null)) {
					status = calorix.getAttributes().getNamedItem("status").getNodeValue();
				}
			} catch (Throwable e) {
				WSErrorBuilder b0 = new WSErrorBuilder();
				throw new WSError("sync", CalorixApplication.getInstance().getContext().getResources().getString(R.string.sync_error_server_unavailable), 11);
				
			}
			
			// This is a substring test, so any status containing "ok" counts as success.
			if (!status.contains("ok")) {
				Node error = XmlResponseParser.getChild(calorix, "error");
				if (error != null) {
					WSErrorBuilder b0 = new WSErrorBuilder();					
					// The method name from the request is passed along so the error can say which
					// call failed; requests built without baseParams pass null.
					throw b0.build(params.get("method"), error);
				}
				return null;
			}

			Node child = XmlResponseParser.getChild(calorix, objectTag);
			if (child != null) {
				// The cast is unchecked: the builder passed in must produce a T, or a
				// ClassCastException appears at the caller.
				@SuppressWarnings("unchecked")
				T result = (T)b.build(child);
				return result;
			}

			return null;
		}

		/**
		 * Parses the whole reply as a JSON array. Every failure, network or parse, is logged and
		 * rethrown as WSError: code 11 for timeouts, refused or broken connections and malformed
		 * JSON, code 8 for anything else.
		 */
		public JSONArray executeForArray(String apiUrl, Map<String, String> params) throws IOException, WSError {
			try {
				String response = HttpClientHelper.fetchJson(apiUrl, params);
				JSONArray json = new JSONArray(response);
				return json;
			} catch (Throwable t) {
				Log.e("sync", "error", t);
				WSErrorBuilder b = new WSErrorBuilder();
				throw b.build(params.get("method"), t.getMessage(),
						(t instanceof SocketTimeoutException) || (t instanceof ConnectException)
						|| (t instanceof SocketException) || (t instanceof JSONException)  
							? 11 : 8);				
			}
		}

		/**
		 * Same as executeForArray, but expects a JSON object at the top level; an array reply
		 * fails to parse and gives code 11.
		 */
		public JSONObject executeForObject(String apiUrl, Map<String, String> params) throws IOException, WSError {
			try {
				String response = HttpClientHelper.fetchJson(apiUrl, params);
				JSONObject json = new JSONObject(response);
				return json;
			} catch (Throwable t) {
				Log.e("sync", "error", t);
				WSErrorBuilder b = new WSErrorBuilder();
				throw b.build(params.get("method"), t.getMessage(),
						(t instanceof SocketTimeoutException) || (t instanceof ConnectException)
						|| (t instanceof SocketException) || (t instanceof JSONException)  
							? 11 : 8);
			}
		}

		/**
		 * Returns all childTag elements under rootObjectTag, each built by the builder. Unlike
		 * execute, the root and its status attribute are read without null checks, so a reply
		 * without them throws NullPointerException.
		 */
		public List<T> executeList(String apiUrl, Map<String, String> params, String rootObjectTag, String childTag, XmlNodeReader<?> b) throws IOException, WSError {
			String response = HttpClientHelper.fetchXml(apiUrl, params);
			Document doc = null;
			try {
				doc = XmlResponseParser.parseDocument(response);
			} catch (SAXException e) {
				throw new IOException(e.getMessage());
			} catch (DOMException e) {
				throw new IOException(e.getMessage());
			}

			Node calorix = XmlResponseParser.getChild(doc, "calorix");
			String status = calorix.getAttributes().getNamedItem("status").getNodeValue();

			if (status != null && status.contains("ok")) {
				Node lst = XmlResponseParser.getChild(calorix, rootObjectTag);
				// The count attribute on the root says how many items the server meant to send; a
				// missing attribute throws NullPointerException and a non-numeric one
				// NumberFormatException.
				String cnt = calorix.getAttributes().getNamedItem("count").getNodeValue();
				int lstCount = Integer.parseInt(cnt);
				List<Node> lI = XmlResponseParser.getChildren(lst, childTag);

				List<T> lres = new ArrayList<T>();
				for (Node item : lI) {
					T obj = (T) b.build(item);
					lres.add(obj);
				}
				// Guards against truncated or partly parsed lists: a count of 3 with only 2 child
				// elements fails with "Got 2 elements of 3".
				if (lstCount != lres.size()) {
					throw new IOException("Got " + lres.size() + " elements of " + lstCount);
				}
				return lres;
			} else {
				// When the status is not ok, a present error element becomes WSError; otherwise
				// null is returned, which callers of the sync methods receive as the result.
				Node error = XmlResponseParser.getChild(calorix, "error");
				if (error != null) {
					WSErrorBuilder b0 = new WSErrorBuilder();
					throw b0.build(params.get("method"), error);
				}				
				return null;
			}
		}
	}

	public String getMessageUrl() {
		return messageUrl;
	}

	/**
	 * Base address for medal images, ending in a slash so a file name can be appended directly.
	 */
	public String getMedalUrl() {
		return medalUrl;
	}
}
