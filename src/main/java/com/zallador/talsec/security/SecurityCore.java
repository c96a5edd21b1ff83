/*
 * Runs the checks on at most one background thread per instance: start stops any running thread
 * before launching a new StartupTask over the components, and stop interrupts the current thread.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.SecurityConfig;

/**
 * Starts the checks on a background thread and stops them.
 */
public final class SecurityCore {
    public final Context context;
    public final SecurityComponents components;
    public volatile Thread thread;

    public SecurityCore(Context context, SecureCounterStore counters, Integer alarmCode, ServiceBuilder serviceBuilder,
                        ConfigHolder configHolder, SecurityConfig config) {
        this.context = context;
        this.components = serviceBuilder.components;
    }

    public synchronized void start() {
        // Interrupting the previous thread first keeps only one task owned by this object;
        // interruption only asks the task to stop and does not wait for it.
        stop();
        thread = new Thread(new StartupTask(components, context));
        thread.start();
    }

    public synchronized void stop() {
        Thread running = thread;
        if (running != null) {
            running.interrupt();
            // Clearing the field makes a second stop return without another interrupt.
            thread = null;
        }
    }
}
