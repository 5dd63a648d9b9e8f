package issf.issfnews.android.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import issf.issfnews.android.model.Orientation;

import java.io.File;

/**
 * One row per cached preview image. Width, height, folio and orientation together are unique, so a
 * second row with the same four values is rejected.
 */
@DatabaseTable
public class FolioPreviewRecord {

    // No-argument constructor used by ORMLite.
    FolioPreviewRecord() { }

    @DatabaseField(generatedId = true) protected int _id;

    // Dimensions of the cached image
    @DatabaseField(columnName = "width", uniqueCombo = true) protected int width = 0;
    @DatabaseField(columnName = "height", uniqueCombo = true) protected int height = 0;

    // Folio, orientation and version for which this image is cached.
    @DatabaseField(columnName = "folioId", uniqueCombo = true) protected String folioId = null;
    @DatabaseField(columnName = "orientation", uniqueCombo = true)
    protected Orientation orientation = null;
    /**
     * Version is not part of the unique combination, so a newer version must update the existing
     * row rather than add one.
     */
    @DatabaseField(columnName = "version") protected int version = 0;

    // The actual image this record points to
    @DatabaseField(dataType = DataType.SERIALIZABLE) protected File cachedImageFile = null;
}
