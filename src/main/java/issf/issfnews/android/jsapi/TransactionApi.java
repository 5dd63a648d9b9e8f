/*
 * Serves the JavaScript module "transactionManager", turning requests from web content into
 * library operations and reporting their progress back. add reads a transaction type and id,
 * builds the matching Operation through the factory and stores it by id in _allOperations. It then
 * subscribes shared signal handlers and announces the transaction to the other mediators. call
 * takes the id out of the request path and forwards start, pause, resume, cancel or suspend to the
 * stored operation. The handlers turn state changes and download progress into JSON updates at the
 * "_allTransactions['id']" path. When an operation is removed, an error code is sent if it failed,
 * then a remove message. The handlers are built in init during onActivate, so operations must be
 * registered after activation or they are subscribed with null handlers.
 */
package issf.issfnews.android.jsapi;

import android.app.Activity;

import com.google.common.base.Strings;

import issf.issfnews.android.LibraryActivity;
import issf.issfnews.android.MainApplication;
import issf.issfnews.android.ViewerException;
import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.entitlement.exceptions.EntitlementException;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.operation.BaseFolioDownload;
import issf.issfnews.android.library.operation.FolioArchive;
import issf.issfnews.android.library.operation.FolioDownload;
import issf.issfnews.android.library.operation.FolioDownloadProgress;
import issf.issfnews.android.library.operation.FolioPurchase;
import issf.issfnews.android.library.operation.FolioUpdate;
import issf.issfnews.android.library.operation.GetFolioInfo;
import issf.issfnews.android.library.operation.LibraryUpdate;
import issf.issfnews.android.library.operation.LoadPreview;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.library.operation.OperationFactory;
import issf.issfnews.android.library.operation.OperationManager;
import issf.issfnews.android.library.operation.OperationState;
import issf.issfnews.android.library.operation.ViewFolio;
import issf.issfnews.android.library.operation.exceptions.DistributionException;
import issf.issfnews.android.library.operation.exceptions.FolioDownloadException;
import issf.issfnews.android.library.operation.exceptions.ManifestRetrievalFailedException;
import issf.issfnews.android.library.operation.exceptions.MetadataRetrievalFailedException;
import issf.issfnews.android.library.operation.exceptions.NetworkUnavailableException;
import issf.issfnews.android.library.operation.exceptions.OperationException;
import issf.issfnews.android.library.operation.exceptions.PartDownloadException;
import issf.issfnews.android.library.operation.exceptions.PurchasingException;
import issf.issfnews.android.library.operation.exceptions.SectionDownloadException;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TransactionApi manages communication of transaction objects between native and javascript
 */
@Singleton
public class TransactionApi extends JsApiService
{

    @Inject
    OperationFactory _libraryOperationFactory;

    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    OperationManager _operationManager;

    @Inject
    BackgroundExecutor _executor;

    /**
     * One instance of each handler is shared by every registered operation, and onOperationRemove
     * detaches them by identity, so registering and removing must use the same instances.
     */
    private Signal.Handler<Operation<Void>> _operationRemovedHandler;
    private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;

    /**
     * maps transaction ids to Operation objects
     */
    protected Map<String, Operation<?>> _allOperations = new HashMap<String, Operation<?>>();

    /**
     * Constructor.
     */
    @Inject
    public TransactionApi()
    {
        super();
    }

    /**
     * getName method is implemented from the parent
     *
     * @return the equivalent JS path of this module
     * @see JsApiService
     */
    @Override
    public String getName()
    {
        return "transactionManager";
    }

    /**
     * Creates the signal handlers when this service is activated.
     */
    @Override
    public JSONObject onActivate()
    {
        // init runs first so the handler fields hold instances before anything that registers
        // operations can run.
        init();
        return super.onActivate();
    }

