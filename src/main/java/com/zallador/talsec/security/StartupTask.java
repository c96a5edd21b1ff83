package com.zallador.talsec.security;

import android.content.Context;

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
        components.firstCheck.initialize(context);
        components.secondCheck.load(context);
        components.thirdCheck.verify(context);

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

        components.firstMonitor.startMonitoring(context);
        components.secondMonitor.register(context);
        components.thirdMonitor.startMonitoring(context);
    }

}
