// Stand-in for the Amazon in-app purchasing SDK's Item (com.amazon.inapp.purchasing.Item), which
// can't be had here. Only its item type is used.
package com.amazon.inapp.purchasing;

public class Item
{
    public enum ItemType
    {
        ENTITLED,
        SUBSCRIPTION
    }
}
