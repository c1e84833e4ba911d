/*
 * Serves one read-only food group whose categories, products and weight measures live in three
 * binary asset files read with DataInputStream. loadCategories must run first: it fills the
 * category list (name, byte offset and first product id) that search and getChild depend on, and
 * until then getChildren returns null. search reads every product of one named category by
 * skipping to its offset and stopping at the next category's first id. getChild finds a single
 * product by id, starting from the category whose range holds it. Product records point into the
 * measures file through comma-separated byte offsets, and each lookup reopens both assets.
 */
package app.readonly;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import mobi.melvivex.calorix.model.db.CalorixApplication;

import app.db.exercise.ItemGroup;

import app.db.exercise.NamedItem;

public class ReadOnlyCategory implements ItemGroup {

	/**
	 * Null until loadCategories runs. The entries are taken to be in ascending startId order,
	 * since search uses the next entry's start id as a category's end and getChild scans backward.
	 */
	protected List<CategoryEntry> categories = null;
	private String categoriesFile;
	private String productsFile;
	private String measuresFile;
	/**
	 * loadCategories copies this id into every CategoryEntry, so setId must be called before
	 * loadCategories.
	 */
	int id;
	String name;
	
	Drawable icon;

	/**
	 * Only the file names are stored here. The icon is decoded from its asset right away and stays
	 * null if that asset cannot be opened.
	 */
	public ReadOnlyCategory(String categoriesFile, String productsFile, String measuresFile, String iconName) {
		this.categoriesFile = categoriesFile;
		this.productsFile = productsFile;
		this.measuresFile = measuresFile;
		try {
            AssetManager assets = CalorixApplication.getInstance().getContext().getAssets();					
            InputStream iconStream = assets.open(iconName);
            try {
                icon = Drawable.createFromStream(iconStream, null);
            } finally {
                iconStream.close();
            }
		} catch (IOException e) {
			Log.e("ReadOnlyDB", e.toString());
		}
	}

