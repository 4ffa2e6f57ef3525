/*
 * Shows a web page in a WebView with JavaScript enabled, taking the URL and an optional header
 * title from arguments. Every link the page follows is loaded inside the same WebView rather than
 * handed to another app. onResume shows the activity's back button and sets the title, and onPause
 * hides the button again.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.PlaybackControls;

public class WebPageFragment extends Fragment {
    public static final String TAG = "aa";

    private String url;
    private String title;
    View rootView;
    WebView webView ;

    private PlaybackControls host;

    public WebPageFragment() {
        // Required empty public constructor
    }

    public static WebPageFragment newInstance(String url, String title) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString("param1", url);
        args.putString("param2", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves the title unset, so onResume does not change the header.
     */
    public static WebPageFragment newInstanceWithUrl(String url) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString("param1", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * requestFocus lets key and text input reach the page after it loads.
     */
    private void loadUrl(String url) {
        webView.loadUrl(url);
        webView.requestFocus();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_web, container, false);
        webView = (WebView) rootView.findViewById(R.id.myWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Loading the URL here and returning true keeps each navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // url comes from onCreate, which must have run first; without arguments it is null.
        loadUrl(url);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host interface is required; any other context fails at attach time.
        if (context instanceof PlaybackControls) {
            host = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            url = getArguments().getString("param1");
            title = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the host so the activity is not kept after detach.
        host = null;
    }

    @Override
    public void onResume(){
        // Shows the back button and sets the header title if one was passed. onPause hides the button
        // again, so the two must stay paired.
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);

        if(title != null) {
            ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(
                    title
            );
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }
}
