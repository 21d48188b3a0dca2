package com.tordenor.kitkatsukhmansong;

final class Styleables {
    private Styleables() {
    }

    static final class StyleableAttrs {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
