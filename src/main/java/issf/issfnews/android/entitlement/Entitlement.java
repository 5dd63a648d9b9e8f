/*
 * Value object for one entitlement, described by product id, type, subscriber id and subscriber
 * type. equals, hashCode and toString all use the same four fields, so two instances with matching
 * fields are interchangeable as map keys or set members. Any field may be null; Guava's helpers
 * treat two nulls as equal.
 */
package issf.issfnews.android.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Entitlement 
{
    public String productId = null;
    public String type = null;
    public String subscriberId = null;
    public String subscriberType = null;

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("productId", this.productId)
            .add("type", type)
            .add("subscriberId", subscriberId)
            .add("subscriberType", subscriberType)
            .toString();
    }

    @Override
    public int hashCode()
    {
        // Combines all four fields, so changing a field after the object is stored in a hash set
        // makes it unfindable there.
        return Objects.hashCode(this.productId, this.type, this.subscriberId, this.subscriberType);
    }

    @Override 
    public boolean equals(Object inOther)
    {
        boolean result = false;
        // Subclass instances can compare equal to a plain Entitlement when their four fields
        // match; null and other types give false.
        if ( inOther instanceof Entitlement )
        {
            final Entitlement other = (Entitlement)inOther;
            result = Objects.equal(this.productId, other.productId) &&
                     Objects.equal(this.type, other.type) && 
                     Objects.equal(this.subscriberId, other.subscriberId) &&
                     Objects.equal(this.subscriberType, other.subscriberType);
        }
        return result;
    }
}
