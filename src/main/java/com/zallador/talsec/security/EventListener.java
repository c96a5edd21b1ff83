/*
 * Holds the token and key holder in volatile fields, set by update and setKeyHolder from any
 * thread. reportKeyHolder sorts a given key into one of three BaseReport states. It writes that
 * state to the report context under the session's current alarm code.
 */
package com.zallador.talsec.security;

/**
 * Takes the token read back at start and the app's key, and tells the app of the key's state.
 */
public final class EventListener {
    public final SecureStore tokenStore;
    public final ReportContext reportContext;
    public volatile String token;
    public volatile KeyHolder keyHolder;

    public EventListener(SecureStore tokenStore, ReportContext reportContext) {
        this.tokenStore = tokenStore;
        this.reportContext = reportContext;
    }

    public void update(String token) {
        this.token = token;
    }

    public void setKeyHolder(KeyHolder keyHolder) {
        this.keyHolder = keyHolder;
    }

    /** Tells the app whether the key is valid, and if so whether it is hardware-backed. */
    public void reportKeyHolder(KeyHolder holder) {
        // The holder must be a KeyStoreCheckBase; any other KeyHolder makes this cast throw
        // ClassCastException.
        KeyStoreCheckBase key = (KeyStoreCheckBase) holder;
        String state;
        try {
            // An invalid key gives textH, a valid hardware-backed key gives textI, and any other
            // valid key gives textJ. isHardwareBacked is asked only for valid keys.
            state = !key.isKeyValid() ? BaseReport.textH : key.isHardwareBacked() ? BaseReport.textI : BaseReport.textJ;
        } catch (KeyCheckException e) {
            // A failure while checking counts the same as an invalid key.
            state = BaseReport.textH;
        }
        // The session value is read at this moment, so a refresh before the call changes the
        // entry's key.
        reportContext.putEntry(reportContext.getSession().getCurrentValue(), state);
    }
}
