/*
 * Empty public class with no fields or methods of its own.
 */
package issf.issfnews.android.utils;

public class ModificationKey {}