	/**
	 * Returns the products of the category whose name equals lineText exactly, as Food items with
	 * their weight measures. An empty list comes back when categories are null or empty, and a
	 * read error ends the scan with whatever was already collected.
	 */
	@Override
	public List<NamedItem> search(String lineText) {
		ArrayList<NamedItem> filteredItems = new ArrayList<NamedItem>();
		CategoryEntry e = null;

		if (categories != null && categories.size() > 0) {
			int i = 0;
			for(; i < categories.size(); i++) {
				e = (CategoryEntry) categories.get(i);
				if (e.getName().equals(lineText)) {
					break;
				}
			}
			// no match: e stays the last category and the first category's start id ends the scan
			if (i == categories.size()) {
				i = -1;
			}
			if (e == null) {
				return filteredItems;
			}
			
			// The next category's startId marks the end of this one; -1 means the last category,
			// which reads to the end of the file. Example: with start ids 0, 100, 250, a match at
			// index 1 stops at the first id of 250 or more.
			int offset = i < categories.size() - 1 ? ((CategoryEntry)categories.get(i + 1)).getStartId() : -1;
			
			DataInputStream stream = null;
			DataInputStream measuresStream = null;
			try {
			    AssetManager assets = CalorixApplication.getInstance().getContext().getAssets();
				stream = new DataInputStream(assets.open(productsFile));
			} catch (Exception e1) {
				Log.e("ReadOnlyDB", e1.toString());
			}
			if (measuresFile != null) {
				try {
				    AssetManager assets = CalorixApplication.getInstance().getContext().getAssets();
					measuresStream = new DataInputStream(assets.open(measuresFile));
				} catch (Exception e1) {
					Log.e("ReadOnlyDB", e1.toString());
				}
			}
			
			try {
				// The offset is a byte position in the products file. A short skip is only logged,
				// and reading goes on from wherever the stream stopped.
				if (stream.skipBytes(e.getOffset()) != e.getOffset()) {
					Log.e("ReadOnlyDB", "Error! Getting product by category offset!"); 
				}
				
				while (stream.available() > 0) {
					int id = stream.readInt();
					// The id is read before the rest of the record, so reaching the next
					// category's range costs one int and stops before a product is built.
					if (offset != -1 && offset <= id) {
						break;
					}
		        	String name = stream.readUTF();
		        	int cal = stream.readInt();
		            int prot = stream.readInt();
		            int fat = stream.readInt();
		            int carb = stream.readInt();
		            int measureId = stream.readInt();
		            String measuresSequence = stream.readUTF();
		            // Values are stored as scaled integers: calories in tenths and the other three
		            // in hundredths. For example, cal 2535 becomes 253.5 and prot 1250 becomes
		            // 12.5. The GUID is "int:" followed by the id.
		            Food product = new Food(id, name, e, (float)cal/10, (float)prot/100, (float)fat/100, (float)carb/100, measureId, "int:"+id);
		            if (measuresFile != null) {
		            	StringTokenizer st = new StringTokenizer(measuresSequence, ",");
		            	ArrayList<app.db.exercise.WeightMeasure> measures = new ArrayList<app.db.exercise.WeightMeasure>();
		            	while (st.hasMoreTokens()) {
		            		String measureOffset = st.nextToken();
		            		// Each token is a byte offset into the measures file. The stream is
		            		// reset and skipped to that offset, then a leading string is read and
		            		// dropped before the description, seq, amount, gram weight and two
		            		// extra values.
		            		measuresStream.reset();
		            		measuresStream.skip(Integer.parseInt(measureOffset));
		            		measuresStream.readUTF();
		            		String description = measuresStream.readUTF();
		            		int seq = measuresStream.readInt();
		            		float amount = measuresStream.readFloat();
		            		float grWeight = measuresStream.readFloat();
		            		String value1 = measuresStream.readUTF();
		            		Float value1F = null;
		            		// Each extra value is read as a string, and any that does not parse as
		            		// a float stays null.
		            		try {
		            			value1F = Float.parseFloat(value1);
		            		} catch (Exception ex) {}
		            		String value2 = measuresStream.readUTF();
		            		Float value2F = null;
		            		try {
		            			value2F = Float.parseFloat(value2);
		            		} catch (Exception ex) {}
		            		WeightMeasure m = new WeightMeasure(description, seq, amount, grWeight, value1F, value2F);
		            		measures.add(m);
		            	}
		            	product.setWeightMeasures(measures);
		            	// Sorting after the list is handed over still orders the product's list,
		            	// because Food keeps this same list object; WeightMeasure.compareTo orders
		            	// by seq.
		            	Collections.sort(measures);
		            }
		            product.setCategory(e);
		            filteredItems.add(product);
		            
		        }
			} catch (Exception e1) {
				Log.e("ReadOnlyDB", e1.toString());
			} finally {
				try {
					// Any exception raised while closing is ignored.
					stream.close();
					if (measuresStream != null) measuresStream.close();
				} catch (Exception ex) {}
			}
		}
		return filteredItems;
	}

	@Override
	public int compareTo (ItemGroup another) {
		// Groups are ordered by id.
		return (new Integer(this.id)).compareTo(new Integer(another.getId()));
	}
	
	/**
	 * Rebuilds the list from scratch. Each record is a UTF name, an int byte offset into the
	 * products file and an int first product id. Reading stops when the asset reports nothing more
	 * available, and an error keeps the entries read so far.
	 */
	public void loadCategories() {
		categories = new ArrayList<CategoryEntry>();
		DataInputStream stream = null;
		try {
		    AssetManager assets = CalorixApplication.getInstance().getContext().getAssets();
			stream = new DataInputStream(assets.open(categoriesFile));
		} catch (Exception e1) {
			Log.e("ReadOnlyDB", e1.toString());
		}
		try {
			while (stream.available() > 0) {
                String name = stream.readUTF();
                int offset = stream.readInt();
                int startId = stream.readInt();
                CategoryEntry entry = new CategoryEntry(name, startId, offset, id);
                categories.add(entry);
            }
		} catch (Exception e) {
			Log.e("readonlydb", e.toString());
		}
		finally {
			try {
				stream.close();
			} catch (Exception ex) {}
		}
	}

