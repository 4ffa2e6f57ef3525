package com.telvenia.radioxdevel.fragments;


import com.telvenia.radiobahia.R;

/**
 * The payload must be a String, or the cast throws ClassCastException when the dialog is built.
 */
class ShowErrorRunnable extends PlayFragment.PayloadRunnable {
    final PlayFragment fragment;

    ShowErrorRunnable(PlayFragment fragment, Object obj) {
        fragment.super(obj);
        this.fragment = fragment;
    }

    @Override
    public void run() {
        new android.support.v7.app.b.a(fragment.getContext())
                .a(R.string.app_name)
                .c(R.mipmap.ic_launcher)
                .b((String) payload)
                .a(android.R.string.ok, null)
                .c();
    }
}
