// Stand-in name: the obfuscated android.support.v4.app.g is the support library's Fragment. The
// lifecycle callbacks are bridged to their obfuscated names (a(Bundle) onCreate, a(LayoutInflater,
// ViewGroup, Bundle) onCreateView, a(Context) onAttach, e() onDetach, y() onResume, z() onPause),
// whose base versions call the real ones, and the getters are named as the app calls them.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class g extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        a(context);
    }

    public void a(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        e();
    }

    public void e() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        y();
    }

    public void y() {
        super.onResume();
    }

    @Override
    public void onPause() {
        z();
    }

    public void z() {
        super.onPause();
    }

    public final Bundle j() {
        return getArguments();
    }

    public final void g(Bundle args) {
        setArguments(args);
    }

    public final android.support.v7.app.c n() {
        return (android.support.v7.app.c) getActivity();
    }

    public final Context l() {
        return getContext();
    }

    public final Resources o() {
        return getResources();
    }

    public final l q() {
        return new l(getChildFragmentManager());
    }

    public final g s() {
        return (g) getParentFragment();
    }

    public final String a(int resId) {
        return getString(resId);
    }

    public final String a(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    public final void a(Intent intent) {
        startActivity(intent);
    }
}
