package issf.issfnews.android.purchasing;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.model.Marketplace;
import issf.issfnews.android.logging.LoggingService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for acquiring the current {@link PurchasingService}.
 */
@Singleton
public class PurchasingServiceFactory
{
    @Inject SettingsService _settingsService;
	@Inject LoggingService _loggingService;

	private PurchasingService enabledPurchasingService = null;

	@Inject
	public PurchasingServiceFactory()
	{
	}

	/**
	 * Retrieves the current {@link PurchasingService}.  If no
	 * {@link PurchasingService} is available, a new instance will be created
	 * based off the current marketplace setting.
	 * @return The {@link PurchasingService}
	 */
	public synchronized PurchasingService getPurchasingService()
	{
		// Built once on the first call and reused after that, so a later marketplace change has no
		// effect once a service exists. Synchronized stops two threads from each building one.
		if (enabledPurchasingService == null)
		{
			if (_settingsService.getMarketplace() == Marketplace.GOOGLE)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
				enabledPurchasingService = new GooglePurchasingService(_loggingService);
			}
			else if (_settingsService.getMarketplace() == Marketplace.AMAZON)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
				enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
			}
		}

		// Null when the marketplace is neither Google nor Amazon. Nothing is cached in that case,
		// so the next call tries again.
		return enabledPurchasingService;
	}
}
