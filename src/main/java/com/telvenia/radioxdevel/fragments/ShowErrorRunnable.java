/*
 * Shows its payload, which must be a String, in an alert dialog titled with the app name and an OK
 * button that only dismisses it.
 */
package com.telvenia.radioxdevel.fragments;


import com.telvenia.radiobahia.R;

class ShowErrorRunnable extends PlayFragment.PayloadRunnable {
    final PlayFragment fragment;

    ShowErrorRunnable(PlayFragment fragment, Object obj) {
        // Qualified super call that binds the inner PayloadRunnable to the given fragment as its
        // enclosing instance.
        fragment.super(obj);
        this.fragment = fragment;
    }

    @Override
    public void run() {
        new android.support.v7.app.AlertDialog.Builder(fragment.getContext())
                .setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage((String) payload)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
