/*
 * Turns content collections, maps of collections and single objects into Base64 text of a Java
 * serialization stream, and reads them back. Collections and maps store only counts and local
 * storage ids; on reading, each id is resolved through a Queryable. The readers take an
 * ObjectInputStream, so callers must Base64-decode the text and wrap it first. Callers must also
 * read values in the same order they were written.
 */
package issf.issfnews.android.library.operation;

import android.util.Base64;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {

	@Inject
	public PersistenceUtils(){
		
	}
	
	/**
	 * Reads one collection: an int count, then that many ids, adding each item the lookup finds.
	 * Unmatched ids are logged and skipped, so items can end up shorter than the count. To read
	 * several collections, call this once per collection.
	 */
	public <T> void readPersistedObjectCollection(ObjectInputStream inputStream, Collection<T> items, Queryable<T> queryable) throws IOException, SQLException{
		
		String id;
		int collectionSize = inputStream.readInt();
		T item;
		for (int i = 0; i < collectionSize; i++) {
			id = inputStream.readUTF();
			
			
			item = queryable.queryForId(id);

			if (item != null) {
				items.add(item);
			} else {
				DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: "
						+ id);
			}
			
		}
		
	}

	/**
	 * For each collection, writes its size and then every item's local storage id, with no leading
	 * collection count. For example, [a, b] then [c] gives 2, a, b, 1, c. An IOException is logged
	 * and null is returned.
	 */
	public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> collections)
			throws IOException {
		
		String ret = null;

		try {
			
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream so = new ObjectOutputStream(bo);

			for (Collection<? extends Content<?>> collection : collections) {
				synchronized (collection) {
					so.writeInt(collection.size());

					for (Content<?> item : collection) {

						so.writeUTF(item.getLocalStorageId());

					}
				}
			}

			so.close();
			ret = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
			bo.close();
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e,
					"There was a problem serializing the collections of content");
		}

		return ret;
	}
	
	/**
	 * Mirrors writeObjectMapForPersistence: the key count, then for each key its element count,
	 * the key and the ids. For example, {x: [a]} reads as 1, 1, x, a. Missing ids are dropped, but
	 * the key is still put, possibly with an empty list.
	 */
	public <T> void readPersistedObjectMap(ObjectInputStream inputStream, Map<String, ArrayList<T>> resultsMap, Queryable<T> queryable) throws IOException, SQLException{
		
		String itemId;
		int keySize = inputStream.readInt();
		for (int i = 0; i < keySize; i++) {
			int collectionSize = inputStream.readInt();
			String key = inputStream.readUTF();
			ArrayList<T> elements = new ArrayList<T>();
			T element;
			for (int j = 0; j < collectionSize; j++) {
				itemId = inputStream.readUTF();
				element = queryable.queryForId(itemId);
				if (element != null) {

					elements.add(element);
				} else {
					DpsLog.e(DpsLogCategory.DATABASE,
							"Unable to find FolioPart: " + itemId);
				}
			}
			resultsMap.put(key, elements);
		}
		
	}

	public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> resultsMap) throws IOException {
		
		
		String ret = null;

		try {
			
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream so = new ObjectOutputStream(bo);

			so.writeInt(resultsMap.size());
			
			for (Map.Entry<String, ? extends Collection<? extends Content<?>>> resultsEntrey : resultsMap.entrySet()) {
				Collection<? extends Content<?>> collection = resultsEntrey.getValue();
				synchronized (collection) {
					so.writeInt(collection.size());
					so.writeUTF(resultsEntrey.getKey());
					
					for (Content<?> item : collection) {

						so.writeUTF(item.getLocalStorageId());

					}
				}
			}

			so.close();
			ret = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
			bo.close();
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e,
					"There was a problem serializing the collections of content");
		}

		return ret;
	}
	
	/**
	 * A ClassNotFoundException is logged and yields null, while an IOException propagates to the
	 * caller. A stored null also returns null.
	 */
	public Object readPersistedObject(ObjectInputStream inputStream) throws IOException{
		
		Object object = null;

			try {
				object = inputStream.readObject();

				if(object==null){
					DpsLog.e(DpsLogCategory.DATABASE,
							"Read object return null");
				}
			} catch (ClassNotFoundException e) {
				
				DpsLog.e(DpsLogCategory.DATABASE,
						"ClassNotFoundException: There was a problem de-serializing the content ");
				
			}

		return object;
	}

	public<T> String writeObjectForPersistence(T object) throws IOException {
		String ret = null;
		ByteArrayOutputStream bo;

		try {
			bo = new ByteArrayOutputStream();

			ObjectOutputStream so = new ObjectOutputStream(bo);

			so.writeObject(object);

			so.close();

			ret = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
			bo.close();
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e,
					"There was a problem serializing the content");
		}

		return ret;
	}

}
