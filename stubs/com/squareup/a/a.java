// Stand-in for an obfuscated library singleton that AndromoApplication keeps but never reads.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
