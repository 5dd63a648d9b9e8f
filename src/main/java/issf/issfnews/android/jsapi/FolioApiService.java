/*
 * Shared base for bridge services that expose Folio objects to JavaScript. After init creates the
 * two signal handlers, addFolioSignals subscribes them to a folio's changed signal and to the add
 * and remove signals of its current operations. onFolioChanged and onFolioCurrentOperationsChanged
 * then build a partial update and pass it to the subclass through sendFolioUpdate.
 * getFolioJsonValue converts each native property into its JavaScript value, both for full
 * snapshots in getFolioJson and for incremental updates.
 */
package issf.issfnews.android.jsapi;

import com.google.common.base.Strings;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.operation.BaseFolioDownload;
import issf.issfnews.android.library.operation.FolioArchive;
import issf.issfnews.android.library.operation.FolioPurchase;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.library.operation.OperationOwner;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.PropertyChange;
import issf.issfnews.android.signal.Signal;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FolioApiService extends JsApiService {
    /**
     * A change to any of these native properties can move the folio to another state code, so
     * onFolioChanged recomputes and sends "state" when one of them appears.
     */
    protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList(
            "currentStateChangingOperation", "isInstalled", "canDownload", "canPurchase"
        );

    /**
     * Keys are native property names understood by getFolioJsonValue; values are the names
     * JavaScript sees, e.g. native "canDownload" is sent as "isDownloadable" and "isFree" as
     * "broker". A changed property missing from this map is left out of change updates.
     */
    protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>() {{
        put("id", "id");
        put("downloadSize", "downloadSize");
        put("magazineTitle", "title");
        put("canDownload", "isDownloadable");
        put("isViewable", "isViewable");
        put("canArchive", "isArchivable");
        put("canUpdate", "isUpdatable");
        put("productId", "productId");
        put("folioNumber", "folioNumber");
        put("date", "publicationDate");
        put("description", "folioDescription");
        put("price", "price");
        put("filter", "filter");
        put("targetDimensions", "targetDimensions");
        put("canPurchase", "isPurchasable");
        put("entitlementType", "entitlementType");
        put("hasSections", "hasSections");
        put("isFree", "broker");
        put("isCompatible", "isCompatible");
        put("state", "state");
        put("currentTransactions", "currentTransactions");
        put("isThirdPartyEntitled","isThirdPartyEntitled");
        put("storeDescription","description");
    }};

    /**
     * Both handlers stay null until init runs, so init must precede addFolioSignals.
     * removeFolioSignals can detach them only because the same instances are kept here.
     */
    private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
    private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

    protected void init() {
        _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changeSet) {
                onFolioChanged(changeSet);
            }
        };

        _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> values) {
                onFolioCurrentOperationsChanged(values);
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void onFolioChanged(List<PropertyChange<Folio>> changes) {
        try {
            JSONObject update = new JSONObject();
            boolean hasStateChanges = false;
            Folio changedFolio = null;

            // The folio is taken from the first change, so all changes in one set are treated as
            // belonging to that folio; an empty set sends nothing.
            for (PropertyChange<Folio> change : changes) {
                if (changedFolio == null) {
                    changedFolio = change.getChangedObject();
                }

                String jsPropName = FOLIO_PROP_NAME_MAP.get(change.getPropertyName());
                // The change's new value is passed as data, so most properties send it as is,
                // while derived ones such as price or state are recomputed from the folio.
                Object jsValue = getFolioJsonValue(changedFolio, change.getPropertyName(), change.getNewValue());
                if (jsPropName != null && jsValue != null) {
                    update.put(jsPropName, jsValue);
                }

                hasStateChanges |= FOLIO_STATE_PROPERTIES.contains(change.getPropertyName());

                // isThirdPartyEntitled derives from the entitlement type, so it is re-sent when
                // that changes; a change to isFree re-sends price and entitlementType because both
                // read isFree.
                if ("entitlementType".equals(change.getPropertyName())){
                    Object entitled = getFolioJsonValue(changedFolio, "isThirdPartyEntitled", null);
                    update.put("isThirdPartyEntitled", entitled);
                }
                if("isFree".equals(change.getPropertyName())){
                    update.put("price", getFolioJsonValue(changedFolio, "price", null));
                    update.put("entitlementType", getFolioJsonValue(changedFolio, "entitlementType", null));
                }
            }

            if (hasStateChanges) {
                update.put("state", getFolioState(changedFolio));
            }

            if (changedFolio != null && update.length() > 0) {
                sendFolioUpdate(update, changedFolio);
            }

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    protected void onFolioCurrentOperationsChanged(List<Operation<?>> operations) {
        // The folio is found through the owner of the first operation; an empty list or a
        // non-folio owner sends nothing. The update lists the ids of all current operations, not
        // only those added or removed.
        if (operations.size() > 0) {
            OperationOwner owner = operations.get(0).getOwner();
            if (owner instanceof Folio) {
                Folio folio = (Folio) owner;
                JSONArray activeTransactions = new JSONArray();
                for (String transactionId : folio.getCurrentOperations().keySet()) {
                    activeTransactions.put(transactionId);
                }

                JSONObject update = new JSONObject();
                try {
                    update.put("currentTransactions", activeTransactions);
                    sendFolioUpdate(update, folio);

                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        }
    }

    /**
     * One handler listens to both add and remove, since either event resends the full transaction
     * list. Null folios are ignored.
     */
    protected void addFolioSignals(Folio folio) {
        if (folio != null) {
            folio.getChangedSignal().add(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
        }
    }

    protected void removeFolioSignals(Folio folio) {
        if (folio != null) {
            folio.getChangedSignal().remove(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
        }
    }

    /**
     * Builds a full snapshot with "type":"Folio" plus every mapped property under its JavaScript
     * name, reading each value from the folio because null is passed as data.
     */
    protected JSONObject getFolioJson(Folio folio) throws JSONException {
        JSONObject folioJson = new JSONObject();
        folioJson.put("type", "Folio");
        for (Map.Entry<String, String> entry :  FOLIO_PROP_NAME_MAP.entrySet()) {
            Object value = getFolioJsonValue(folio, entry.getKey(), null);
            folioJson.put(entry.getValue(), value);
        }

        return folioJson;
    }

    protected String getFolioBroker(Folio folio){
        // isFree reaches JavaScript as a broker string rather than a boolean: "noChargeStore" when
        // free, the paid store name otherwise.
        String broker = folio.isFree() ? "noChargeStore" : "appleStore";
        return broker;
    }

    /**
     * An active download gives 201, an active purchase 101, and an active archive returns null.
     * With no state-changing operation the code is 1000 if installed, else 200 if downloadable,
     * else 100 if purchasable, else 50. For example, a folio that is not installed but is
     * downloadable gives 200.
     */
    protected Integer getFolioState(Folio folio) {
        Integer state = 0;
        Operation currentStateChangingOperation = folio.getCurrentStateChangingOperation();
        if (currentStateChangingOperation != null) {
            if (currentStateChangingOperation instanceof BaseFolioDownload) {
                state = 201;
            } else if (currentStateChangingOperation instanceof FolioPurchase) {
                state = 101;
            } else if (currentStateChangingOperation instanceof FolioArchive) {
                return null;
            }
        }
        if (0 == state) {
            state = folio.isInstalled() ? 1000 : (
                    folio.canDownload() ? 200 : (
                            folio.canPurchase() ? 100 : 50
                        )
            );
        }
        return state;
    }

    /**
     * Maps the entitlement string to a code: free 1, receipt 2, subscription 3, integrator 4,
     * promotion 5. A null or empty type gives 1 for free folios; any other case gives 0, including
     * an unknown non-empty string on a free folio.
     */
    protected int getFolioEntitlementType(Folio folio)  {
        String entitlementType = folio.getEntitlementType();
        if( !Strings.isNullOrEmpty(entitlementType)){
            if(entitlementType.equals("free")){
                return 1;
            }
            else if(entitlementType.equals("receipt"))
            {
                return 2;
            }
            else if(entitlementType.equals("subscription"))
            {
                return 3;
            }
            else if(entitlementType.equals("integrator"))
            {
                return 4;
            }
            else if(entitlementType.equals("promotion"))
            {
                return 5;
            }
        }
        else if(folio.isFree())
        {
            return 1;
        }

        return 0;
    }

    protected String getFolioPrice(Folio folio){
        // Free folios show the localized free label from resources instead of their stored price.
        return  folio.isFree() ? MainApplication.getAppContext().getResources().getString(R.string.jsapi_model_folio_free)
                : folio.getPrice();
    }

    /**
     * For most properties a non-null data argument wins over the folio's current value.
     * hasSections, isFree, price, entitlementType, state, currentTransactions and
     * isThirdPartyEntitled ignore data and always derive their value from the folio. Unknown names
     * give null.
     */
    protected Object getFolioJsonValue(Folio folio, String property, Object data) {
        Object jsValue = null;
        if (property.equals("id")) {
            jsValue = data == null ? folio.getId() : data;
        } else if (property.equals("downloadSize")) {
            jsValue = data == null ? folio.getDownloadSize() : data;
        } else if (property.equals("magazineTitle")) {
            jsValue = data == null ? folio.getMagazineTitle() : data;
        } else if (property.equals("canDownload")) {
            jsValue = data == null ? folio.canDownload() : data;
        } else if (property.equals("isViewable")) {
            jsValue = data == null ? folio.isViewable() : data;
        } else if (property.equals("canArchive")) {
            jsValue = data == null ? folio.canArchive() : data;
        } else if (property.equals("canUpdate")) {
            jsValue = data == null ? folio.canUpdate() : data;
        } else if (property.equals("canPurchase")) {
            jsValue = data == null ? folio.canPurchase() : data;
        } else if (property.equals("productId")) {
            jsValue = data == null ? folio.getProductId() : data;
        } else if (property.equals("folioNumber")) {
            jsValue = data == null ? folio.getFolioNumber() : data;
        } else if (property.equals("date")) {
            // Dates are sent as epoch milliseconds. data is used only if it is a Date; otherwise
            // the folio's own date is converted, and a missing date gives null.
            jsValue = (data != null && data instanceof Date)
                    ? Long.valueOf(((Date)data).getTime())
                    : (folio.getDate() != null ? folio.getDate().getTime() : null);

        } else if (property.equals("description")) {
            jsValue = data == null ? folio.getDescription() : data;
        } else if (property.equals("filter")) {
            jsValue = data == null ? folio.getFilter() : data;
        } else if (property.equals("targetDimensions")) {
            jsValue = data == null
                    ? (folio.getTargetDimensions() == null ? null : folio.getTargetDimensions().toString())
                    : data;
        } else if (property.equals("isCompatible")) {
            jsValue = data == null ? folio.isCompatible() : data;
        } else if (property.equals("hasSections")) {
            jsValue = false;
        }
        else if (property.equals("isFree")) {
            jsValue = getFolioBroker(folio);
        }
        else if (property.equals("price")) {
            jsValue = getFolioPrice(folio);
        }
        else if (property.equals("entitlementType")) {
            jsValue = getFolioEntitlementType(folio);

        } else if (property.equals("state")) {
            jsValue = getFolioState(folio);
        } else if (property.equals("currentTransactions")) {
            // The keys of the folio's current operations map serve as the transaction ids.
            JSONArray activeTransactions = new JSONArray();
            for (String transactionId : folio.getCurrentOperations().keySet()) {
                activeTransactions.put(transactionId);
            }
            jsValue = activeTransactions;
        } else if (property.equals("isThirdPartyEntitled")){
            jsValue = "integrator".equals(folio.getEntitlementType());
        } else if (property.equals("storeDescription")){
            jsValue = data == null ? folio.getStoreDescription() : data;
        }
        return jsValue;
    }

    /**
     * Subclasses decide how a partial update for one folio reaches JavaScript; both change
     * handlers call this only with a non-empty update.
     */
    protected abstract void sendFolioUpdate(JSONObject update, Folio changedFolio) throws JSONException;
}
