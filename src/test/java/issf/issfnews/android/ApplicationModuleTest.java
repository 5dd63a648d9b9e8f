package issf.issfnews.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationModuleTest
{
    /**
     * Every binding of the app's graph (ApplicationModule and the classes it injects) links.
     */
    @Test
    public void applicationGraphValidates()
    {
        ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph().validate();
    }
}
