import static org.junit.Assert.assertEquals;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The table config the app reads (res/raw/orm_lite_config.txt) is what ViewerDatabaseConfigUtil
 * writes for the persisted classes as they are now, so a stale config fails the build.
 */
public class ViewerDatabaseConfigUtilTest
{
    @Test
    public void shippedConfigIsWhatTheGeneratorWrites() throws Exception
    {
        Field classes = ViewerDatabaseConfigUtil.class.getDeclaredField("CLASSES");
        classes.setAccessible(true);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        OrmLiteConfigUtil.writeConfigFile(written, (Class<?>[]) classes.get(null));

        String shipped = new String(Files.readAllBytes(Paths.get("src/main/res/raw/orm_lite_config.txt")), StandardCharsets.UTF_8);
        assertEquals(withoutDate(written.toString("UTF-8")), withoutDate(shipped));
    }

    private static String withoutDate(String config)
    {
        return config.replaceFirst("# generated on [^\n]*\n", "");
    }
}
