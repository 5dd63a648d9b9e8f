/*
 * Shows the library covers as a ListView of CoverAdapter rows. The column count is chosen from the
 * measured width, in density-independent units, and from the orientation. Construction injects the
 * services, reads the spacing attributes and adds the header views: an optional entitlement
 * banner, then a spacer. These headers must be added before any adapter is set. The banner is
 * shown or hidden when the library model reports a sign-in change, based on the sign-in state and
 * the auto-hide setting.
 */
package issf.issfnews.android.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.model.PropertyChange;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.AssetUtils;
import issf.issfnews.android.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

public class CoverGridView extends ListView
{
	private int _verticalSpacing = 0;
	private int _horizontalSpacing = 0;

	/**
	 * Pixels per density-independent unit along x: xdpi divided by 160, so a 320 dpi screen gives
	 * 2.
	 */
	private float 					_dpiMultiplier;
	private CoverAdapter			_adapter;
	private AttributeSet			_attrs;
	private Context					_context;
    private EntitlementBannerView _entitlementBanner;
    /**
     * Result of the asset check; together with entitlementBannerConfigured it decides whether a
     * banner view is created at all.
     */
    private boolean                 _bannerAvailable = false;
    /**
     * Boxed value read from settings; a null value is treated the same as false, so the banner is
     * not auto-hidden.
     */
    private Boolean                 _bannerAutoHide;

    @Inject
    AssetUtils                      _assetUtils;
    @Inject
    DeviceUtils						_deviceUtils;
    @Inject
    LibraryModel	                _libraryModel;
    @Inject
    SettingsService                 _settingsService;

	public CoverGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		_context = context;
		_attrs = attrs;

		// Needs the injected fields, so it must follow injection. It also adds the headers, so it
		// runs before any adapter can be set.
		processAttributes();

        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;

        // _changeHandler is a field initializer, and those run right after the superclass
        // constructor, so it is already set when it is added here.
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    public CoverGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
		_attrs = attrs;

		processAttributes();

        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;

        _libraryModel.getChangedSignal().add(_changeHandler);
    }

	private void processAttributes()
	{
        TypedArray a;

        _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");

        _bannerAvailable = _assetUtils.evaluateBannerAvailability();

		// Spacing is read before addHeaders because the top spacer's height comes from
		// _verticalSpacing; a missing attribute gives 0.
		a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);
		_horizontalSpacing	= a.getDimensionPixelOffset(R.styleable.CoverGridView_android_horizontalSpacing, 	                0);
		_verticalSpacing 	= a.getDimensionPixelOffset(R.styleable.CoverGridView_android_verticalSpacing, 	                    0);
        addHeaders();

		a.recycle();
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// Adapters of any other type are ignored entirely, so the list keeps whatever adapter it
		// had before.
		if(adapter instanceof CoverAdapter)
		{
			((CoverAdapter)adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
			// Spacing reaches the adapter before it is attached, so the first groups it builds
			// already use it.
			super.setAdapter(adapter);
			this._adapter = (CoverAdapter)adapter;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// let the super allocate the real size
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// get friendly size in dpi
		int width = getMeasuredWidth();
		// Width in density-independent units; for example, 1080 px with a multiplier of 2 gives
		// 540.
		float dpiWidth = width / _dpiMultiplier;

		if(_adapter != null)
		{
			// Wider screens get more columns. At 540 units, portrait falls in 512 to 1024 and
			// gives 3 columns, while landscape falls in 500 to 700 and gives 4. setNumColumns does
			// nothing when the count is unchanged, so repeated measuring does not redraw the list.
			if(_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT)
			{
				if(dpiWidth < 300f)	_adapter.setNumColumns(1);
				else if(dpiWidth < 512f)	_adapter.setNumColumns(2);
				else if(dpiWidth < 1024f)	_adapter.setNumColumns(3);
				else	_adapter.setNumColumns(4);
			}
			else // LANDSCAPE
			{
				if(dpiWidth < 400f)	_adapter.setNumColumns(2);
				else if(dpiWidth < 500f)	_adapter.setNumColumns(3);
				else if(dpiWidth < 700f)	_adapter.setNumColumns(4);
				else if(dpiWidth < 1024f)	_adapter.setNumColumns(5);
				else	_adapter.setNumColumns(6);
			}
		}
	}

    private void addHeaders()
    {
        // first add entitlement banner
        addEntitlementBanner();

        // next add vertical spacing at top of list
        View spacer = new View(getContext());
        // A full-width empty view as tall as the vertical spacing. It gives the first row a gap
        // above it, matching the gap that CoverGroup leaves below each row.
        spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, _verticalSpacing));
        addHeaderView(spacer);
    }

    /*
     * Adds the entitlement banner. Should be called prior to adding the actual
     * cover cells to the grid.  Header views must be added before setting the
     * adapter to the listview.
     */
    private void addEntitlementBanner()
    {
        if(entitlementBannerConfigured())
        {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent. The whole inflated view becomes the header, and the
            // EntitlementBannerView is found inside it.
            View banner = inflater.inflate(R.layout.entitlement_banner, null);

            _entitlementBanner = (EntitlementBannerView)banner.findViewById(R.id.entitlementBanner);

            // Hidden first, then made visible only if canShowEntitlementBanner allows it at this
            // point.
            _entitlementBanner.setVisibility(View.GONE);

            addHeaderView(banner);

            if (canShowEntitlementBanner())
            {
                _entitlementBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean canShowEntitlementBanner()
    {
        // The banner shows unless the user is signed in and auto-hide is true. A signed-out user
        // always sees it, and a signed-in user still sees it when auto-hide is null or false.
        return entitlementBannerConfigured() && (!_libraryModel.isSignedIn() || _bannerAutoHide == null || !_bannerAutoHide);
    }

    private boolean entitlementBannerConfigured()
    {
        return _bannerAvailable && !_settingsService.isAdobeContentViewer();
    }

    private boolean isShowingEntitlementBanner()
    {
        // The configured check comes first and short-circuits, so the banner view is not read when
        // the banner is not configured.
        return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != View.GONE;
    }

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<LibraryModel>>>()
            {
                @Override
                public void onDispatch(List<PropertyChange<LibraryModel>> changes)
                {
                    for (PropertyChange<LibraryModel> change : changes)
                    {
                        // Only isSignedIn changes count, and only when the wanted visibility
                        // differs from the current one. The toggle is posted so it runs on the
                        // view's UI thread.
                        if (change.getPropertyName().equals("isSignedIn")
                                && canShowEntitlementBanner() != isShowingEntitlementBanner())
                        {
                            post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Flips the visibility as it stands when the runnable runs,
                                    // rather than applying canShowEntitlementBanner's result.
                                    if (isShowingEntitlementBanner())
                                    {
                                        _entitlementBanner.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        _entitlementBanner.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }
            };
}
