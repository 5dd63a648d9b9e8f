/*
 * Models a purchased subscription as an ORMLite row identified by product id and start date, with
 * an end date that later receipts may change. An object is built either empty, as a database row,
 * or from a subscription receipt. In both cases its fields are injected and postConstruct must run
 * before use, because it creates the change signal and the hash key used for map lookups.
 * updateWith needs a key the library model accepts, rejects receipts for another product or start
 * date, and dispatches end-date changes. persist writes the row only when the persisted flag is
 * clear.
 */
package issf.issfnews.android.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.persistence.ModelObjectCache;
import issf.issfnews.android.persistence.Persistable;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.persistence.PostConstruct;
import issf.issfnews.android.purchasing.Product;
import issf.issfnews.android.purchasing.Receipt;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A subscription represents a time-limited purchase to the library.
 * 
 */
@DatabaseTable
public class Subscription implements Persistable, PostConstruct {
    @Inject LibraryModel _libraryModel;
    @Inject SignalFactory _signalFactory;
    /**
     * Filled by static injection; getDao needs it before its first call.
     */
    @Inject static PersistenceManager _persistenceManager;
    static Dao<Subscription, Integer> _dao = null;

    /**
     * The DAO is keyed by the Integer id, created on first use and reused afterwards.
     */
    public static Dao<Subscription, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Subscription.class, Integer.class);
        }
        return _dao;
    }

    /**
     * Stays -1 until the database assigns an id; postConstruct skips the object cache while it is
     * -1.
     */
    @DatabaseField(generatedId = true)
    private int _id = -1;

    private final Object _persistenceLock = new Object();
    /**
     * Clear means a write is pending. persist sets it before writing, so only one of several
     * concurrent callers issues the write.
     */
    protected AtomicBoolean _persisted = new AtomicBoolean(false);
    
    private boolean _hasPostConstructed = false;

    @DatabaseField(columnName = "productId", uniqueCombo = true)
    protected String _productId;
    @DatabaseField(columnName = "startDate", uniqueCombo = true)
    protected Date _startDate;
    @DatabaseField(columnName = "endDate")
    protected Date _endDate;
    private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;

    /**
     * Starts flagged as persisted, so persist writes nothing for this object unless the flag is
     * later cleared.
     */
    Subscription() {
        _persisted.set(true);
    }
    
    /**
     * Only subscription receipts are accepted, and the new object is flagged unsaved so that its
     * first persist creates the row.
     */
    Subscription(Receipt receipt) {
        if (receipt.type != Product.Type.SUBSCRIPTION)
            throw new IllegalArgumentException("Subscription receipt needed.");

        _productId = receipt.productId;
        _startDate = receipt.subscriptionStartDate;
        _endDate = receipt.subscriptionEndDate;

        _persisted.set(false);
    }
    
    @Override
    public void postConstruct() {
        // Set first, so shouldPostConstruct returns false from here on, even if the cache step
        // below fails.
        _hasPostConstructed = true;
        
        // An object that already has a database id is placed in the DAO's object cache under that
        // id.
        if(_id != -1) {
            try {
                @SuppressWarnings("unchecked")
                final ModelObjectCache modelObjectCache = (ModelObjectCache) getDao().getObjectCache();
                modelObjectCache.silentPut(Subscription.class, _id, this);
            } catch(SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding a Subscription to the database cache");
            }
        }
        
        // The hash key captures productId and startDate at this point; updateWith keeps both from
        // changing afterwards.
        _hashKey = new SubscriptionHashKey(_productId, _startDate);
        _changedSignal = _signalFactory.<List<PropertyChange<Subscription>>>createSignal();
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    public boolean updateWith(ModificationKey modificationKey, Receipt receipt) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have a valid modificationKey in order to modify this item");
        }

        List<PropertyChange<Subscription>> changes = new ArrayList<PropertyChange<Subscription>>();
        // The receipt must carry a non-null productId and start date equal to this subscription's
        // own, or the call throws.
        if (!receipt.productId.equals(_productId) || !receipt.subscriptionStartDate.equals(_startDate)) {
            throw new IllegalArgumentException("A subscription's productId and startDate cannot change!");
        }
        
        // A null end date in the receipt keeps the current one. With old end date A and a receipt
        // end date B, one endDate change from A to B is recorded and dispatched.
        if (receipt.subscriptionEndDate != null && !receipt.subscriptionEndDate.equals(_endDate)) {
            changes.add(new PropertyChange<Subscription>(this, "endDate",
                    _endDate, receipt.subscriptionEndDate));
            _endDate = receipt.subscriptionEndDate;
        }

        if (changes.size() > 0) {
            _changedSignal.dispatch(changes);
            return true;
        } else {
            return false;
        }
    }
    
    public Date getEndDate() {
        return _endDate;
    }

    public SubscriptionHashKey getHashKey() { return _hashKey; }
    private SubscriptionHashKey _hashKey;

    public Signal<List<PropertyChange<Subscription>>> getChangedSignal() {
        return _changedSignal;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("productId", _productId)
            .add("startDate", _startDate)
            .add("endDate", _endDate)
            .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_productId, _startDate, _endDate);
    }

    /**
     * Equality also compares the end date, while SubscriptionHashKey does not, so two
     * subscriptions that differ only in end date share a hash key but are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Subscription) {
            Subscription other = (Subscription) obj;
            return Objects.equal(_productId, other._productId) &&
                    Objects.equal(_startDate, other._startDate) &&
                    Objects.equal(_endDate, other._endDate);
        }
        return false;
    }

    public void persist() throws SQLException {
        if(!_persisted.getAndSet(true)) {
            synchronized (_persistenceLock) {
                getDao().createOrUpdate(this);
            }
        }
    }

    public void unpersist() throws SQLException {
        synchronized (_persistenceLock) {
            getDao().delete(this);
        }
    }

    /**
     * The check is passed entirely to the library model, so any key that model accepts may modify
     * this subscription.
     */
    public boolean validateKey(ModificationKey modificationKey) {
        return _libraryModel.validateKey(modificationKey);
    }

    /**
     * Custom key for finding an existing subscription in a map.
     * 
     */
    public static class SubscriptionHashKey {
        protected final String _productId;
        protected final Date _startDate;

        public SubscriptionHashKey(String productId, Date startDate) {
            _productId = productId;
            _startDate = startDate;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(_productId, _startDate);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof SubscriptionHashKey) {
                SubscriptionHashKey other = (SubscriptionHashKey) obj;
                return Objects.equal(_productId, other._productId) &&
                        Objects.equal(_startDate, other._startDate);
            }
            return false;
        }
    }
}
