package issf.issfnews.android.foliomodel;

/**
 * Indicates container that can hold actions such as the
 * combination of bindings and sequence/parallel groups
 */
public interface IOverlayActionContainer { }