	/**
	 * Picks the last category whose startId is at most id, then reads records from its offset
	 * until the id matches. Returns null when no category starts at or below id, or when the id is
	 * never found. Example: with start ids 0, 100, 250, id 120 begins at the category starting at
	 * 100.
	 */
	@Override
	public NamedItem getChild(int id) {
		CategoryEntry e = null;
		for (int i = categories.size() - 1; i >= 0; i--) {
			e = (CategoryEntry) categories.get(i);
			if (e.getStartId() <= id) {
				break;
			}
			e = null;
		}
		if (e == null) {
			return null;
		}
		
		DataInputStream stream = null;
		DataInputStream measuresStream = null;
		try {
		    AssetManager assets = CalorixApplication.getInstance().getContext().getAssets();
			stream = new DataInputStream(assets.open(productsFile));
		} catch (Exception e1) {
			Log.e("ReadOnlyDB", e1.toString());
		}
		if (measuresFile != null) {
			try {
			    AssetManager assets = CalorixApplication.getInstance().getContext().getAssets();
				measuresStream = new DataInputStream(assets.open(measuresFile));
			} catch (Exception e1) {
				Log.e("ReadOnlyDB", e1.toString());
			}
		}
		try {
			if (stream.skipBytes(e.getOffset()) != e.getOffset()) {
				Log.e("ReadOnlyDB", "Error! Getting product by category offset!"); 
			}
			while (stream.available() > 0) {
				// Every field is read even for records that don't match, so the stream stays
				// aligned on the next record. The scan does not stop at the category's end and can
				// run to the end of the file.
				int curId = stream.readInt();
	        	String name = stream.readUTF();
	        	int cal = stream.readInt();
	            int prot = stream.readInt();
	            int fat = stream.readInt();
	            int carb = stream.readInt();
	            int measureId = stream.readInt();
	            String measuresSequence = stream.readUTF();
	            if (curId != id) {
	            	continue;
	            }
	            // The same scaling as in search applies: calories are divided by 10, and protein,
	            // fat and carbohydrate by 100.
	            Food product = new Food(id, name, e, (float)cal/10, (float)prot/100, (float)fat/100, (float)carb/100, measureId, "int:"+id);
	            if (measuresFile != null) {
	            	StringTokenizer st = new StringTokenizer(measuresSequence, ",");
	            	ArrayList<app.db.exercise.WeightMeasure> measures = new ArrayList<app.db.exercise.WeightMeasure>();
	            	while (st.hasMoreTokens()) {
	            		String measureOffset = st.nextToken();
	            		measuresStream.reset();
	            		measuresStream.skip(Integer.parseInt(measureOffset));
	            		measuresStream.readUTF();
	            		String description = measuresStream.readUTF();
	            		int seq = measuresStream.readInt();
	            		float amount = measuresStream.readFloat();
	            		float grWeight = measuresStream.readFloat();
	            		String value1 = measuresStream.readUTF();
	            		Float value1F = null;
	            		try {
	            			value1F = Float.parseFloat(value1);
	            		} catch (Exception ex) {}
	            		String value2 = measuresStream.readUTF();
	            		Float value2F = null;
	            		try {
	            			value2F = Float.parseFloat(value2);
	            		} catch (Exception ex) {}
	            		WeightMeasure m = new WeightMeasure(description, seq, amount, grWeight, value1F, value2F);
	            		measures.add(m);
	            	}
	            	product.setWeightMeasures(measures);
	            	Collections.sort(measures);
	            }
	            return product;
	        }
		} catch (Exception e1) {
			// An error is printed, and the method falls through to return null.
			e1.printStackTrace();
		}
		finally {
			try {
				stream.close();
				if (measuresStream != null) measuresStream.close();
			} catch (Exception ex) {}
		}
		return null;	        
	}
	
	@Override
	public List getChildren() {
		// Returns the live list, not a copy, and null before loadCategories has run.
		return categories;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean isCategory() {
		return true;
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}
}
