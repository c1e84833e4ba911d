/*
 * Builds a dialog for browsing a folder tree stored in CatalogRepository, where each folder's name
 * is its full slash-separated path and the root has the empty name. setPath is the hub: the
 * constructor, the up button, list taps and folder creation all route through it to reload the
 * direct children and refresh the label, the list and the empty view. OK hands the folder
 * currently shown to FolderSelectListener. Show the dialog through makeAndShow, because the
 * create-folder sub-dialog re-shows the stored alert afterwards.
 */
package mobi.melvivex.calorix.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.db.CalorixApplication;

import app.db.exercise.CatalogRepository;
import app.db.exercise.NamedItem;

public class FolderSelector extends AlertDialog.Builder {
    
    protected static final String TAG = "SelectFolder";

    TextView currentPathView;
    Button upButton;
    ListView listView;
    EntityAdapter adapter;
    List<Folder> items;
    FolderSelectListener listerner;
    Context context;

    TextView noItemsView;

    /**
     * Folder currently shown; null is treated as the root, like an empty name.
     */
    Folder path;
    CatalogRepository db;
    Activity activity;
    EditText nameView;
    AlertDialog alert;
    
    public FolderSelector(Activity activity, String title, FolderSelectListener listener){
        this(activity, title, listener, null);
    }
    
    /**
     * Replaces items with a fresh list of the current folder's direct children. On any exception
     * it logs and returns the list as filled so far, so the dialog falls back to its empty view
     * rather than failing.
     */
    private List getItems() {
        try {
            items = new ArrayList<Folder>();
            String path = this.path == null ? "" : this.path.getName();

            items.addAll(db.listDirectChildren(path));
                
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()), e);
        }
        return items;
    }
    
    /**
     * Run it only after listView, currentPathView, noItemsView and upButton are looked up, since
     * it touches all four. A new adapter is built each time because EntityAdapter wraps whichever
     * items list exists when it is constructed.
     */
    private void setPath(Folder path) {
        this.path = path;
        items = getItems();
        adapter = new EntityAdapter(activity);
        listView.setAdapter(adapter);
        currentPathView.setText(this.path == null ? "" : this.path.getName()+"/");
        if (items.size() == 0){
            listView.setVisibility(View.INVISIBLE);
            noItemsView.setVisibility(View.VISIBLE);
        } else{
            listView.setVisibility(View.VISIBLE);
            noItemsView.setVisibility(View.INVISIBLE);
        }
        // Up is disabled at the root, whether path is null or has an empty name.
        upButton.setEnabled(this.path != null && this.path.getName().length() > 0);
    }
    
    /**
     * alert is set only here, and the create-folder buttons call alert.show() to bring this dialog
     * back, so callers should display it through this method rather than show().
     */
    public void makeAndShow() {
        alert = create();
        alert.show();
    }

    public FolderSelector(Activity activity, String title, FolderSelectListener listener, String initialPath){
        super(activity);
        this.activity = activity;
        this.listerner = listener;
        this.context = activity;
        
        Resources res = activity.getResources();
        setTitle(title);
        
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dialog_move_to,
                (ViewGroup) activity.findViewById(R.id.layout_root));
        // A null initial path opens the root.
        String ipath = initialPath == null ? "" : initialPath;
        
        db = CalorixApplication.getInstance().createMyDb();
        noItemsView = (TextView) view.findViewById(android.R.id.empty);

        upButton = (Button) view.findViewById(R.id.btn_back);
        upButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (path != null) {
                    // Rebuild the path without its last segment.
                    String aPath = path.getName();
                    StringTokenizer tokens = new StringTokenizer(aPath, "/");
                    String upperPath = "";
                    while (tokens.hasMoreElements()) {
                        String s = tokens.nextToken();
                        // Every token but the last is appended, so "a/b/c" gives "a/b" and a
                        // single segment "a" gives "", the root. StringTokenizer skips empty
                        // tokens, so stray slashes are dropped.
                        if (tokens.hasMoreElements())
                            upperPath += (upperPath.length() == 0 ? "" : "/") + s;
                    }
                    setPath(db.findByName(upperPath));
                }
            }
        });

        currentPathView = (TextView) view.findViewById(R.id.currentPath);
        
        setView(view);
        
        // Android dismisses this dialog when a button is pressed, so Create opens a separate
        // name-entry dialog, and each of its outcomes re-shows alert.
        setPositiveButton(res.getString(R.string.btn_create), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(context.getResources().getString(R.string.add_new_folder_title));

                builder.setCancelable(true).setPositiveButton(
                        context.getResources().getString(R.string.btn_create),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String name = nameView.getText().toString();

                                try {
                                    // The new folder is created under the current one (the empty
                                    // name at the root), and the browser then moves into the
                                    // folder that createFolder returns.
                                    setPath(db.createFolder(path == null ? "" : path.getName(), name));
                                    dialog.dismiss();
                                    alert.show();
                                } catch (SQLException e) {
                                    Log.e(TAG, e.toString());
                                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                    alert.show();
                                }

                            }
                        }).setNegativeButton(
                        context.getResources().getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                alert.show();
                            }
                        });

                LayoutInflater li2 = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view2 = li2.inflate(R.layout.dialog_new_folder,
                        (ViewGroup) activity.findViewById(R.id.layout_root));
                // nameView is read only when Create is clicked, so it holds the input of the most
                // recently opened name dialog.
                nameView = (EditText) view2.findViewById(R.id.input_name);
                builder.setView(view2);
                // This local alert names only the name-entry dialog. The callbacks above are
                // declared before it, so their alert.show() reaches the field holding the folder
                // browser.
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        
        // OK sits in the neutral slot so that Create can use the positive one; it reports the
        // current folder.
        setNeutralButton(res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                select();
            }
        });
        // Cancel does nothing beyond the dismissal Android performs.
        setNegativeButton(res.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        
        listView = (ListView) view.findViewById(android.R.id.list);
        items = new ArrayList<Folder>();
        setPath(db.findByName(ipath));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ArrayAdapter reports each row's id as its position, so id indexes items
                // directly, and tapping a folder opens it.
                setPath(items.get((int) id));
            }
        });
    }
    
    /**
     * Renders items, the list it shares with the selector, labelling each row with only its last
     * path segment.
     */
    private class EntityAdapter extends ArrayAdapter<Folder> {
        public EntityAdapter(Context context) {
            super(context, R.layout.list_item_food, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            NamedItem folder = null;
            if (items.size() > position) {
                folder = items.get(position);
            }

            // Every row is inflated anew; convertView is not reused.
            if (folder != null) {
                LayoutInflater li = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.list_item_food_category,
                        null);
                TextView tv = (TextView) convertView
                        .findViewById(R.id.category_name);
                if (tv != null) {
                    // Show only the last path segment.
                    String name = folder.getName();
                    // The loop leaves name as the final token, so "a/b/c" shows "c"; a name with
                    // no tokens keeps its full text.
                    StringTokenizer tokens = new StringTokenizer(folder.getName(), "/");
                    while (tokens.hasMoreElements()) {
                        String s = tokens.nextToken();
                        name = s;
                    }

                    tv.setText(name);
                }

            }
            return convertView;
        }
    }
    
    /**
     * Receiver of the selection: folderSelected gets the folder shown when OK is pressed.
     */
    public static interface FolderSelectListener {
        byte BOOKMARK = 1;
        byte FOOD = 0;

        public byte getFolderType();        
        public void folderSelected(Folder path);
    }
    
    private void select() {
        listerner.folderSelected(path);
    }

}
