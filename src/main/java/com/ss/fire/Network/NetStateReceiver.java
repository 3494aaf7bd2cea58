/*
 * Receives connectivity broadcasts, reads the current NetworkType and calls registered subscriber
 * methods by reflection. Callers fill the public subscribers map, which maps each subscriber
 * object to the NetworkMethodInfo entries to call on it. On each connectivity action, onReceive
 * passes the new type to dispatchEvent, which filters every entry and hands matches to
 * invokeSubscriber.
 */
package com.ss.fire.Network;

import net.lanvotro.NetworkMethodInfo;
import net.lanvotro.NetworkType;
import net.lanvotro.NetworkUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetStateReceiver extends BroadcastReceiver
{
    public Map<Object, List<NetworkMethodInfo>> subscribers = new HashMap<>();

    public final void invokeSubscriber(NetworkMethodInfo mi, Object objectSubscriber, NetworkType type)
    {
        try
        {
            // The type is passed as the only argument, so the target method must take a single
            // parameter that accepts a NetworkType. Exceptions thrown inside the method arrive as
            // InvocationTargetException and are printed, so dispatch continues to the remaining
            // subscribers.
            mi.getMethod().invoke(objectSubscriber, type);
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }

    public final void dispatchEvent(NetworkType type)
    {
        Iterator<Object> iterator = subscribers.keySet().iterator();
        while (iterator.hasNext())
        {
            Object objectSubscriber = iterator.next();
            List<NetworkMethodInfo> subscriberMethods = subscribers.get(objectSubscriber);
            Iterator<NetworkMethodInfo> miIterator = subscriberMethods.iterator();
            while (miIterator.hasNext())
            {
                NetworkMethodInfo mi = miIterator.next();
                // Skips entries whose declared class cannot accept the runtime class of the
                // delivered type.
                if (mi.getClazz().isAssignableFrom(type.getClass()))
                {
                    // A method runs when its wanted type matches exactly, when the new type is
                    // NONE, or when it registered for AUTO. For example, a method registered for
                    // one specific type receives that type and NONE, and nothing else.
                    if (mi.getNetworkType() == type || type == NetworkType.NONE || mi.getNetworkType() == NetworkType.AUTO)
                    {
                        invokeSubscriber(mi, objectSubscriber, type);
                    }
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

        if (intent == null)
        {
            Log.e("NetStateReceiver", "nothing receive");
        }
        else
        {
            // The action is compared ignoring case, and any other action is ignored without
            // logging.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(intent.getAction()))
            {
                Log.e("NetStateReceiver", "网络发生了改变");
                //改变后的网络状态
                NetworkType networkType = NetworkUtils.getNetworkType(context);
                dispatchEvent(networkType);
            }
        }
    }
}