    private void init()
    {
        // Operations that are not downloads use this handler and the state-change handler, both
        // typed as Operation<Void>; registerSignalHandler adds them with raw casts.
        _operationRemovedHandler = new Signal.Handler<Operation<Void>>()
        {
            @Override
            public void onDispatch(Operation<Void> operation)
            {
                onOperationRemove(operation);
            }
        };

        _operationStateChangeHandler = new Signal.Handler<Operation<Void>>()
        {
            @Override
            public void onDispatch(Operation<Void> operation)
            {
                onOperationStateChange(operation);
            }
        };

        // Download signals carry Operation<FolioDownloadProgress>, so downloads get their own
        // handlers; this one still ends in the same removal path as the others.
        _downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation)
            {
                onOperationRemove(operation);
            }
        };

        _downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation)
            {
                onOperationStateChange(operation);
            }
        };

        _downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {
            // This single field is shared by every download that gets this handler, so it holds
            // the last value sent for any download, not for each one.
            private int _lastProgress = -1;
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation)
            {
                try
                {
                    FolioDownloadProgress progressObj = operation.getProgress();
                    // Progress is taken in tenths of a percent to limit how many updates are sent:
                    // 2,500 of 10,000 bytes gives 250, and an update goes out only when this
                    // number changes. The value actually sent is the percentage from
                    // normalizeProgress, 25.0 here. If the total is zero, the double division
                    // gives infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
                    int progress = (int) ( (double) 1000 * progressObj.getBytesDownloaded()/progressObj.getTotalBytes() );
                    if(progress != _lastProgress)
                    {
                        _lastProgress = progress;
                        JSONObject sendState = new JSONObject();
                        sendState.put( "step", getDownloadStep( operation ) );
                        sendState.put( "progress", normalizeProgress( progressObj ));
                        sendTransactionUpdate( sendState, operation );
                    }
                }
                catch(JSONException ex)
                {
                    DpsLog.e( DpsLogCategory.JS_BRIDGE, ex );
                }
            }
        };
    }

    /**
     * getInitJson is implemented from the parent. This method will initiate the first export to
     * Javascript where TransactionApi class will read and convert all the created transactions
     * in the native side to equivalent Javascript objects and send them to Javascript.
     *
     * @return a JSONObject which is equivalent of all created transactions in the native side
     * @see JsApiService
     */
    @Override
    protected JSONObject getInitJson()
    {
        // On a JSON failure null is returned instead of a partly built object.
        JSONObject init = null;
        try
        {
            init = new JSONObject();
            init.put("path", getName());

            JSONObject update = new JSONObject();

            JSONArray folios = new JSONArray();
            // The manager's current operations are copied into a new list before the loop, so the
            // loop does not iterate the manager's map itself.
            ArrayList<Operation<?>> operations = new ArrayList<Operation<?>>(_operationManager.getCurrentOperations().values());
            for (Operation<?> aOperation : operations)
            {
                // Only operations owned by a Folio are exported and registered; any other
                // operation is skipped and gets no handlers from this method.
                if(aOperation.getOwner() != null && aOperation.getOwner() instanceof Folio)
                {
                    Folio folio = (Folio) aOperation.getOwner();
                    JSONObject aOperationObj = getOperationPropsJSON(aOperation);
                    aOperationObj.put("id", aOperation.getId());
                    aOperationObj.put("folio", folio.getId());
                    aOperationObj.put("type", getOperationType(aOperation));
                    folios.put(aOperationObj);
                    // Registration puts the operation into _allOperations, so later call requests
                    // can find it, and subscribes it so its updates reach JavaScript.
                    registerSignalHandler( aOperation.getId(), aOperation );
                }
            }
            update.put("_allTransactions", folios);
            init.put("update", update);

        }
        catch (JSONException e)
        {
            DpsLog.e( DpsLogCategory.JS_BRIDGE, e );
            // A failure after some entries have been added still returns null, not the partial
            // list.
            init = null;
        }
        return init;
    }

    /**
     * Part of JsApiService architecture.
     *
     * This method is called by the JsApiService parent class to signal that a request to add a
     * transaction object was received.  The object added will be associated with the data object
     * contained in the action as well as a mediator for receiving transaction updates.
     *
     * @param action the JsApiAction to be acted upon.
     */
    @Override
    protected void add(JsApiAction action)
    {
        try
        {
            Operation<?> op = null;
            // getString throws if "type" or "id" is missing; the catch below only logs, so no
            // remove signal is sent. optString gives an empty string when "folio" is missing,
            // which skips the folio lookup.
            String type = action.data.getString("type");
            String id = action.data.getString("id");
            String folioId = action.data.optString("folio");
            Folio folio = null;
            JSONObject data = action.data;

            if (!Strings.isNullOrEmpty( folioId ))
            {
                folio = _libraryModel.getFolios().get( folioId );
            }

            // Every branch leaves op null when its preconditions fail, and a null op ends in
            // sendRemoveSignal, which tells JavaScript to drop the transaction it created.
            if (type.equals("LibraryUpdateTransaction"))
            {
                // Library-wide operations such as this update, sign-in, sign-out and folio info
                // are created only while the library model reports no state-changing operation in
                // progress.
                if (_libraryModel.getCurrentStateChangingOperation()==null)
                op = _libraryOperationFactory.createUpdate( id, _libraryModel );
            }
            else if (type.equals("PreviewImageTransaction"))
            {
                if (folio != null)
                {
                    // Missing fields use the optX defaults: isPortrait false, so LANDSCAPE is
                    // chosen, and width and height 0.
                    boolean isPortrait = action.data.optBoolean("isPortrait");
                    int width = action.data.optInt("width");
                    int height = action.data.optInt("height");
                    op = _libraryOperationFactory.createLoadPreview( id, folio, isPortrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE, width, height );
                }
            }
            else if (type.equals("DownloadTransaction"))
            {
                // Download, update, archive and purchase also need the folio to allow a new
                // state-changing operation.
                if (folio != null && folio.isNewStateChangingOperationAllowed())
                {
                    op = _libraryOperationFactory.createFolioDownload( id, folio );
                }
            }
            else if (type.equals("ViewTransaction"))
            {
                if (folio != null)
                {
                    op = _libraryOperationFactory.createViewFolio( id, folio );
                }
            }
            else if (type.equals("UpdateTransaction"))
            {
                if (folio != null && folio.isNewStateChangingOperationAllowed())
                {
                    op = _libraryOperationFactory.createFolioUpdate( id, folio );
                }
            }
            else if (type.equals("ArchiveTransaction"))
            {
                if (folio != null && folio.isNewStateChangingOperationAllowed())
                {
                    op = _libraryOperationFactory.createFolioArchive( id, folio );
                }
            }
            else if (type.equals("PurchaseTransaction"))
            {
                if (folio != null && folio.isNewStateChangingOperationAllowed())
                {
                    Activity currentActivity = MainApplication.getCurrentActivity();
                    // A purchase is created only while the current activity is a LibraryActivity;
                    // otherwise op stays null and the transaction is removed.
                    if(currentActivity instanceof LibraryActivity)
                    {
                        op = _libraryOperationFactory.createFolioPurchase( id, folio, (LibraryActivity)currentActivity );
                    }
                }
            }
            else if (type.equals("UserSigninTransaction"))
            {
                if (_libraryModel.getCurrentStateChangingOperation()==null)
                {
                    String username = action.data.optString("username");
                    String password = action.data.optString("password");
                    String token = action.data.optString("token");
                    // Missing credential fields reach the factory as empty strings.
                    op = _libraryOperationFactory.createSignIn(id, username, password, token);
                }
            }
            else if (type.equals("UserSignoutTransaction"))
            {
                if (_libraryModel.getCurrentStateChangingOperation()==null) {
                            op = _libraryOperationFactory.createSignOut(id);
                }
            }
            else if (type.equals("FolioInfoTransaction"))
            {
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    String productId = action.data.optString("productId");
                    op = _libraryOperationFactory.createGetFolioInfo(id, productId, _libraryModel);
                }
            }
            else
            {
                // An unrecognised type is logged, and op stays null, so the transaction is also
                // removed on the JavaScript side.
                DpsLog.w(DpsLogCategory.JS_BRIDGE,
                        "Warning: transaction type received from javascript is not recognized");
            }

            if (op != null)
            {
                // The request JSON is passed on as the add payload so other mediators learn of the
                // transaction. The properties update that follows goes through sendUpdate.
                registerOperation( id, op, data );
                sendOperationProperties( op );
            }
            else
            {
                sendRemoveSignal( id );
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE,e,"Method not found on add action");
        }
    }

    /**
     * Part of JsApiService architecture.
     *
     * This method is called by the JsApiService parent class to signal that a method call to a
     * transaction is requested.
     *
     * @param action the JsApiAction to be acted upon.
     */
    @Override
    protected void call(JsApiAction action)
    {
        try
        {
            String path = action.path;
            // The id is cut from between the fixed prefix and the closing "']": for
            // "transactionManager._allTransactions['7-3']" (length 42) the substring runs from 37
            // to 40, giving "7-3". A shorter path makes substring throw an index exception, which
            // this catch does not handle.
            int signalNameStart = ( "transactionManager._allTransactions['" ).length();
            int signalNameLen = path.length() - ( "']" ).length();
            String signalName = path.substring(signalNameStart, signalNameLen);
            Operation<?> op = _allOperations.get(signalName);
            // getString throws when "method" is missing, and the catch below logs it.
            String method = action.data.getString("method");

            if (op != null && method != null)
            {
                // A method name other than the five handled here matches no branch and does
                // nothing, without a log entry.
                if(method.equals("start"))
                {
                    try
                    {
                        // The operation runs on the injected background executor. A second start
                        // is logged and otherwise ignored.
                        op.start( _executor );
                    }
                    catch( Operation.DoubleStartException e )
                    {
                        DpsLog.w( DpsLogCategory.JS_BRIDGE,e,"Unexpected double start" );
                    }
                }
                else if(method.equals("pause"))
                {
                    // pause, resume, cancel and suspend report refusal by returning false; that is
                    // only logged, and JavaScript gets no reply.
                    if( !op.pause())
                    {
                        DpsLog.w( DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s",signalName);
                    }
                }
                else if(method.equals("resume"))
                {
                    if( !op.resume() )
                    {
                        DpsLog.w( DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s",signalName);
                    }
                }
                else if(method.equals("cancel"))
                {
                    if( !op.cancel())
                    {
                        DpsLog.w( DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s",signalName);
                    }
                }
                else if(method.equals("suspend"))
                {
                    if( !op.suspend() )
                    {
                        DpsLog.w( DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s",signalName);
                    }
                }
            }
            else
            {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");
            }

        }
        catch(JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE,e,"Method not found on call action");
        }
    }

    /**
     * Helper method to map the transaction id to the actual Operation object and start listening
     * to signals triggered by the operation.
     * @param transactionId: id of the transaction.
     * @param operation: The actual operation object.
     */
    protected void registerSignalHandler( String transactionId, Operation<?> operation )
    {
        // An id already present is overwritten, and the earlier operation keeps any handlers it
        // was given.
        _allOperations.put(transactionId, operation);
        // Downloads also get the progress handler; other operations get only the removed and
        // state-change handlers.
        if(operation instanceof BaseFolioDownload)
        {
            BaseFolioDownload op = (BaseFolioDownload) operation;
            op.getRemovedSignal().add( _downloadCompleteHandler );
            op.getStateChangeSignal().add( _downloadStateChangeHandler );
            op.getProgressSignal().add( _downloadProgressHandler );
        }
        else
        {
            // The raw Signal.Handler cast is what lets the Void-typed handler be added to
            // a signal of wildcard operations.
            operation.getRemovedSignal().add( (Signal.Handler) _operationRemovedHandler );
            operation.getStateChangeSignal().add( (Signal.Handler) _operationStateChangeHandler );
        }
    }

    /**
     * Helper method to convert and send a new transaction to javascript. This method will notifies
     * all the listeners that a new transaction is created and is ready to be acted upon.
     *
     * @param operation: The operation object created and informed to JS.
     */
    protected void registerOperation( String transactionId, Operation<?> operation, JSONObject sendToOver ) throws JSONException
    {
        // Handlers are attached before the add is announced, so updates that arrive after the
        // announcement are forwarded.
        registerSignalHandler( transactionId, operation );
        // A null payload registers the operation without telling any mediator about it.
        if ( sendToOver != null )
        {
            sendTransactionAdd( sendToOver );
        }
    }

    /**
     * Helper method to convert and send a transaction object to javascript
     * @param op: Operation object
     */
    private void sendOperationProperties( Operation<?> op )
    {
        try
        {
            sendTransactionUpdate( getOperationPropsJSON( op ), op);
        }
        catch ( JSONException ex )
        {
            DpsLog.e( DpsLogCategory.JS_BRIDGE, ex );
        }
    }

    /**
     * Helper method to convert an Operation object to JSONObject
     * @param op: Operation object
     */
    private JSONObject getOperationPropsJSON( Operation<?> op )
    {
        // A null op gives an empty object. If a put fails partway, the keys already added are
        // still returned.
        JSONObject properties = new JSONObject();
        if ( op != null )
        {
            try
            {
                properties.put("isCancelable", op.isCancelable());
                properties.put("isPausable", op.isPausable());
                properties.put("isDeterminate", op.isDeterminate());
                properties.put("state", getOperationState( op ) );
                if(op instanceof BaseFolioDownload)
                {
                    // Only downloads carry a step and a progress percentage; the unchecked cast
                    // relies on BaseFolioDownload being an Operation<FolioDownloadProgress>.
                    properties.put("step", getDownloadStep( (BaseFolioDownload) op ));
                    @SuppressWarnings("unchecked")
                    Operation<FolioDownloadProgress> dlOp = (Operation<FolioDownloadProgress>) op;
                    properties.put("progress", normalizeProgress(dlOp.getProgress()));
                }
            }
            catch ( JSONException ex )
            {
                DpsLog.e( DpsLogCategory.JS_BRIDGE, ex );
            }
        }
        return properties;
    }

    /**
     * This method is called to clean the Operation objects and inform JS that the Operation is
     * done.
     *
     * @param op: Operation object
     */
    private void operationComplete( Operation<?> op )
    {
        // The id is dropped first, so a later call request for it is logged as unrecognised.
        _allOperations.remove( op.getId() );

        try
        {
            Throwable exception = op.getThrowable();
            // The error update is sent before the remove message, so JavaScript gets the code
            // while the transaction still exists.
            if ( exception != null )
            {
                JSONObject error = new JSONObject();
                // ViewerException subtypes are mapped by getErrorCode using their type and code;
                // any other throwable gets a generic code.
                if(exception instanceof ViewerException)
                {
                    error.put("code", getErrorCode( ((ViewerException) exception) ));
                }
                else
                {
                    error.put("code", getGenericErrorCode( exception ));
                }
                JSONObject update = new JSONObject();
                update.put( "error", error );
                sendTransactionUpdate( update, op );
            }
            // The remove message is sent whether or not the operation failed.
            sendRemoveSignal( op.getId() );
        }
        catch ( JSONException ex )
        {
            DpsLog.e( DpsLogCategory.JS_BRIDGE, ex );
        }
    }

    /**
     * Helper method to send remove signal to javascript. This signal will destroy the transaction
     * in both Js and native side.
     * @param transactionId: ID of the transaction we want to remove.
     */
    private void sendRemoveSignal( String transactionId )
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put( "remove", transactionId );
            // Removal is addressed to the collection path "_allTransactions" with the id as the
            // value, unlike updates, which address the transaction's own path.
            sendUpdate( json, "_allTransactions" );
        }
        catch ( JSONException ex )
        {
            DpsLog.e( DpsLogCategory.JS_BRIDGE, ex );
        }
    }

    /**
     * When an opeation changes its state, this method will be called to signal the change in
     * transaction object in javascript side.
     *
     * @param op: Operation object
     */
    private void onOperationStateChange( Operation<?> op )
    {
        DpsLog.d( DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", op.getState() );
        try
        {
            JSONObject sendState = new JSONObject();
            sendState.put( "state", getOperationState( op ) );
            // Extra fields depend on the type: the image path for previews, the step for
            // downloads, and for a completed GetFolioInfo that has a folio, an array holding that
            // folio's id.
            if(op instanceof LoadPreview)
            {
                sendState.put( "previewImageURL", ((LoadPreview)op).getPreviewImagePath() );
            }
            else if(op instanceof BaseFolioDownload)
            {
                sendState.put( "step", getDownloadStep( (BaseFolioDownload) op ) );
            }
            else if(op instanceof GetFolioInfo && op.getState().equals( OperationState.COMPLETED ))
            {
                if(((GetFolioInfo) op).getFolio() != null)
                {
                    JSONArray folios = new JSONArray();
                    folios.put( ((GetFolioInfo) op).getFolio().getId() );
                    sendState.put( "folios", folios );
                }
            }
            sendTransactionUpdate( sendState, op );
        }
        catch ( JSONException ex )
        {
            DpsLog.e( DpsLogCategory.JS_BRIDGE, ex );
        }
    }

    /**
     * Helper method to handle and stop listening to the signals when an operation is removed.
     * @param op: Operation object
     */
    private void onOperationRemove( Operation<?> op )
    {
        DpsLog.d( DpsLogCategory.JS_BRIDGE, "operation[%s] removed", op.getId() );

        if(op instanceof BaseFolioDownload)
        {
            // A download that failed without a terminal failure keeps its handlers, so later
            // signals from it are still forwarded; operationComplete below still clears its map
            // entry and sends the remove message.
            if(op.getState() != OperationState.FAILED || op.isFailureTerminal())
            {
                op.getRemovedSignal().remove( (Signal.Handler) _downloadCompleteHandler );
                op.getProgressSignal().remove( (Signal.Handler) _downloadProgressHandler );
                op.getStateChangeSignal().remove( (Signal.Handler) _downloadStateChangeHandler );
            }
        }
        else
        {
            // Non-download operations follow the same rule with their two handlers.
            if(op.getState() != OperationState.FAILED || op.isFailureTerminal() )
            {
                op.getRemovedSignal().remove( (Signal.Handler) _operationRemovedHandler );
                op.getStateChangeSignal().remove( (Signal.Handler) _operationStateChangeHandler );
            }
        }

        operationComplete( op );
    }

    /**
     * Helper method to send any updated of the transaction objects to javascript
     * @param update: updated properties of the transaction
     * @param op: Operation object
     */
    private void sendTransactionUpdate( JSONObject update, Operation<?> op ) throws JSONException
    {
        JSONObject forUpdate = new JSONObject();
        forUpdate.put( "update", update );
        // This path's format is what call parses: id "7-3" gives "_allTransactions['7-3']".
        sendUpdate( forUpdate, "_allTransactions['" + op.getId() + "']" );
    }

    /**
     * This method is used to notify javascript about any new transactions that are created.
     * @param sendToOver: JSONObject equivalent of the new transaction object.
     */
    private void sendTransactionAdd(JSONObject sendToOver) throws JSONException {
        // While the service is inactive, adds are dropped, not queued.
        if ( !_active )
            return;

        String transId = sendToOver.getString("id");
        String messageId = null;
        // An id such as "abc-12" gives the message id "abc", which is compared with each
        // mediator's id. Ids starting with "Native-" get no message id, so every mediator receives
        // them. An id with no dash is used whole.
        if(!transId.startsWith("Native-"))
        {
            String[] arr = transId.split("-");
            if(arr != null && arr.length > 0)
            {
                messageId = arr[0];
            }
        }

        for (JsApiMediator mediator : _mediators)
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s", messageId != null ? messageId : "null", mediator.getId());

            // the mediator that sent the transaction already knows about it
            if (messageId != null && messageId.equals(mediator.getId()))
            {
                continue;
            }

            // A new array and wrapper are built for each mediator that is sent the add.
            JSONArray values = new JSONArray();
            values.put(sendToOver);

            JSONObject forUpdate = new JSONObject();
            forUpdate.put( "add", values );
            mediator.sendJsonUpdate(forUpdate, getName() + "._allTransactions");
        }
    }


    private float normalizeProgress(FolioDownloadProgress progress)
    {
        double total = progress.getTotalBytes();
        double current =  progress.getBytesDownloaded();
        // Example: 2,500 of 10,000 bytes gives 25.0. A zero total gives NaN or infinity.
        return (float) (100 * (current / total));
    }

    private int getOperationState( Operation<?> operation )
    {
        //allowed values: NEW, STARTED, PAUSED, COMPLETED, FAILED
        // 0, 100, 200, 400, -100
        OperationState state = operation.getState();
        // Each state is checked in turn. A failed download reports the same value as paused, and
        // cancelled and suspended both report -1. A state matching none of the checks, null
        // included, falls through to 0.
        if( state == OperationState.INITIALIZED)
        {
            return 0;
        }
        else if( state == OperationState.PAUSED)
        {
            return 100;
        }
        else if(state == OperationState.ACTIVE)
        {
            return 200;
        }
        else if( state == OperationState.COMPLETED )
        {
            return 400;
        }
        else if( state == OperationState.FAILED )
        {
            if(operation instanceof BaseFolioDownload)
            {
                return 100; //set download to paused for retry
            }
            else
            {
                return -100;
            }

        }
        else if(state == OperationState.CANCELLED)
        {
            return -1;
        }
        else if(state == OperationState.SUSPENDED)
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }

    private int getDownloadStep( Operation<FolioDownloadProgress> op )
    {
        // 0 before downloading, 1 while downloading, 2 after downloading
        FolioDownloadProgress.State state = op.getProgress().getState();
        // This relies on the enum's declaration order: states declared before DOWNLOADING give 0,
        // later ones give 2, and DOWNLOADING itself gives 1.
        if(state.ordinal()<FolioDownloadProgress.State.DOWNLOADING.ordinal())
        {
            return 0;
        }
        else if(state.ordinal()>FolioDownloadProgress.State.DOWNLOADING.ordinal())
        {
            return 2;
        }
        else
        {
            return 1;
        }
    }

    private String getOperationType( Operation<?> op )
    {
        // The first matching instanceof wins, so a class extending more than one of these types
        // takes the earliest name. Unlisted operations such as sign-in get an empty string.
        if(op instanceof FolioDownload)
        {
            return "DownloadTransaction";
        }
        else if(op instanceof FolioUpdate)
        {
            return "UpdateTransaction";
        }
        else if(op instanceof LoadPreview)
        {
            return "PreviewImageTransaction";
        }
        else if(op instanceof LibraryUpdate)
        {
            return "LibraryUpdateTransaction";
        }
        else if(op instanceof ViewFolio)
        {
            return "ViewTransaction";
        }
        else if(op instanceof FolioArchive)
        {
            return "ArchiveTransaction";
        }
        else if (op instanceof FolioPurchase)
        {
            return "PurchaseTransaction";
        }
        else if (op instanceof GetFolioInfo)
        {
            return "FolioInfoTransaction";
        }
        return "";
    }

    private int getGenericErrorCode( Throwable t )
    {
        // An unknown host gives the same code as NetworkUnavailableException in getErrorCode;
        // every other throwable gives -900.
        if(t instanceof UnknownHostException)
        {
            return -100;
        }
        else
        {
            return -900;
        }

    }

    private int getErrorCode( ViewerException e )
    {
        if(e instanceof DistributionException)
        {
            // Codes not listed in a switch fall out of it to the return after it: -110 for
            // distribution errors, -900 for download and entitlement errors.
            switch ( e.getErrorCode() )
            {
                case INVALID_TICKET:
                    return -150;
                case BAD_RESPONSE:
                case UNEXPECTED_CONTENT_TYPE:
                    return -510;
            }
            return -110;
        }
        else if(e instanceof FolioDownloadException)
        {
            switch ( e.getErrorCode())
            {
                case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
                    return -100;
                case APP_VERSION_NOT_SUPPORTED:
                case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                    return -400;
                case ENTITLEMENT_VERIFICATION_FAILED:
                    return -150;
                case DOWNLOAD_VERIFICATION_FAILED:
                    return -300;
                case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                case SD_FILESYSTEM_ERROR:
                case EXTERNAL_STORAGE_ERROR:
                    return -500;
            }
            return -900; //unknown;
        }
        else if(e instanceof EntitlementException)
        {
            switch ( e.getErrorCode())
            {
                case INVALID_CREDENTIALS:
                    return -150;
            }
            return -900; //unknown
        }
        else if(e instanceof ManifestRetrievalFailedException)
        {
            return -510;
        }
        else if(e instanceof MetadataRetrievalFailedException)
        {
            return -510;
        }
        else if(e instanceof NetworkUnavailableException)
        {
            return -100;
        }
        else if(e instanceof OperationException)
        {
            return -900;
        }
        else if(e instanceof PurchasingException)
        {
            return -210;
        }
        else if(e instanceof SectionDownloadException)
        {
            return -510;
        }
        else if(e instanceof PartDownloadException)
        {
            return -510;
        }
        else
        {
            return -900; //unknown
        }
    }
}
