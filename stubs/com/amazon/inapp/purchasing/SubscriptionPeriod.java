// Stand-in for the Amazon in-app purchasing SDK's SubscriptionPeriod
// (com.amazon.inapp.purchasing.SubscriptionPeriod), which can't be had here. A plain holder of the
// two dates.
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod
{
    private final Date _startDate;
    private final Date _endDate;

    public SubscriptionPeriod(Date startDate, Date endDate)
    {
        _startDate = startDate;
        _endDate = endDate;
    }

    public Date getStartDate()
    {
        return _startDate;
    }

    public Date getEndDate()
    {
        return _endDate;
    }
}
