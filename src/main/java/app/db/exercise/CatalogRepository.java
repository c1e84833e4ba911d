package app.db.exercise;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.model.bo.Folder;

// Base catalog persistence class containing common methods
public abstract class CatalogRepository implements ItemGroup {
    protected String logTag = "ReadWriteDB";

    // Database reference
    CalorixDatabaseHelper database;
    String name;
    Drawable icon;

    public CatalogRepository(CalorixDatabaseHelper database, String name) {
        this.database = database;
        this.name = name;
    }

    @Override
    public int compareTo(ItemGroup f) {
        // Catalogs sort by their fixed id, e.g. -200 before 0. compareTo avoids the overflow that
        // subtracting ids could cause.
        return new Integer(getId()).compareTo(f.getId());
    }

    @Override
    public List<DbItem> getChildren() {
        // Returns all folders of this catalog's entryType as items, sorted by name
        // case-insensitively. Errors give an empty list.
        try {
            // All folders of this catalog type, sorted by name
            return (List<DbItem>) (List) database.getFolderDao().queryBuilder().orderByRaw("name COLLATE NOCASE").where().eq("type", entryType()).query();
        } catch (SQLException ex) {
            Log.e(logTag, ex.toString());
        }
        return new ArrayList<>();
    }

    // Delete folder with all subfolders and their contents
    public void deleteFolder(Folder folder) throws SQLException {
        // Search for subfolders
        try {
            // Filter folders by name
            SelectArg arg = new SelectArg(folder.getName() + "/%");
            // Full names use '/' as separator, so "a/%" matches "a/b" and "a/b/c" but not "ab". A
            // '%' or '_' in the folder name acts as a LIKE wildcard, so matches are rechecked by prefix.
            String prefix = folder.getName() + "/";
            List<Folder> foodFolders = new ArrayList<Folder>();
            for (Folder candidate : database.getFolderDao().queryBuilder().where()
                    .eq("type", (byte) 0).and().like("name", arg).query()) {
                if (candidate.getName() != null && candidate.getName().regionMatches(true, 0, prefix, 0, prefix.length())) {
                    foodFolders.add(candidate);
                }
            }

            // Delete all subfolders
            for (Folder subfolder : foodFolders) {
                // Each subfolder's contents and search row are removed before the folder rows are
                // bulk-deleted below.
                deleteContents(subfolder);
                database.getDatabase().execSQL("DELETE FROM FT_SEARCH WHERE refid=" + subfolder.getId() + " AND type=3");
            }

            database.getFolderDao().delete(foodFolders);
        }
        catch (SQLException ex) {
            // A failure among subfolders is logged, and deletion continues with the folder itself.
            Log.e(logTag, ex.toString());
        }

        // Delete folder contents
        deleteContents(folder);

        // Remove folder item from the full-text search table (refid == folder.Id, type == 3 -- folder)
        database.getDatabase().execSQL("DELETE FROM FT_SEARCH WHERE refid=" + folder.getId() + " AND type=3");

        // Delete the folder itself
        database.getFolderDao().delete(folder);
    }

    // Delete content of the specified folder
    public abstract void deleteContents(Folder folder) throws SQLException;

    // Returns the specified parent folder and all folders below it
    public List<Folder> findSubtree(String parentFolderName) {
        List<Folder> folders = new ArrayList<Folder>();

        // For parent "a" this matches name "a" or names LIKE "a/%". A null or empty parent gives
        // the pattern "%".
        try {
            // Match the parent folder itself and names starting with its path
            String likeName = (parentFolderName == null || parentFolderName.length() == 0) ? "" : parentFolderName + "/";
            SelectArg arg1 = new SelectArg(parentFolderName);
            SelectArg arg2 = new SelectArg(likeName + "%");

            return database.getFolderDao().queryBuilder().orderByRaw("name COLLATE NOCASE")
                    .where().eq("type", entryType()).and().like("name", arg2).or().eq("name", arg1).query();
        } catch (SQLException ex) {
            Log.e(logTag, ex.toString());
        }

        // Reached only on error, and returns an empty list.
        return folders;
    }

