package issf.issfnews.android;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Puts the sample HTML library page (stubs/data/html-library) into the app's assets as
 * library/, the way a publisher's build would: it is packed as an asset-only apk and added to the
 * application's AssetManager, so AssetUtils.isHtmlLibraryAvailable lists it from then on.
 */
public final class HtmlLibrarySample
{
    private HtmlLibrarySample()
    {
    }

    public static void install(Context context) throws Exception
    {
        Path page = Paths.get("stubs/data/html-library/index.html");
        File apk = File.createTempFile("html-library", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
        {
            zip.putNextEntry(new ZipEntry("assets/library/index.html"));
            zip.write(Files.readAllBytes(page));
            zip.closeEntry();
        }
        AssetManager assets = context.getAssets();
        int cookie = (Integer) AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        if (cookie == 0)
        {
            throw new IOException("Could not add " + apk);
        }
    }
}
