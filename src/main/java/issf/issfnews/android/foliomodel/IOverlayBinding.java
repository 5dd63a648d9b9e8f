package issf.issfnews.android.foliomodel;

/**
 * Indicate the binding is either an attribute 
 * or on-event overlay binding
 */
public interface IOverlayBinding { }