    // Return folder by its full name
    public Folder findByName(String folderName) {
        List<Folder> foundFolders = null;
        try {
            SelectArg arg1 = new SelectArg(folderName);
            foundFolders = database.getFolderDao().queryBuilder().where()
                    .eq("type", entryType()).and().eq("name", arg1).query();
        } catch (SQLException ex) {
            Log.e(logTag, ex.toString());
        }

        // Gives null both when nothing matches and when the query failed.
        if (foundFolders != null && foundFolders.size() > 0) {
            return foundFolders.get(0);
        }
        
        return null;
    }

    public List findModifiedBetween(long modifiedFrom, long modifiedTo) {
        List modifiedItems = null;

        try {
            // between includes both ends, unlike the half-open windows in FoodRepository. Folders
            // of every type are returned.
            modifiedItems = database.getFolderDao().queryBuilder().where().between("modified", modifiedFrom, modifiedTo).query();
        } catch (SQLException ex) {
            Log.e(logTag, ex.toString());
        }

        if (modifiedItems == null) {
            modifiedItems = new ArrayList();
        }

        return modifiedItems;
    }

    // Returns all direct subfolders of the specified parent folder
    public List<Folder> listDirectChildren(String rootFullName) {
        List<Folder> children = new ArrayList<Folder>();

        // A null root is treated as "", the top level.
        String parentPath = "";
        if (rootFullName != null) {
            parentPath = rootFullName;
        }

        // Skipping parent plus one char, "a/b" is kept and "a/b/c" skipped for root "a". For root
        // "", top-level names contain no '/' at all.
        for (Folder catalogItem : findSubtree(parentPath)) {
            // Skip the parent folder itself and folders deeper than one level
            if (catalogItem.getName().equals(parentPath) || catalogItem.getName().substring(parentPath.length() + 1).contains("/")) {
                continue;
            }

            children.add(catalogItem);
        }

        return children;
    }

    // Create folder in specified parent folder and specified creation date and last modified dates
    public Folder createFolderAt(String parentFullName, String folderName, long timeCreated, long timeModified) throws SQLException {
        Folder folder = new Folder();

        if (parentFullName == null) {
            parentFullName = "";
        }

        // For example, parent "fruit" and name "apples" give "fruit/apples"; an empty parent gives
        // "apples".
        folder.setName((parentFullName.length() > 0 ? parentFullName + "/" : parentFullName) + folderName);
        folder.setType(entryType());
        folder.setCreated(timeCreated);
        folder.setModified(timeModified);

        // The folder is created first because the search row needs its generated id.
        database.getFolderDao().create(folder);

        // Insert folder into full-text search table (refid == folder.Id, type == 3 -- folder)
        database.getDatabase()
                .execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES('" + folder.getName().toLowerCase().replaceAll("'", "''") + "'," + folder.getId() + ",3)");

        return folder;
    }

    // Update folder with specified last modified date
    public void updateFolderAt(Folder folder, long modifiedTime) throws SQLException {
        folder.setModified(modifiedTime);

        // The caller sets any new name beforehand; that name is copied to the search row
        // lowercased.
        database.getFolderDao().update(folder);

        // Update folder name in the full-text search table (refid == folder.Id, type == 3 -- folder)
        database.getDatabase().execSQL("UPDATE FT_SEARCH SET name='" + folder.getName().toLowerCase().replaceAll("'", "''") + "' WHERE refid=" + folder.getId() + " AND type=3");
    }

    @Override
    public NamedItem getChild(int id) {
        // Always null, whatever the id.
        return null;
    }

    @Override
    public abstract int getId();

    @Override
    public String getName() {
        return name;
    }

    // Find folder by its id
    public Folder findFolderById(int id) throws SQLException {
        return database.getFolderDao().queryForId(id);
    }

    @Override
    public boolean isCategory() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    abstract byte entryType();

    // Create folder in specified parent folder with current creation and last modified date
    public Folder createFolder(String parentFullName, String folderName) throws SQLException {
        // Create catalog entry for the specified folder name and parent folder and short folder name
        return createFolderAt(parentFullName, folderName, System.currentTimeMillis(), System.currentTimeMillis());
    }

    // Update folder with latest last modified date
    public void updateFolder(Folder folder) throws SQLException {
        updateFolderAt(folder, System.currentTimeMillis());
    }

    public void setIcon(Drawable drawable) {
        this.icon = drawable;
    }
    
}
