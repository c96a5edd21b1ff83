package com.zallador.talsec.security;

import android.content.Context;
import android.util.Log;

/**
 * Runs the startup work of the security components.
 */
public final class StartupTask implements Runnable {

    public final SecurityComponents components;
    public final Context context;

    public final KeyHolder cachedInfo;

    /**
     * Constructor
     *
     * @param components SecurityComponents
     * @param context the context passed to the components
     */
    public StartupTask(SecurityComponents components, Context context) {
        this.components = components;
        this.context = context;
        this.cachedInfo = loadInfo();
    }

    /**
     * Loads Key Info once
     *
     * @return KeyHolder instance, or null when loading fails
     */
    public final KeyHolder loadInfo(){
        try{
            return InfoProvider.load();
        } catch (KeyCheckException ex) {
            return null;
        }
    }

    @Override
    public void run() {
        guarded(() -> components.firstCheck.initialize(context));
        guarded(() -> components.secondCheck.performCheck(context));
        guarded(() -> components.thirdCheck.execute(context));

        EventListener evnl = components.eventListener;

        if (evnl != null) {
            evnl.update(evnl.status.read());
        }

        if (cachedInfo != null) {
            components.keyCheck.prepare();
            EventListener currentListener = components.eventListener;
            if (currentListener != null) {
                currentListener.setKeyHolder(cachedInfo);
                components.eventListener.reportKeyHolder(cachedInfo);
            }
        }

        guarded(() -> components.firstMonitor.onInit(context));
        guarded(() -> components.secondMonitor.performCheck(context));
        guarded(() -> components.thirdMonitor.init(context));
        guarded(components.thirdMonitor::refresh);
        guarded(() -> components.fourthMonitor.init(context));
        guarded(components.fourthMonitor::refresh);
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
