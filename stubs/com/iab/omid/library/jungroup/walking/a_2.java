// Stand-in for the Open Measurement SDK: one walk of the walker.
package com.iab.omid.library.jungroup.walking;

public final class a_2 implements Runnable {
    private final b_2 walker;

    public a_2(b_2 walker) {
        this.walker = walker;
    }

    @Override
    public void run() {
        walker.b();
    }
}
