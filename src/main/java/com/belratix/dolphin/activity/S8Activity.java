package com.belratix.dolphin.activity;

import android.app.Activity;

import com.belratix.dolphin.AppBase;

import java.util.HashMap;

/**
 * The game's activities. Page objects are pooled by class: instance() takes the pooled one, or
 * makes one, and releaseInstance() puts it back with the state its caller set. A page that opens
 * takes its state from the pooled object of its class.
 */
public class S8Activity extends Activity {
    private static final HashMap<Class<?>, S8Activity> pool = new HashMap<Class<?>, S8Activity>();

    public static synchronized <T extends S8Activity> T instance(Class<T> cls) {
        S8Activity page = pool.remove(cls);
        if (page == null) {
            try {
                page = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return cls.cast(page);
    }

    public static synchronized void releaseInstance(S8Activity page) {
        pool.put(page.getClass(), page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppBase.instance().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AppBase.instance().currentActivity() == this) {
            AppBase.instance().setCurrentActivity(null);
        }
    }
}
