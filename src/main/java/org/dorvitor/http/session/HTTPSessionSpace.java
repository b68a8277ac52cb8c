/*
 * Holds one HTTP session's named items and maps the prototype space's endpoint array, so every
 * session resolves session:/NAME to the same shared accessor. That accessor finds this space as
 * the request's space and uses the package-private accessors below.
 */
package org.dorvitor.http.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dorvitor.module.standard.StandardSpace;

/**
 * One session's space: it maps the prototype space's session:/ endpoint and keeps this session's
 * items.
 */
public class HTTPSessionSpace extends StandardSpace
    {
    /**
     * ConcurrentHashMap rejects null names and values, so putting either throws
     * NullPointerException.
     */
    private final Map<String, Object> mItems = new ConcurrentHashMap<String, Object>();

    public HTTPSessionSpace(StandardSpace aOwningSpace, HTTPSessionSpace2Proto aProtoSpace, String aSessionId)
        {
        super(aOwningSpace, aOwningSpace.getOwningModule(), null);
        setMappings(aProtoSpace.getEndpoints());
        }

    public int getItemCount()
        {
        return mItems.size();
        }

    Object getItem(String aName)
        {
        return mItems.get(aName);
        }

    void putItem(String aName, Object aValue)
        {
        mItems.put(aName, aValue);
        }

    Object removeItem(String aName)
        {
        return mItems.remove(aName);
        }
    }
