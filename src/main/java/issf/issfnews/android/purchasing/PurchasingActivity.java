package issf.issfnews.android.purchasing;

import issf.issfnews.android.utils.DpsActivity;

/**
 * The activity that store purchases are started from.
 */
public class PurchasingActivity extends DpsActivity
{
}
