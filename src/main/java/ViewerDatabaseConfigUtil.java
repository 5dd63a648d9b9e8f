/*
 * Run as a standalone program, main hands the fixed list of persisted model classes to OrmLite's
 * config writer, which writes their table mappings to orm_lite_config.txt.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import issf.issfnews.android.library.operation.FolioArchive;
import issf.issfnews.android.library.operation.FolioDownload;
import issf.issfnews.android.library.operation.FolioUpdate;
import issf.issfnews.android.library.operation.SectionDownload;
import issf.issfnews.android.library.operation.SectionUpdate;
import issf.issfnews.android.library.preview.FolioPreviewRecord;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.OtherFolioPart;
import issf.issfnews.android.model.Section;
import issf.issfnews.android.model.Subscription;

/**
 * Writes the orm_lite_config.txt file (R.raw.orm_lite_config) for the persisted classes.
 */
public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil
{
  /**
   * A persisted class must be listed here to get an entry in the written config file.
   */
  private static final Class<?>[] CLASSES =
    {
      FolioPreviewRecord.class,
      Folio.class,
      Article.class,
      Section.class,
      OtherFolioPart.class,
      SectionDownload.class,
      FolioDownload.class,
      FolioUpdate.class,
      FolioArchive.class,
      SectionUpdate.class,
      Subscription.class
    };

  /**
   * The args array is ignored, so the output file name is always the fixed one below.
   */
  public static void main(String[] args) throws Exception
  {
    writeConfigFile("orm_lite_config.txt", CLASSES);
  }
}
