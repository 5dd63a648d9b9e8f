/*
 * Builds StorageLocation instances; the File variant swallows IOException from the constructor and
 * returns null, so callers must check for null.
 */
package issf.issfnews.android.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {

	@Inject
	public StorageLocationFactory() {
	}
	
	StorageLocation createStorageLocation(File file)
	{
		StorageLocation result = null; 
		try
		{
			result = new StorageLocation(file);
		}
		catch(IOException e)
		{
			// do nothing
		}
		return result;
	}
	
	StorageLocation createStorageLocation(String volumeId, long totalBytes)
	{
		return new StorageLocation(volumeId, totalBytes);
	}
}
