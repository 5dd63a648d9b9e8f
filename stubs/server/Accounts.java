// Part of the server stand-in (see StubServer): the user accounts of its sign-in and entitlement
// services, read from stubs/data/server/users.xml, and the tickets it has issued.
package server;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public final class Accounts
{
    /**
     * An entitlement of one account: a store product and the type the service reports.
     */
    public static final class Entitlement
    {
        public final String productId;
        public final String type;

        Entitlement(String productId, String type)
        {
            this.productId = productId;
            this.type = type;
        }
    }

    private final Map<String, String> _passwords = new LinkedHashMap<String, String>();
    private final Map<String, List<Entitlement>> _entitlements = new LinkedHashMap<String, List<Entitlement>>();
    /**
     * Ticket to user name.
     */
    private final Map<String, String> _tickets = new ConcurrentHashMap<String, String>();
    private final SecureRandom _random = new SecureRandom();

    static Accounts load(File dataDir) throws Exception
    {
        final Accounts accounts = new Accounts();
        for (Element user : Catalog.children(Catalog.parse(new File(dataDir, "server/users.xml")), "user"))
        {
            final List<Entitlement> entitlements = new ArrayList<Entitlement>();
            for (Element entitlement : Catalog.children(user, "entitlement"))
            {
                entitlements.add(new Entitlement(entitlement.getAttribute("productId"), entitlement.getAttribute("type")));
            }
            accounts._passwords.put(user.getAttribute("name"), user.getAttribute("password"));
            accounts._entitlements.put(user.getAttribute("name"), Collections.unmodifiableList(entitlements));
        }
        return accounts;
    }

    /**
     * A new ticket for the user, or null when the name or password is wrong. Both are given: the
     * sign-in service answers a request without them itself.
     */
    String signIn(String userName, String password)
    {
        if ( !password.equals(_passwords.get(userName)) )
        {
            return null;
        }
        final String ticket = "ticket-" + Long.toHexString(_random.nextLong() & Long.MAX_VALUE);
        _tickets.put(ticket, userName);
        return ticket;
    }

    /**
     * The user a ticket was issued to, or null for a ticket not issued or expired.
     */
    public String userOf(String ticket)
    {
        return ticket == null ? null : _tickets.get(ticket);
    }

    public List<Entitlement> entitlementsOf(String userName)
    {
        final List<Entitlement> entitlements = _entitlements.get(userName);
        return entitlements == null ? Collections.<Entitlement>emptyList() : entitlements;
    }

    /**
     * The type of the user's entitlement to productId, or null when the user has none.
     */
    String entitlementType(String userName, String productId)
    {
        for (Entitlement entitlement : entitlementsOf(userName))
        {
            if ( entitlement.productId.equals(productId) )
            {
                return entitlement.type;
            }
        }
        return null;
    }

    /**
     * Every ticket issued so far expires: requests carrying one are answered 401.
     */
    public void expireTickets()
    {
        _tickets.clear();
    }
}
