/*
 * Base class for per-overlay view state: it holds a non-null model with its article, offers a
 * read-write lock pair to subclasses, and pulls its SignalFactory from the application graph
 * during construction.
 */
package issf.issfnews.android.folioview.model;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T> {

    public enum DispatchChange {
        YES,
        NO
    }

    public final T model;
    public final Article article;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    @Inject
    SignalFactory _signalFactory;

    public ContentViewModel(T value, Article article){
        if(value == null){
            throw new IllegalArgumentException("Overlay must not be null");
        }
        this.model = value;
        this.article = article;

        // Injection runs inside this constructor, so subclass field initializers, which run after
        // it returns, can already use _signalFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

}
