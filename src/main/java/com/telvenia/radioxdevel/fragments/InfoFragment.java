/*
 * Builds the about screen once from RadioTelveniaApplication.getRadioResult when the view is
 * created. The logo bitmap goes into the image view, and four text rows and the privacy row go
 * through showText. showText hides any row with no text and makes the site and privacy rows open
 * their URL through the host's PlaybackControls. onResume puts the info title in the activity's
 * title bar.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.RadioInfo;
import com.telvenia.radioxdevel.model.RadioResult;

/**
 * About the radio, from the configuration's info: logo, name, slogan and description, and links
 * to its site and privacy page, which open outside the app. Shown over the pager.
 */
public class InfoFragment extends Fragment {
    private PlaybackControls listener;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    /**
     * Shows the text, or hides the view when there is none; a link opens its URL when tapped.
     */
    private void showText(TextView view, String text, final String link) {
        // An empty text or the literal text "null" counts as missing, like a null, so the row is
        // hidden instead of showing it.
        if (text == null || text.equals("") || text.equals("null")) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(text);
        if (link != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener is read at the moment of the tap, not when the row is built.
                    listener.openLink(link);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);
        RadioResult radioResult = RadioTelveniaApplication.getRadioResult();
        RadioInfo info = radioResult.info;
        ((AppCompatImageView) rootView.findViewById(R.id.info_logo_imageview))
                .setImageBitmap(radioResult.getRadioNavigationLogoBitmap());
        showText((TextView) rootView.findViewById(R.id.info_name_textview), info.nameOnDevice, null);
        showText((TextView) rootView.findViewById(R.id.info_slogan_textview), info.slogan, null);
        showText((TextView) rootView.findViewById(R.id.info_description_textview), info.description, null);
        // The site row shows the URL itself as its text and opens that same URL.
        showText((TextView) rootView.findViewById(R.id.info_site_textview), info.homeUrl, info.homeUrl);
        // With an empty privacyUrl the text is null and the row is hidden; otherwise the row shows
        // the info_privacy string and opens privacyUrl.
        showText((TextView) rootView.findViewById(R.id.info_privacy_textview),
                info.privacyUrl.equals("") ? null : getString(R.string.info_privacy), info.privacyUrl);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails with ClassCastException when the host does not implement PlaybackControls.
        listener = (PlaybackControls) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(
                RadioTelveniaApplication.getRadioResult().getInfoTitle());
    }
}
