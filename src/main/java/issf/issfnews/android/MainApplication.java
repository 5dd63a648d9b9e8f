package issf.issfnews.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import dagger.ObjectGraph;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.persistence.UpgradeHelper;
import issf.issfnews.android.utils.Version;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application
{
  public static final Version VIEWER_VERSION = new Version(32, 4, 0);
  public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1,7);

  /**
   * These statics are null until onCreate runs, so getAppContext and getApplication return null
   * before that.
   */
  private static Context      _context;
  private static MainApplication _application;
  /**
   * Holds whatever activity was last passed to setCurrentActivity, and is null until the first
   * call.
   */
  private static Activity     _currentActivity;

  private ObjectGraph _graph;

  public MainApplication()
  {
    super();
  }

  @Override
  public void onCreate()
  {
    // Set before init() so that anything init runs can already reach getAppContext and
    // getApplication.
    _context = getApplicationContext();
    _application = this;

    init();
    // init, including the upgrade, finishes before super.onCreate and before any activity starts.
    super.onCreate();
  }

  protected void init()
  {
    // Create the main object graph, from which all other object graphs will
    // derive.
    _graph = ObjectGraph.create(getModules().toArray());
    // Inject static @Inject fields of the classes registered in the modules
    _graph.injectStatics();
    // Run potential upgrade tasks.
    getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
  }

  // You can extend MainApplication and override this method to make
  // customizations at a particular layer of the object graph.
  protected List<Object> getModules()
  {
    return Arrays.asList((Object) new ApplicationModule(this));
  }

  public static Context getAppContext()
  {
    return _context;
  }

  public static Activity getCurrentActivity()
  {
    return _currentActivity;
  }

  public static void setCurrentActivity(Activity activity)
  {
    DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);

    _currentActivity = activity;
  }

  public static MainApplication getApplication()
  {
    return _application;
  }

  /**
   * Throws Resources.NotFoundException for an unknown id. Called before onCreate, the context is
   * null.
   */
  public static String getResourceString(int resourceId)
  {
    Context context = getAppContext();
    Resources resources = context.getResources();
    return resources.getString(resourceId);
  }

  public ObjectGraph getApplicationGraph()
  {
    return _graph;
  }
}
