package com.tordenor.kitkatsukhmansong;

/** Process-wide instance, created on first use. */
final class ServiceLocator {
    private ServiceLocator() {
    }

    static final class Holder {
        static final ServiceLocator instance = new ServiceLocator();
    }
}
