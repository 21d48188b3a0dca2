// Stand-in for the support library's ActionBar (obfuscated member names), wrapping the framework one.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a() {
    }

    public void b() {
    }

    /** Shows Up. */
    public void a(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void c(boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }

    public void a(String title) {
        bar.setTitle(title);
    }
}
