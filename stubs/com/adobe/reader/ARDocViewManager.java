// Stand-in for the maker's native PDF Reader engine document view manager
// (com.adobe.reader.ARDocViewManager), which can't be had here. Only the type is used.
package com.adobe.reader;

public class ARDocViewManager
{
}
