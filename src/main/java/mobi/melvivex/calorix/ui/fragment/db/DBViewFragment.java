/*
 * Lists a browsable hierarchy: with no database chosen it shows the available databases, and
 * inside one it shows the folders and items under a slash-separated category path. Stepping into a
 * database or folder pushes the current database and path onto a stack, and moveToBack pops it
 * back. reload builds the rows on a Needle background thread and swaps them into the `items` field
 * and a fresh adapter on the UI thread. Context-menu positions index into `items`, and long-lived
 * dialogs and folder selectors read `selectedForAction` and `nameView` when they fire.
 * onCreateView must run before reload, because reload writes to `viewRoot` and `breadcrumb`.
 */
package mobi.melvivex.calorix.ui.fragment.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Bookmark;
import mobi.melvivex.calorix.model.bo.Exercise;
import mobi.melvivex.calorix.model.bo.ExtendedFood;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.bo.inmemory.DiaryEntry;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.blog.BlogMessageActivity;
import mobi.melvivex.calorix.ui.activity.db.FoodEditActivity;
import mobi.melvivex.calorix.ui.activity.db.FoodViewActivity;
import mobi.melvivex.calorix.ui.activity.log.LogEditActivity;
import mobi.melvivex.calorix.ui.activity.search.FoodSearchActivity;
import mobi.melvivex.calorix.ui.adapters.DBEntityAdapter;
import mobi.melvivex.calorix.ui.list.FakeCategory;
import mobi.melvivex.calorix.ui.list.NoItemsRow;
import mobi.melvivex.calorix.ui.widget.FolderSelector;

import needle.Needle;
import needle.UiRelatedTask;

import app.db.exercise.CalorieItem;
import app.db.exercise.CatalogRepository;
import app.db.exercise.DbItem;
import app.db.exercise.FoodInfo;
import app.db.exercise.FoodRepository;
import app.db.exercise.ItemGroup;
import app.db.exercise.NamedItem;
import app.db.exercise.WeightMeasure;

/**
 * Registers itself as the list's item click listener on every reload, so taps reach onItemClick
 * only after the first reload.
 */
