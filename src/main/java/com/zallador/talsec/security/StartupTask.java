package com.zallador.talsec.security;

import android.content.Context;
import android.util.Log;

/**
 * Runs the startup work of the security components.
 */
public final class StartupTask implements Runnable {

    public final SecurityComponents components;
    public final Context context;

    public final KeyHolder keyHolder;

    /**
     * Constructor
     *
     * @param components SecurityComponents
     * @param context the context passed to the components
     */
    public StartupTask(SecurityComponents components, Context context) {
        this.components = components;
        this.context = context;
        this.keyHolder = loadKeyHolder();
    }

    /**
     * Loads the key holder once
     *
     * @return KeyHolder instance, or null when loading fails
     */
    public final KeyHolder loadKeyHolder(){
        try{
            return InfoProvider.load();
        } catch (KeyCheckException ex) {
            return null;
        }
    }

    @Override
    public void run() {
        guarded(() -> components.packageCheck.initialize(context));
        guarded(() -> components.rootCheck.performCheck(context));
        guarded(() -> components.tamperCheck.execute(context));

        EventListener listener = components.eventListener;

        if (listener != null) {
            listener.update(listener.tokenStore.read());
        }

        if (keyHolder != null) {
            components.keyCheck.prepare();
            if (listener != null) {
                listener.setKeyHolder(keyHolder);
                listener.reportKeyHolder(keyHolder);
            }
        }

        guarded(() -> components.hookCheck.onInit(context));
        guarded(() -> components.emulatorCheck.performCheck(context));
        guarded(() -> components.cacheCleaner.init(context));
        guarded(components.cacheCleaner::refresh);
        guarded(() -> components.cacheCleanerV2.init(context));
        guarded(components.cacheCleanerV2::refresh);
    }

    /** Runs one check's start; a throw in it never stops the others. */
    private static void guarded(Runnable start) {
        try {
            start.run();
        } catch (RuntimeException | LinkageError e) {
            Log.w(ProcessingHandler.textK, e);
        }
    }

}
