/*
 * Builds the media screen, a photo card and a messaging card, each with a gradient background and
 * text in the app's header colour. A tap on the photo card replaces this screen with a
 * PhotoFragment inside the parent fragment's media_wrapper_anchor and pushes it on the back stack,
 * so Back returns here. A tap on the messaging card opens a chat with the station's mobile number
 * when the package com.whatsapp is installed; otherwise it shows a toast and opens the store
 * listing. onAttach requires the host to implement PlaybackControls, and onDetach drops that
 * reference.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.AppUtils;

public class MediaFragment extends Fragment {
    /**
     * Also the log tag for a failed store launch in the messaging card's click handler.
     */
    public static final String TAG = "j";
    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private PlaybackControls radioInterface;

    View rootView;
    CardView photoCard;
    CardView whatsappCard;
    LinearLayout photoLayout;
    LinearLayout whatsappLayout;
    AppCompatImageView photoImage;
    AppCompatImageView whatsappImage;
    AppCompatTextView photoText;
    AppCompatTextView whatsappTextView;

    public static MediaFragment newInstance() {
        return new MediaFragment();
    }

    public MediaFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; container only supplies the layout parameters.
        rootView = inflater.inflate(com.telvenia.radiobahia.R.layout.fragment_media, container, false);
        photoCard = (CardView) rootView.findViewById(com.telvenia.radiobahia.R.id.media_photo_card_view);
        whatsappCard = (CardView) rootView.findViewById(com.telvenia.radiobahia.R.id.media_whatsapp_card_view);

        photoLayout = (LinearLayout) rootView.findViewById(com.telvenia.radiobahia.R.id.media_photo_layout_view);
        whatsappLayout = (LinearLayout) rootView.findViewById(com.telvenia.radiobahia.R.id.media_whatsapp_layout_view);

        photoImage = (AppCompatImageView) rootView.findViewById(com.telvenia.radiobahia.R.id.media_photo_imageview);
        whatsappImage = (AppCompatImageView)rootView.findViewById(com.telvenia.radiobahia.R.id.media_whatsapp_imageview);


        photoText = (AppCompatTextView) rootView.findViewById(com.telvenia.radiobahia.R.id.media_photo_textview);
        whatsappTextView = (AppCompatTextView) rootView.findViewById(com.telvenia.radiobahia.R.id.media_whatsapp_textview);

        // Each layout gets the result of its own call rather than one drawable shared by both.
        photoLayout.setBackground(AppUtils.createGradientDrawable());
        whatsappLayout.setBackground(AppUtils.createGradientDrawable());

        // SRC_IN keeps the icon's shape and alpha but replaces its colours with headerColor.
        photoImage.setColorFilter(MainActivity.headerColor, PorterDuff.Mode.SRC_IN);
        photoText.setTextColor(MainActivity.headerColor);
        whatsappTextView.setTextColor(MainActivity.headerColor);
        
        photoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The transaction runs on the parent's child manager, not this fragment's, because
                // media_wrapper_anchor belongs to the parent's layout. MediaWrapperFragment places
                // this fragment in that same anchor.
                PhotoFragment photoFragment = PhotoFragment.newInstance();
                getParentFragment().getChildFragmentManager()
                        .beginTransaction()
                        .replace(com.telvenia.radiobahia.R.id.media_wrapper_anchor, photoFragment, PhotoFragment.TAG)
                        .addToBackStack(PhotoFragment.TAG)
                        .commit();
            }
        });

        whatsappCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The installed check picks the branch. The app path opens a chat, and the
                // missing-app path points the user to the store.
                if (AppUtils.isPackageInstalled(getContext(), "com.whatsapp")) {
                    // The number comes from the shared radio result. A null value and the literal
                    // text "null" both count as no number, and then the tap does nothing.
                    String phone = RadioTelveniaApplication.getRadioResult().info.mobilePhone;

                    if(phone != null && !phone.equals("null")) {

                        // A '+' is put in front of the stored digits, so the number is expected
                        // without its own plus sign. For example, 12345 becomes +12345 in the
                        // phone query value.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+" + phone));
                        startActivity(intent);

                    }
                } else {
                    Toast.makeText(getContext(), com.telvenia.radiobahia.R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
                    // The market: scheme asks the store app for the listing of the named package.
                    Uri uri = Uri.parse("market://details?id=com.whatsapp");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // If no app handles the market intent, the exception is only logged, so after
                    // the toast nothing else happens.
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement PlaybackControls makes attaching fail at once, instead
        // of failing at a later use of radioInterface.
        if (context instanceof PlaybackControls) {
            radioInterface = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance sets no arguments, so these fields are filled only when a caller supplies a
        // Bundle with "param1" and "param2".
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after it detaches.
        radioInterface = null;
    }
}