public class DBViewFragment extends ListFragment implements
		AdapterView.OnItemClickListener {

	protected static final String TAG = "DBView";

	/**
	 * Shows a long toast saying the server is unavailable, using the attached activity, so it only
	 * works once onAttach or setActivity has set `activity`.
	 */
	protected Runnable returnError = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(activity,
					R.string.sync_error_server_unavailable,
					Toast.LENGTH_LONG).show();
		}

	};

	/**
	 * Orders strings by their lowercased forms, so "apple" sorts before "Banana" and "Fruit" and
	 * "fruit" compare equal; reload uses it to order folder names.
	 */
	public class SortIgnoreCase implements Comparator<String> {
		public int compare(String o1, String o2) {
			final String s1 = o1.toLowerCase();
			final String s2 = o2.toLowerCase();

			return s1.compareTo(s2);
		}

	}

	/**
	 * Handed to each new DBEntityAdapter that reload creates.
	 */
	protected boolean showSubcategories;

	protected MenuItem addMenuItem;

	/**
	 * Holds one entry per step taken into a database or subfolder; moveToBack removes the last
	 * entry, and an empty stack means the top level.
	 */
	private List<CallInfo> callStack;

	/**
	 * A null value makes reload list databases instead of folders and items.
	 */
	private ItemGroup db;

	protected DBEntityAdapter adapter;

	protected MenuItem menuItemSearch;

	/**
	 * Slash-separated path inside `db`, with "" meaning its root; reload calls category.length()
	 * whenever `db` is non-null, so it must not be null then.
	 */
	private String category;

	/**
	 * Parent path for the folder-creation dialog, read when its create button is pressed; null
	 * means the current `category` at that moment.
	 */
	private String tmpNewDialogPath;

	/**
	 * Rows backing list positions; reload first swaps in an empty list, and the UI-thread part of
	 * the load replaces it. Setting it to null makes the next onResume reload.
	 */
	protected List<NamedItem> items;

	/**
	 * Set by setDb: true only for a non-null database that is not read-only, so writable databases
	 * are reloaded on every resume.
	 */
	protected boolean reloadOnResume;

	private TextView breadcrumb;

	protected Activity activity;

	/**
	 * When greater than zero, taps on foods, bookmarks and diary entries open LogEditActivity with
	 * this value as "p_selected_date" instead of opening the food viewer.
	 */
	protected long logDate;

	protected ViewGroup viewRoot;

	public DBViewFragment() {
		// Without this the fragment's options menu, and so the add and search items, would never
		// be created.
		setHasOptionsMenu(true);
		callStack = new ArrayList<>();

	}

	/**
	 * Name field of the most recently inflated folder dialog; both the create and edit dialogs
	 * read it on their save button, so opening another dialog changes which field a pending one
	 * reads.
	 */
	EditText nameView;

	/**
	 * Confirms a delete for the row at a stored position; the row is looked up in `items` when the
	 * button is pressed, not when the dialog opens.
	 */
	public class MyDeleteDialogListener implements
			DialogInterface.OnClickListener {

		int position;

		public MyDeleteDialogListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			final NamedItem selectedForDelete = items.get(position);
			// Read-only rows are ignored, with no message shown.
			if (!selectedForDelete.isReadOnly()) {

				if (selectedForDelete instanceof Food) {
					try {
						((FoodRepository) db).deleteFood((Food) selectedForDelete);
						reload();
					} catch (SQLException e) {
						Log.e(TAG, e.toString());
					}
				} else if (selectedForDelete instanceof Bookmark) {
					try {
						((FoodRepository) db).deleteNote((Bookmark) selectedForDelete);
						reload();
					} catch (SQLException e) {
						Log.e(TAG, e.toString());
					}

				} else if (selectedForDelete instanceof FakeCategory) {
					try {
						CatalogRepository fakeDb = (CatalogRepository)db;
						FakeCategory fc = (FakeCategory) selectedForDelete;
						// Builds the full path to search: a FakeCategory with parent "Fruit" and
						// name "Citrus" gives "Fruit/Citrus", while a null or empty parent gives
						// just "Citrus".
						List<Folder> result = fakeDb.findSubtree((fc.getParent() != null && fc.getParent().length() > 0 ? fc.getParent() + "/" : "") + fc.getName());
						Iterator<Folder> it = result.iterator();
						while(it.hasNext()) {
							// Each returned folder has its contents deleted before the folder row
							// itself.
							Folder c = it.next();
							((CatalogRepository)db).deleteContents(c);
							((CatalogRepository)db).deleteFolder(c);
						}
						
						reload();
					} catch (SQLException e) {
						Log.e(TAG, e.toString());
					}
				} else
					if (selectedForDelete instanceof Folder) {
						// Only this folder row goes to deleteFolder; this branch makes no subtree
						// lookup and no deleteContents call.
						final CatalogRepository foodDb = (FoodRepository) db;
						final Folder fFolder = (Folder) selectedForDelete;
						try {
							foodDb.deleteFolder(fFolder);
							reload();
						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}
					}
			}
		}
	}

	/**
	 * Row captured when a context action starts; the dialog and folder-selector callbacks read it
	 * later, after the menu is gone.
	 */
	NamedItem selectedForAction;

	/**
	 * Snapshot of the database and path pushed before navigating, so moveToBack can restore both.
	 */
	private class CallInfo {
		ItemGroup db;
		String cat;

	}

	private void showAddNewFolder(String path) {
		// Kept in a field because the create button's listener reads it later, when the dialog is
		// confirmed.
		tmpNewDialogPath = path;
		final Context context = activity;
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(context.getResources().getString(R.string.add_new_folder_title));
		alert.setCancelable(true)
				.setPositiveButton(context.getResources().getString(R.string.btn_create),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								Editable nameString = nameView.getText();
								// An empty name shows a toast and creates nothing; the dialog
								// still closes.
								if (nameString != null && nameString.length() > 0) {
									final CatalogRepository foodDb = (CatalogRepository) db;
									try {
										// The new folder goes under the path given to this method,
										// or under the current category if that was null.
										foodDb.createFolder(tmpNewDialogPath == null ? category : tmpNewDialogPath, nameString.toString());
										reload();
									} catch (SQLException e) {
										Log.e(TAG, e.toString());
									}

								} else {

									Toast.makeText(activity, R.string.dialog_add_folder_name_not_found, Toast.LENGTH_LONG).show();
								}

							}
						})
				.setNegativeButton(context.getResources().getString(android.R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Reassigns `nameView`, which the create button reads when pressed.
		View popupView = inflater.inflate(R.layout.dialog_new_folder,(ViewGroup) activity.findViewById(R.id.layout_root));

		nameView = (EditText) popupView.findViewById(R.id.input_name);

		alert.setView(popupView);
		AlertDialog al = alert.create();
		al.show();
	}

	private void showAddNewFood(String path) {
		Intent intent = new Intent(activity, FoodEditActivity.class);

		Bundle b = new Bundle();
		// A null path falls back to the current category, passed to the editor as the "category"
		// extra.
		b.putString("category", path == null ? category : path);
		intent.putExtras(b);

		startActivity(intent);

	}

	public void moveToBack() {

		// With no earlier level to return to, the hosting activity is closed.
		if (callStack.size() == 0) {
			activity.finish();
		} else {
			CallInfo c = callStack.get(callStack.size() - 1);
			// Restores `db` directly rather than through setDb, so `reloadOnResume` keeps its
			// current value.
			db = c.db;
			category = c.cat;
			callStack.remove(c);
			reload();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The stored activity is what dialogs, toasts and intents in this class use as their
		// context.
		this.activity = activity;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		final Resources resources = activity.getResources();

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Returns true for every id, so the menu event is treated as handled even when no branch
		// acts on it.
		int id = item.getItemId();

		// The menu position is used as an index into `items`, so it depends on `items` matching
		// the adapter's rows.
		final NamedItem selectedForDelete = items.get(info.position);
		// Database rows and the placeholder empty row have no actions.
		if (selectedForDelete instanceof ItemGroup
				|| selectedForDelete instanceof NoItemsRow) {
			return true;
		}

		if (id == R.id.btn_add_log) {

			Intent intent = new Intent(activity, LogEditActivity.class);
			Bundle b = new Bundle();
			if (selectedForDelete instanceof FoodInfo) {
				b.putString("food", ((FoodInfo) selectedForDelete).getGUID());
			} else if (selectedForDelete instanceof Bookmark) {
				Bookmark b1 = (Bookmark) selectedForDelete;
				CalorixApplication ca = CalorixApplication.getInstance();
				// A bookmark is resolved to its food through the application; if no food matches,
				// the log editor opens without a "food" extra.
				FoodInfo foodByKey = ca.getFoodByKey(b1.getTarget());
				if(foodByKey != null) {
					b.putString("food", foodByKey.getGUID());
				}
			} else if (selectedForDelete instanceof DiaryEntry) {
				DiaryEntry diaryEntry = (DiaryEntry) selectedForDelete;
				final FoodInfo food2 = diaryEntry.getFood();
				b.putString("food", food2.getGUID());
				if(diaryEntry.getLog().getWeightMeasure() != null) {

					// Picks which measure the log editor preselects from the logged weight.
					List<WeightMeasure> array2 = food2.getWeightMeasures();

	    			if(array2 != null) {
	    				// the measure whose weight matches the logged grams is preselected
	    				for(int i = 0; i < array2.size();i++) {
	    					WeightMeasure wm = array2.get(i);
	    					// For example, a measure weighing 30 g with a logged qty of 2 matches
	    					// a logged 60 g; with seq 3 the editor gets "measure" 2, and the first
	    					// match stops the loop.
	    					if(wm.getGrWeight() * diaryEntry.getLog().getQty()  == diaryEntry.getLog().getWeightMeasureGramms()) {
	    						b.putInt("measure", wm.getSeq() - 1);
	    						break;
	    					}
	    				}
	    			}
				}
				
				// The logged quantity is passed even when no measure matched.
				b.putFloat("qty", diaryEntry.getLog().getQty());
			}

			intent.putExtras(b);
			startActivity(intent);

		} else if (id == R.id.btn_add_food) {
			if (selectedForDelete instanceof Folder) {
				// The folder's full name is used as the category path for the new food.
				showAddNewFood(((Folder) selectedForDelete).getName());
			}
		} else if (id == R.id.btn_add_subfolder) {
			if (selectedForDelete instanceof Folder) {
				showAddNewFolder(((Folder) selectedForDelete).getName());
			}
		} else if (id == R.id.btn_move) {

			try {

				// Stored in the field because the selector's callbacks run after this method
				// returns.
				selectedForAction = selectedForDelete;

				FolderSelector f = new FolderSelector(activity,
						resources.getString(R.string.dialog_select_folder_to_move_to),
						new FolderSelector.FolderSelectListener() {

							@Override
							public void folderSelected(Folder book) {
								if (selectedForAction instanceof Folder) {
									final Resources resources = activity
											.getResources();

									try {
										Folder aFolder = (Folder) selectedForAction;
										
										// A folder cannot be moved into itself or one of its
										// subfolders. This is checked before anything is written.
										if(aFolder.getId() == book.getId() || book.getName().startsWith(aFolder.getName() + "/")) {
											String mess = resources.getString(R.string.notification_move_to_the_same);
											Toast.makeText(activity, mess, Toast.LENGTH_SHORT).show();
											return;
										}
										
										CatalogRepository foodDb = (FoodRepository) db;
										// The subtree is fetched while the folder still has its
										// old name, because the lookup goes by path.
										List<Folder>result = foodDb.findSubtree(aFolder.getName());
										
										String oldName = aFolder.getName();
										// For example, moving "Fruit/Citrus" into "Snacks" renames
										// it to "Snacks/Citrus".
										aFolder.setName(book.getName() + "/" + aFolder.getShortName());
										foodDb.updateFolder(aFolder);
										String newName = aFolder.getName();
										
										Iterator<Folder> it = result.iterator();
										while(it.hasNext()) {
											Folder c = it.next();
											// Each subtree entry under the old prefix gets the new
											// one, so "Fruit/Citrus/Lemons" becomes
											// "Snacks/Citrus/Lemons"; other entries are written
											// back unchanged.
											c.setName(c.getName().startsWith(oldName) ? newName + c.getName().substring(oldName.length()) : c.getName());
											foodDb.updateFolder(c);
										}
										
										reload();
										String mess = resources.getString(R.string.notification_move_to_successfully);
										Toast.makeText(activity, mess, Toast.LENGTH_SHORT).show();

									} catch (SQLException e) {
										String mess = resources.getString(R.string.notification_move_to_error);
										Toast.makeText(activity, mess, Toast.LENGTH_SHORT).show();
									}
								} else if (selectedForAction instanceof FoodInfo) {
									final Resources resources = activity
											.getResources();
									Food aFood = (Food) selectedForAction;
									// A food is moved by pointing its folder id at the chosen
									// folder.
									aFood.setFolder(book.getId());
									try {
										((FoodRepository) db).updateFoodNow(aFood);
										// Clearing `items` makes the following onResume call
										// reload even when `reloadOnResume` is false.
										items = null;
										onResume();
										String mess = resources.getString(R.string.notification_move_to_successfully);
										Toast.makeText(activity, mess, Toast.LENGTH_SHORT).show();
									} catch (SQLException e) {
										String mess = resources.getString(R.string.notification_move_to_error);
										Toast.makeText(activity, mess, Toast.LENGTH_SHORT).show();
									}
								} else if (selectedForAction instanceof Bookmark) {

									final Resources resources = activity.getResources();
									Bookmark aFood = (Bookmark) selectedForAction;
									// Bookmarks are moved the same way, through their folder id.
									aFood.setFolder(book.getId());
									try {
										((FoodRepository) db).updateNoteNow(aFood);
										reload();
										String mess = resources.getString(R.string.notification_move_to_successfully);
										Toast.makeText(activity, mess, Toast.LENGTH_SHORT).show();
									} catch (SQLException e) {
										String mess = resources.getString(R.string.notification_move_to_error);
										Toast.makeText(activity, mess, Toast.LENGTH_SHORT).show();
									}

								}
							}

							@Override
							public byte getFolderType() {
								if (selectedForAction instanceof FoodInfo) {
									return 0;
								}
								return 1;
							}
						});
				f.makeAndShow();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		} else if (id == R.id.btn_delete) {
			selectedForAction = selectedForDelete;
			// The confirm listener gets the list position, not the row; the title shows the row's
			// name in quotes.
			new AlertDialog.Builder(activity)
					.setTitle(resources.getString(R.string.btn_delete) + " '"
							+ selectedForDelete.getName() + "'")
					.setMessage(resources.getString(R.string.dialog_delete_this_entry))
					.setPositiveButton(resources.getString(R.string.btn_delete),
							new DBViewFragment.MyDeleteDialogListener(
									info.position))
					.setNegativeButton(resources.getString(android.R.string.no),
							new DialogInterface.OnClickListener() {
								// Cancel does nothing more; the dialog closes on its own after a
								// button press.
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();
		} else if (id == R.id.btn_add_bookmark) {
			// The bookmark target is either the food row itself or the food of a diary entry.
			if (selectedForDelete instanceof FoodInfo) {
				selectedForAction = selectedForDelete;
			} else if (selectedForDelete instanceof DiaryEntry) {
				selectedForAction = ((DiaryEntry) selectedForDelete).getFood();
			}

			FolderSelector f = new FolderSelector(activity,
					resources.getString(R.string.dialog_select_folder_for_bookmark),
					new FolderSelector.FolderSelectListener() {

						@Override
						public void folderSelected(Folder book) {
							FoodInfo aEx2 = (FoodInfo) selectedForAction;
							CalorixApplication app = CalorixApplication
									.getInstance();
							// The bookmark is written to the repository from createMyDb, not to
							// the database being browsed.
							FoodRepository myDb = app.createMyDb();

							Bookmark note = new Bookmark();

							note.setName(aEx2.getName());
							// The modified time is stored as milliseconds since the epoch.
							note.setModified(new Date().getTime());
							note.setTarget(aEx2.getGUID());
							try {
								myDb.createNote(note, book);
								Toast.makeText(activity, R.string.dialog_bookmark_saved, Toast.LENGTH_SHORT).show();
							} catch (SQLException e) {
								Log.e(TAG, e.toString());
							}
						}

						@Override
						public byte getFolderType() {
							return 1;
						}
					});
			f.makeAndShow();
		} else if (id == R.id.btn_remove_bookmark) {
			CalorixApplication app = CalorixApplication.getInstance();
			FoodRepository foodDb = app.createMyDb();

			try {
				FoodInfo aEx2 = null;
				if (selectedForDelete instanceof FoodInfo) {
					aEx2 = (FoodInfo) selectedForDelete;
				} else if (selectedForDelete instanceof DiaryEntry) {
					aEx2 = ((DiaryEntry) selectedForDelete).getFood();
				}

				// Finds the bookmark pointing at this food's GUID; if there is none, nothing is
				// deleted and no toast is shown.
				Bookmark b = foodDb.findNoteByTarget(aEx2.getGUID());
				if (b != null) {
					foodDb.deleteNote(b);
					Toast.makeText(activity, R.string.dialog_bookmark_removed, Toast.LENGTH_SHORT).show();
				}
			} catch (SQLException e) {
				Log.e(TAG, e.toString());
			}

		} else if (id == R.id.btn_edit) {

			selectedForAction = selectedForDelete;

			// Folders are renamed in a dialog, while foods and diary entries open the food editor.
			if (selectedForDelete instanceof Folder) {

				final Folder fFolder = (Folder) selectedForDelete;

				final Context context = activity;

				final LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle(context.getResources().getString(R.string.dialog_edit_folder_title));
				alert.setCancelable(true)
						.setPositiveButton(context.getResources().getString(R.string.btn_save),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

										Editable nameString = nameView.getText();
										if (nameString != null && nameString.length() > 0) {
											final CatalogRepository foodDb = (CatalogRepository) db;
											try {
												Folder aFolder = (Folder) selectedForAction;
												String oldFolderPath = aFolder.getName();
												// Keeps the parent prefix: for "Fruit/Citrus" with
												// short name "Citrus", lastIndexOf gives 6, leaving
												// "Fruit/", so typing "Lemons" gives "Fruit/Lemons".
												oldFolderPath = oldFolderPath.substring(0, oldFolderPath.lastIndexOf(aFolder.getShortName()));
												// Fetched under the old name before the rename, for
												// the same reason as in the move branch.
												List<Folder>result = foodDb.findSubtree(aFolder.getName());
												
												String oldName = aFolder.getName();
												aFolder.setName(oldFolderPath + nameString);
												String newName = aFolder.getName();
												
												// If another folder already has the new path,
												// nothing is written, the folder gets its old name
												// back and only a toast is shown.
												Folder f = foodDb.findByName(aFolder.getName());
												if(f != null) {
													aFolder.setName(oldName);
													Toast.makeText(activity, R.string.dialog_edit_folder_already_exists, Toast.LENGTH_LONG).show();
												} else {
													
													
													// The parent row is written first, then each
													// descendant gets its prefix rewritten as in a move.
													foodDb.updateFolder(aFolder);
													
													Iterator<Folder> it = result.iterator();
													while(it.hasNext()) {
														Folder c = it.next();
														c.setName(c.getName().startsWith(oldName) ? newName + c.getName().substring(oldName.length()) : c.getName());
														foodDb.updateFolder(c);
													}

													reload();
												}
												
											} catch (SQLException e) {
												Log.e(TAG, e.toString());
											}
										} else {

											Toast.makeText(activity, R.string.dialog_add_folder_name_not_found, Toast.LENGTH_LONG).show();
										}

									}
								})
						.setNegativeButton(context.getResources().getString(android.R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

				View popupView = inflater.inflate(R.layout.dialog_new_folder,(ViewGroup) activity.findViewById(R.id.layout_root));

				nameView = (EditText) popupView.findViewById(R.id.input_name);
				// The field starts with the folder's last path segment, not its full path.
				nameView.setText(fFolder.getShortName());
				alert.setView(popupView);
				AlertDialog al = alert.create();
				al.show();

			} else {

				Food aFood = null;
				if (selectedForDelete instanceof FoodInfo) {
					aFood = (Food) selectedForDelete;
				} else if (selectedForDelete instanceof DiaryEntry) {
					aFood = (Food) ((DiaryEntry) selectedForDelete)
							.getFood();
				}

				Intent intent = new Intent(activity, FoodEditActivity.class);
				Bundle b = new Bundle();
				// The editor gets the food's numeric id and folder id, while the add-to-log path
				// passes a GUID.
				b.putInt("food", aFood.getId());
				b.putInt("folder", aFood.getFolder());
				intent.putExtras(b);
				startActivity(intent);
			}
		} else if (id == R.id.btn_open_food) {

			Intent intent = new Intent(activity, FoodViewActivity.class);

			Bundle b = new Bundle();

			if (selectedForDelete instanceof Bookmark) {

				Bookmark b1 = (Bookmark) selectedForDelete;
				CalorixApplication ca = CalorixApplication.getInstance();
				FoodInfo foodByKey = ca.getFoodByKey(b1.getTarget());
				if(foodByKey != null) {
					// An unresolved bookmark still opens the viewer, but without a "food" extra.
					b.putString("food", foodByKey.getGUID());
				}
				intent.putExtras(b);
				startActivity(intent);

			} else if (selectedForDelete instanceof FoodInfo) {
				b.putString("food", ((FoodInfo) selectedForDelete).getGUID());
				intent.putExtras(b);
				startActivity(intent);
			} else if (selectedForDelete instanceof DiaryEntry) {
				DiaryEntry diaryEntry = (DiaryEntry) selectedForDelete;
				// Diary entries without a food open nothing.
				if (diaryEntry.getFood() != null) {
					b.putString("food", diaryEntry.getFood().getGUID());
					intent.putExtras(b);
					startActivity(intent);
				}
			}

		} else if (id == R.id.btn_open_blog_message) {

			Bundle b = new Bundle();

			Bookmark b1 = (Bookmark) selectedForDelete;
			b.putString("guid", b1.getTarget());
			Intent intent = new Intent(activity, BlogMessageActivity.class);
			intent.putExtras(b);
			// Started for a result with request code 997, the same code the click handler uses for
			// blog messages.
			startActivityForResult(intent, 997);

		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the fragment's list builds a menu; the ids added here are the ones
		// onContextItemSelected handles.
		if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final NamedItem selectedForDelete = items.get(info.position);

			if (selectedForDelete instanceof ItemGroup
					|| selectedForDelete instanceof NoItemsRow) {
				return;
			}

			// Categories get a header showing their path; read-only ones get no actions.
			if (selectedForDelete.isCategory()) {

				menu.setHeaderTitle(getResources().getString(R.string.folder_path_label) + " "
						+ selectedForDelete.getName());

				if (!selectedForDelete.isReadOnly()) {

					// Adding a food is offered only inside a FoodRepository.
					if (db instanceof FoodRepository) {
						menu.add(0, R.id.btn_add_food, 0, R.string.btn_add_food);
					}
					menu.add(0, R.id.btn_add_subfolder, 0, R.string.btn_add_subfolder);
					menu.add(0, R.id.btn_edit, 0, R.string.btn_edit);
					menu.add(0, R.id.btn_move, 0, R.string.btn_move);
					menu.add(0, R.id.btn_delete, 0, R.string.btn_delete);
				}

			} else if (selectedForDelete instanceof FoodInfo) {
				menu.setHeaderTitle(getResources().getString(R.string.food_path_label) + " "
						+ selectedForDelete.getName());

				if (!selectedForDelete.isReadOnly()) {

					menu.add(0, R.id.btn_add_log, 0, R.string.btn_add_to_log);
					menu.add(0, R.id.btn_edit, 0, R.string.btn_edit);
					menu.add(0, R.id.btn_move, 0, R.string.btn_move);
					menu.add(0, R.id.btn_delete, 0, R.string.btn_delete);

				} else {
					// Read-only foods can't be edited, moved or deleted; they get a bookmark
					// toggle, chosen by whether a bookmark already targets them.
					CalorixApplication app = CalorixApplication.getInstance();
					FoodRepository foodDb = app.createMyDb();
					Bookmark b = null;
					try {
						b = foodDb.findNoteByTarget(((FoodInfo) selectedForDelete).getGUID());
					} catch (SQLException e) {
						// If the lookup fails it is logged and treated as no bookmark, so "add
						// bookmark" is shown.
						Log.e(TAG, e.toString());
					}

					menu.add(0, R.id.btn_add_log, 0, R.string.btn_add_to_log);
					if (b == null) {
						menu.add(0, R.id.btn_add_bookmark, 0, R.string.btn_add_bookmark);
					} else {
						menu.add(0, R.id.btn_remove_bookmark, 0, R.string.btn_remove_bookmark);
					}
					menu.add(0, R.id.btn_open_food, 0, R.string.btn_open_food);
				}

			} else {
				if (selectedForDelete instanceof Bookmark) {
					Bookmark m = (Bookmark) selectedForDelete;
					menu.setHeaderTitle(getResources().getString(R.string.bookmark_path_label)
							+ " " + selectedForDelete.getName());
					// Type 0 bookmarks point at foods and type 1 at blog messages; move and delete
					// are offered for every bookmark.
					if (m.getType() == 0) {
						menu.add(0, R.id.btn_add_log, 0, R.string.btn_add_to_log);
						menu.add(0, R.id.btn_open_food, 0, R.string.btn_open_food);
					}

					if (m.getType() == 1) {
						menu.add(0, R.id.btn_open_blog_message, 0, R.string.btn_open_blog_message);
					}
					menu.add(0, R.id.btn_move, 0, R.string.btn_move);
					menu.add(0, R.id.btn_delete, 0, R.string.btn_delete);
				} else if (selectedForDelete instanceof DiaryEntry) {
					DiaryEntry diaryEntry = (DiaryEntry) selectedForDelete;
					final FoodInfo f = diaryEntry.getFood();
					diaryEntry.getExercise();
					// Diary entries without a food, such as exercise entries, get an empty menu.
					if (f != null) {
						if (!selectedForDelete.isReadOnly()) {
							menu.add(0, R.id.btn_add_log, 0, R.string.btn_add_to_log);
							menu.add(0, R.id.btn_edit, 0, R.string.btn_edit);
							menu.add(0, R.id.btn_move, 0, R.string.btn_move);
							menu.add(0, R.id.btn_delete, 0, R.string.btn_delete);
						} else {
							CalorixApplication app = CalorixApplication.getInstance();
							FoodRepository foodDb = app.createMyDb();
							Bookmark b = null;
							try {
								b = foodDb.findNoteByTarget(f.getGUID());
							} catch (SQLException e) {
								Log.e(TAG, e.toString());
							}
							menu.add(0, R.id.btn_add_log, 0, R.string.btn_add_to_log);
							if (b == null) {
								menu.add(0, R.id.btn_add_bookmark,
										0, R.string.btn_add_bookmark);
							} else {
								menu.add(0, R.id.btn_remove_bookmark,
										0, R.string.btn_remove_bookmark);
							}
							menu.add(0, R.id.btn_open_food, 0, R.string.btn_open_food);
						}
					}
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.food_folder_menu_items, menu);

		// Both items are looked up here so updateMenuItems and later reloads can change their
		// visibility.
		addMenuItem = menu.findItem(R.id.menu_food_add_new);
		menuItemSearch = menu.findItem(R.id.menu_search);
		super.onCreateOptionsMenu(menu, inflater);

		updateMenuItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent, so the fill-parent layout params are set explicitly.
		viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_db_view, null);
		viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		breadcrumb = (TextView) viewRoot.findViewById(R.id.breadcrumb);

		return viewRoot;
	}
	
	@Override
	public View getView() {
		return super.getView();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The row is looked up by its row id (arg3), not its position (arg2).
		NamedItem item = adapter.getItem((int) arg3);
		
		Log.d("Click", "(" + arg3 + ")-(" + arg2 + ") " + item.getName());
		
		if (item instanceof NoItemsRow) {
			return;
		} else if (item.isCategory()) {
			if (item instanceof ItemGroup) {
				// Entering a database saves the current level, switches through setDb so
				// `reloadOnResume` is updated, and starts at the root path.
				CallInfo c = new CallInfo();
				c.db = db;
				c.cat = category;
				callStack.add(c);
				setDb((ItemGroup) item);
				category = "";
				reload();
			} else {

				CallInfo c = new CallInfo();
				c.db = db;
				c.cat = category;
				callStack.add(c);

				// For example, category "Fruit" plus folder short name "Citrus" gives
				// "Fruit/Citrus"; at the root "" it gives just "Citrus".
				category = category + (category.length() == 0 ? "" : "/")
						+ (item instanceof Folder ? ((Folder) item).getShortName() : item.getName());

				reload();
			}
		} else if (item instanceof FoodInfo) {
			
			Intent intent;
			Bundle b = new Bundle();
			// A set log date sends the food to the log editor for that date instead of the viewer.
			if(logDate > 0) {
				intent = new Intent(activity, LogEditActivity.class);
				b.putLong("p_selected_date", logDate);
			} else {
				intent = new Intent(activity, FoodViewActivity.class);
			}

			if (item instanceof ExtendedFood) {
				final ExtendedFood foreignFood = (ExtendedFood) item;
				// An id of 0 marks a food not yet stored locally; any row with the same GUID is
				// deleted before it is inserted.
				if (foreignFood.getId() == 0) {
					// we will add it to db
					CalorixApplication ca = CalorixApplication.getInstance();
					FoodRepository myDb = ca.createMyDb();
					try {
						myDb.deleteForeignFood(foreignFood.getGUID());
						myDb.createForeignFood(foreignFood);
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
				}

			}

			b.putString("food", ((FoodInfo) item).getGUID());
			intent.putExtras(b);
			startActivity(intent);

		} else if (item instanceof Bookmark) {
			Bookmark m = (Bookmark) item;
			// A type 0 bookmark whose food can't be resolved does nothing when tapped.
			if (m.getType() == 0) {
				CalorixApplication app = CalorixApplication.getInstance();
				FoodInfo foodByKey = app.getFoodByKey(m.getTarget());
				if (foodByKey == null) {
					return;
				}

				Bundle b = new Bundle();
				b.putString("food", foodByKey.getGUID());

				Intent intent;
				if(logDate > 0) {
					intent = new Intent(activity, LogEditActivity.class);
					b.putLong("p_selected_date", logDate);
				} else {

					intent = new Intent(activity, FoodViewActivity.class);
				}
				intent.putExtras(b);
				startActivity(intent);
			}

			if (m.getType() == 1) {		 

				Bundle b = new Bundle();
				b.putString("guid", m.getTarget());
				Intent intent = new Intent(activity, BlogMessageActivity.class);
				intent.putExtras(b);
				startActivityForResult(intent, 997);

			}
		} else if (item instanceof Exercise) {
			Exercise exercise = (Exercise) item;
			
			Bundle b = new Bundle();
			if (logDate > 0) {
				b.putLong("p_selected_date", logDate);
			}

			// Exercises always open the log editor; the date is passed only when one is set.
			Intent intent = new Intent(activity, LogEditActivity.class);
			b.putString("exercise", exercise.getGUID());
			intent.putExtras(b);

			startActivity(intent);

		} else if (item instanceof DiaryEntry) {
			DiaryEntry diaryEntry = (DiaryEntry) item;
			diaryEntry.getLog();
			FoodInfo food = diaryEntry.getFood();
			CalorieItem exercise = diaryEntry.getExercise();
			// When a diary entry has both, the exercise wins over the food.
			if (exercise != null) {
				Bundle b = new Bundle();
				if (logDate > 0) {
					b.putLong("p_selected_date", logDate);
				}

				Intent intent = new Intent(activity, LogEditActivity.class);
				b.putString("exercise", exercise.getGUID());
				intent.putExtras(b);

				startActivity(intent);
			} else if (food != null) {

				Intent intent;

				Bundle b = new Bundle();
				if (logDate > 0) {
					intent = new Intent(activity, LogEditActivity.class);
					b.putLong("p_selected_date", logDate);
				} else {
					intent = new Intent(activity, FoodViewActivity.class);
				}

				if (item instanceof ExtendedFood) {
					final ExtendedFood foreignFood = (ExtendedFood) item;
					if (foreignFood.getId() == 0) {
						// we will add it to db
						CalorixApplication ca = CalorixApplication.getInstance();
						FoodRepository myDb = ca.createMyDb();
						try {
							myDb.deleteForeignFood(foreignFood.getGUID());
							myDb.createForeignFood(foreignFood);
						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}
					}

				}
				b.putString("food", food.getGUID());
				intent.putExtras(b);
				startActivity(intent);
			}
		}
	}

	// This method is called once the menu is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Resources resources = activity.getResources();

		switch (item.getItemId()) {
		case R.id.menu_food_add_new:

			// This local array shadows the `items` field; choice 0 adds a food and choice 1 a
			// folder.
			final CharSequence[] items = { resources.getString(R.string.food_add_new), resources.getString(R.string.add_new_folder) };

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(resources.getString(R.string.food_add_dialog_title));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						// food
						showAddNewFood(category);
						break;
					case 1:
						// folder
						showAddNewFolder(null);
						break;
					}
				}
			});
			builder.setCancelable(true);
			builder.create().show();
			return true;
		case R.id.menu_search:
			// Opens search with an empty extras bundle.
			Intent intent = new Intent(activity, FoodSearchActivity.class);
			Bundle b = new Bundle();
			intent.putExtras(b);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onQueryComplete(int token, Object cookie, Cursor cursor) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// `items` is null only before the first load or after a food move, so read-only databases
		// reload just in those cases.
		if (reloadOnResume || items == null) {
			reload();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Without this, long presses would not call onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	public void reload() {

		// For example, database "Foods" with category "Fruit" shows "Foods/Fruit", and an empty
		// category shows "Foods/".
		final String breadCrumbString = (db != null ? db.getName() : "")
				+ (category != null ? "/" + category : "");

		if (db != null) {
			viewRoot.findViewById(R.id.breadcrumb_container).setVisibility(View.VISIBLE);
			breadcrumb.setText(breadCrumbString);
		} else {
			viewRoot.findViewById(R.id.breadcrumb_container).setVisibility(View.GONE);
		}

		// start loader
		items = new ArrayList<>();

		// A new adapter is created on every reload, and thenDoUiRelatedWork fills it.
		adapter = new DBEntityAdapter(activity, showSubcategories);
		setListAdapter(adapter);

		getListView().setOnItemClickListener(this);

		// doWork runs on a background thread, and thenDoUiRelatedWork then runs on the UI thread
		// with its result.
		Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

			// Each load fills its own list, which replaces the fragment's items on the UI thread.
			private List<NamedItem> items = new ArrayList<>();

			@Override
			protected Integer doWork() {
				try {
					items = new ArrayList<>();
					
					if (db != null) {
						
						// Each child's name is a full slash-separated path within the database.
						List<DbItem> children = db.getChildren();

						List<NamedItem> files = new ArrayList<>();
						HashMap<String, String> folders = new HashMap<>();

						for (DbItem each : children) {
							// A child whose path equals the category has its own contents added;
							// children under the category add their next path segment as a folder.
							if (each.getName().equals(category)) {
								files.addAll(db.search(category));
							} else if (category.length() == 0 || each.getName().startsWith(category + "/")) {
								// For example, category "Fruit" and child "Fruit/Citrus/Lemons"
								// leave "Citrus/Lemons", cut to "Citrus"; at the root,
								// "Fruit/Citrus" gives "Fruit".
								String folderName = each.getName().substring(category.length() + (category.length() == 0 ? 0 : 1));
								int indexOfSlash = folderName.indexOf('/');
								if (indexOfSlash != -1) {
									folderName = folderName.substring(0, indexOfSlash);
								}

								// Used as a set, so several children under the same subfolder add
								// it only once.
								folders.put(folderName, folderName);
							}
						}

						List<String> myList = new ArrayList<>();
						myList.addAll(folders.keySet());

						Collections.sort(myList, new SortIgnoreCase());

						for (String each : myList) {
							// In a FoodRepository each name is resolved to its stored Folder and
							// skipped if not found; other databases get a FakeCategory built from
							// the path and the name.
							if (db instanceof FoodRepository) {
								String orgCat = category.length() == 0 ? "" : category + "/";
								String fullCat = orgCat + folders.get(each);
								Folder c = ((FoodRepository)db).findByName(fullCat);
								if (c != null) {
									items.add(c);
								}
							} else {
								items.add(new FakeCategory(category, folders.get(each)));
							}
						}

						// Folders come before the category's own contents.
						items.addAll(files);
						
					} else {
						List<ItemGroup> allDbs = CalorixApplication.getInstance().getDatabases();
						List<ItemGroup> res = new ArrayList<>();
						
						// databases with ids 71..198 are listed only for the Russian locale
						if (getResources().getConfiguration().locale
								.getLanguage().equals("ru")) {

							for (ItemGroup db : allDbs) {
								if (db.getId() < 199) {
									res.add(db);
								}
							}
						} else {
							for (ItemGroup db : allDbs) {
								if (db.getId() > 70 && db.getId() < 199) {
									continue;
								}
								res.add(db);
							}

						}
						// Sorted by the natural ordering of ItemGroup.
						Collections.sort(res);
						items.addAll(res);
					}
					
				} catch (Exception e) {
					// A failure is logged, and whatever rows were added before it are still shown.
					Log.e("BACKGROUND_PROC", e.getMessage(), e);
				}
				
				// This keeps at least one row in the list; taps and context menus ignore the
				// placeholder.
				if(items.size() == 0) {
					// no items rows;
					items.add(new NoItemsRow());
				}

				return 0;
			}

			@Override
			protected void thenDoUiRelatedWork(Integer result) {
				// Replacing the field here, on the UI thread, keeps `items` in step with the rows
				// given to the adapter.
				DBViewFragment.this.items = items;
				adapter.clear();

				if (items != null && items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						adapter.add(items.get(i));
					}
				}

				adapter.notifyDataSetChanged();

				// Reapplies the add item's visibility for the database now shown.
				updateMenuItems();
			}
		});

	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setDb(ItemGroup db) {
		this.db = db;
		// Writable databases are reloaded on every resume, since their contents can change from
		// other screens.
		this.reloadOnResume = (db != null) && !db.isReadOnly();
	}

	public void setCategory(String category) {
		// Null is stored as "", the root path, so reload can call length() on it.
		this.category = category == null ? "" : category;
	}

	public void setLogDate(long logDate) {
		this.logDate = logDate;
	}

	protected void updateMenuItems() {

		// Does nothing before the options menu exists; once it does, the add item is visible only
		// inside a FoodRepository.
		if (addMenuItem != null) {
			if (db != null) {

				if (db instanceof FoodRepository) {
					addMenuItem.setVisible(true);
				} else {
					addMenuItem.setVisible(false);
				}
			} else {
				addMenuItem.setVisible(false);
			}
		}
	}

	protected void getItems() {
		Needle.onMainThread().execute(new Runnable() {

			@Override
			public void run() {

			}

		});

	}

}
