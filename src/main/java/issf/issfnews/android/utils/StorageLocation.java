/*
 * Describes a directory used as a storage volume, identified by its File and a volume id. The File
 * constructor creates the directory and, outside the app's external files dir, reuses or writes a
 * UUID in .volumeid and creates an empty .nomedia. The id-only constructor records a volume with
 * no directory. Both constructors take their collaborators from the application graph before doing
 * anything else.
 */
package issf.issfnews.android.utils;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Encapsulate the state of a directory intended to receive files.
 */
public class StorageLocation {

	@Inject
	StorageUtils _storageUtils;
	@Inject
	FileUtils _fileUtils;

	private final File _file;
	private String _volumeId = null;
	private Long _totalBytes = null;
	private final boolean _isInternal;

    /**
     * Throws NullPointerException for a null dir and rethrows IOException when .volumeid or
     * .nomedia cannot be written. A failed read of .volumeid only logs and falls through to a
     * fresh UUID.
     */
    StorageLocation(File dir) throws IOException {
		// Injection must come first because the rest of the constructor calls _fileUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);
    	if(dir == null) {
    		throw new NullPointerException("file must not be null");
    	}
    	_file = dir;
    	// The app's external files dir counts as internal; it gets the fixed id "internal" and no
    	// marker files.
    	_isInternal = dir.equals(MainApplication.getAppContext().getExternalFilesDir(null));
    	_fileUtils.ensureDirExists(_file);
    	if (!_isInternal) {
    		File volidFile = _fileUtils.createFile(_file,".volumeid");
            boolean uuidLoadedFromFile = false;
            if(volidFile.exists()) {
            	try {
            		String firstLine = _fileUtils.readFirstLine(volidFile, Charsets.UTF_8);
            		// A null first line is treated like a missing file, so a new id is generated
            		// and written.
            		if (firstLine != null) {
            			_volumeId = firstLine;
            			uuidLoadedFromFile = true;
            		}
            	} catch (IOException e) {
            		DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
            	}
            }
            if (!uuidLoadedFromFile) {
        		String volumeId = UUID.randomUUID().toString();
        		try {
        			_fileUtils.write(volumeId.getBytes(Charsets.UTF_8), volidFile);
        			_volumeId = volumeId;
        		} catch (IOException e) {
        			DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
        			throw e;
        		}
        	}

            File noMediaFile = _fileUtils.createFile(_file,".nomedia");
            if(!noMediaFile.exists()) {
                try {
                	_fileUtils.touch(noMediaFile);
                }
                catch(IOException e) {
                	DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
    		}
            
    	}
    	else {
        	_volumeId = "internal";
    	}
    }
    
    /**
     * Builds a location with no directory: getFreeBytes returns 0, and getTotalBytes returns the
     * given total.
     */
    StorageLocation(String volumeId, long totalBytes) {
		MainApplication.getApplication().getApplicationGraph().inject(this);
    	_volumeId = volumeId;
    	_totalBytes = totalBytes;
    	_isInternal = false;
    	_file = null;
    }

    public boolean canWrite()
    {
    	return _fileUtils.canWriteCompat(_file);
    }

    public String getVolumeId()
    {
    	return _volumeId;
    }

    public long getTotalBytes()
    {
    	// The total is computed once from the directory and cached; with no directory it is 0.
    	if(_totalBytes == null)
    		_totalBytes = _file == null ? 0L : _file.getTotalSpace();
    	return _totalBytes;
    }

    public long getFreeBytes()
    {
    	return _file == null ? 0L : _file.getUsableSpace();
    }
    
    public File getFile()
    {
    	return _file;
    }
    
    public boolean isInternal()
    {
    	return _isInternal;
    }

    @Override
    public int hashCode()
    {
        // Equality and hash use only the file and volume id, so two id-only locations with the
        // same id are equal whatever their totals.
        return Objects.hashCode(_file, _volumeId);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof StorageLocation)
        {
        	StorageLocation f = (StorageLocation)obj;
            return Objects.equal(_file, f._file) && Objects.equal(_volumeId, f._volumeId);
        }
        
        return false;
    }
    
    @Override
    public String toString()
    {
        return MoreObjects
            .toStringHelper(this)
            .add("file", _file)
            .add("volumedId", _volumeId)
            .toString();
    }
}
