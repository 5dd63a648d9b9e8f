/*
 * Passes analytics calls from JavaScript to the native TrackerService. The bridge announces the
 * service with a path-only init message. Each incoming action is routed by its "method" field to
 * one of three tracking calls: purchase start, purchase completion or a custom event. Every event
 * variable is read from the action's event.variables object. A custom event's JavaScript name is
 * first mapped to a TrackEventType, and names outside customEvent1 to customEvent10 are dropped.
 */
package issf.issfnews.android.jsapi;

import issf.issfnews.android.analytics.PurchaseType;
import issf.issfnews.android.analytics.TrackEventType;
import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AnalyticsApi extends JsApiService {
	
	@Inject
	AnalyticsApi(TrackerService trackerService){
		_trackerService = trackerService;		
	}
	
	@Override
	public String getName() {
		return "analyticsService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject init = null;
		
		// The result is {"path":"analyticsService"}; if the put fails, the method returns null
		// instead of a partly filled object.
		try {		
			init = new JSONObject();			
			init.put("path", getName());
		}
		catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			init = null;
		}
		
		return init;
	}
	
	@Override
	protected void call(JsApiAction action) {		
		// The method, event and event.variables reads are all required: if any one is missing, the
		// JSONException skips every branch and only a warning is logged, even when the method name
		// is unsupported.
		try {
			String method = action.data.getString("method");
			JSONObject event = action.data.getJSONObject("event");
			JSONObject eventVars = event.getJSONObject("variables");
			
			if (method.equals("trackPurchaseStart")) {				
				// optString returns "" for any absent variable, so the tracker receives strings
				// rather than nulls for these keys. The slot that carries purchasePrice in the
				// completion call is passed as "" here.
				_trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.fromString(eventVars.optString("entitlementCategory")), 
						eventVars.optString("productId"), "", eventVars.optString("folioManifestId"),
						"", null, null,
						eventVars.optString("screenId"), eventVars.optString("stackId"), eventVars.optString("stackTitle"),
						eventVars.optString("customVariable1"), eventVars.optString("customVariable2"), eventVars.optString("customVariable3"),
						eventVars.optString("customVariable4"), eventVars.optString("customVariable5"), eventVars.optString("customVariable6"),
						eventVars.optString("customVariable7"), eventVars.optString("customVariable8"), eventVars.optString("customVariable9"),
						eventVars.optString("customVariable10"));
			} else if (method.equals("trackPurchaseComplete")) {				
				// This uses the same argument layout as purchase start, except that the sixth
				// argument carries purchasePrice.
				_trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.fromString(eventVars.optString("entitlementCategory")), 
						eventVars.optString("productId"), "", eventVars.optString("folioManifestId"),
						eventVars.optString("purchasePrice"), null, null,
						eventVars.optString("screenId"), eventVars.optString("stackId"), eventVars.optString("stackTitle"),
						eventVars.optString("customVariable1"), eventVars.optString("customVariable2"), eventVars.optString("customVariable3"),
						eventVars.optString("customVariable4"), eventVars.optString("customVariable5"), eventVars.optString("customVariable6"),
						eventVars.optString("customVariable7"), eventVars.optString("customVariable8"), eventVars.optString("customVariable9"), 
						eventVars.optString("customVariable10"));
			} else if (method.equals("trackCustomEvent")) {
				// The event name is read from the event object itself, not from its variables; an
				// absent key gives "", which maps to no type.
				TrackEventType eventType = getCustomEventType(event.optString("analyticsEvent"));
				// An unknown name yields null, so the action is ignored and nothing is logged.
				if (eventType != null) {
					_trackerService.trackCustom(eventType,
							eventVars.optString("productId"), eventVars.optString("folioManifestId"), eventVars.optString("purchasePrice"),
							eventVars.optString("screenId"), eventVars.optString("stackId"), eventVars.optString("stackTitle"),
							eventVars.optString("customVariable1"), eventVars.optString("customVariable2"), eventVars.optString("customVariable3"),
							eventVars.optString("customVariable4"), eventVars.optString("customVariable5"), eventVars.optString("customVariable6"),
							eventVars.optString("customVariable7"), eventVars.optString("customVariable8"), eventVars.optString("customVariable9"), 
							eventVars.optString("customVariable10"));
				}
			} else {
				// Method not supported by our implementation
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
		}
		catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}	
	}
	
	/**
	 * Names are matched exactly and case-sensitively: "customEvent3" gives CUSTOM_EVENT3, while
	 * "CustomEvent3" or "customEvent11" give null.
	 */
	private TrackEventType getCustomEventType(String eventCalled) {		
		TrackEventType eventType = null;
		
		if (eventCalled != null) {
			if (eventCalled.equals("customEvent1")) {
				eventType = TrackEventType.CUSTOM_EVENT1;
			} else if (eventCalled.equals("customEvent2")) {
				eventType = TrackEventType.CUSTOM_EVENT2;
			} else if (eventCalled.equals("customEvent3")) {
				eventType = TrackEventType.CUSTOM_EVENT3;
			} else if (eventCalled.equals("customEvent4")) {
				eventType = TrackEventType.CUSTOM_EVENT4;
			} else if (eventCalled.equals("customEvent5")) {
				eventType = TrackEventType.CUSTOM_EVENT5;
			} else if (eventCalled.equals("customEvent6")) {
				eventType = TrackEventType.CUSTOM_EVENT6;
			} else if (eventCalled.equals("customEvent7")) {
				eventType = TrackEventType.CUSTOM_EVENT7;
			} else if (eventCalled.equals("customEvent8")) {
				eventType = TrackEventType.CUSTOM_EVENT8;
			} else if (eventCalled.equals("customEvent9")) {
				eventType = TrackEventType.CUSTOM_EVENT9;
			} else if (eventCalled.equals("customEvent10")) {
				eventType = TrackEventType.CUSTOM_EVENT10;
			}
		}
		
		return eventType;
	}
	
	/**
	 * This field is package-private and is assigned only by the constructor; call reads it for
	 * every tracked event.
	 */
	TrackerService _trackerService;
}
