package com.tordenor.kitkatsukhmansong;

/** Process-wide instance, created on first use. */
final class SessionManager {
    private SessionManager() {
    }

    static final class Holder {
        static final SessionManager instance = new SessionManager();
    }
}
