/*
 * Builds a contact screen from the application-wide RadioResult. The email, website and WhatsApp
 * number come from its info object, and the Facebook, Twitter, YouTube and Instagram links come
 * from its contacts tab config. Each entry is shown and wired to a click handler only when its
 * value is non-null, not the literal text "null" and not empty; otherwise its row or button is
 * hidden. Handlers go through the PlaybackControls host, which onAttach stores and onDetach
 * clears, to open links or swap fragments. Some handlers first try a dedicated app intent and then
 * fall back to openLink.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.Objects;

public class ContactFragment extends Fragment {
    /**
     * Log tag used by the click handlers when an intent launch or package lookup fails.
     */
    public static final String TAG = "d";

    /**
     * Argument keys read back in onCreate; newInstance attaches no arguments bundle, so a fragment
     * made through it leaves mParam1 and mParam2 null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Host callbacks taken from the context in onAttach and cleared in onDetach; handlers use it
     * to open links or to show another fragment.
     */
    private PlaybackControls listener;
    View rootView;

    private String mParam1;
    private String mParam2;
    /**
     * Contact values filled in onCreateView; the site, WhatsApp and social handlers read these
     * fields when clicked rather than copies taken at setup.
     */
    String site;
    String mail;
    String whatsapp;
    String facebook;
    String instagram;
    String twitter;
    String youtube;

    /**
     * Creates the fragment with no arguments; everything it shows comes from
     * RadioTelveniaApplication in onCreateView.
     */
    public static ContactFragment newInstance() {
        return new ContactFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; with none, both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_contact, container, false);

        // Throws NullPointerException at once if getActivity() returns null. The title view is looked up
        // outside rootView.
        TextView mainTextView = Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);
        mainTextView.setText(R.string.contacts_main_title);

        // Static application data; the contact values and logo bitmap below are all read from it.
        RadioResult radioResult = RadioTelveniaApplication.getRadioResult();
        final AppConfig appConfig = radioResult.getContactsTab();

        site = radioResult.info.homeUrl;
        mail = radioResult.info.email;
        whatsapp = radioResult.info.mobilePhone;
        facebook = appConfig.getFacebook();
        twitter = appConfig.getTwitter();
        youtube = appConfig.getYoutube();
        instagram = appConfig.getInstagram();

        final LinearLayout mailLayout = rootView.findViewById(R.id.contact_mail_layout);
        final LinearLayout siteLayout = rootView.findViewById(R.id.contact_site_layout);
        final LinearLayout whatsappLayout = rootView.findViewById(R.id.contact_whatsapp_layout);
        LinearLayout socialsLayout = rootView.findViewById(R.id.contact_socials_layout);

        AppCompatImageView radioLogoImageView = rootView.findViewById(R.id.contact_radio_logo_image_view);
        AppCompatImageView mailImageView = rootView.findViewById(R.id.contact_mail_image_view);
        AppCompatTextView mailTextView = rootView.findViewById(R.id.contact_mail_text_view);
        AppCompatImageView siteImageView = rootView.findViewById(R.id.contact_site_image_view);
        AppCompatTextView siteTextView = rootView.findViewById(R.id.contact_site_text_view);
        AppCompatImageView whatsappImageView = rootView.findViewById(R.id.contact_whatsapp_image_view);
        AppCompatTextView whatsappTextView = rootView.findViewById(R.id.contact_whatsapp_text_view);


        AppCompatImageButton facebookButton = rootView.findViewById(R.id.contact_facebook_image_button);
        AppCompatImageButton twitterButton = rootView.findViewById(R.id.contact_twitter_image_button);
        AppCompatImageButton youtubeButton = rootView.findViewById(R.id.contact_youtube_image_button);
        AppCompatImageButton instagramButton = rootView.findViewById(R.id.contact_instagram_image_button);

        // The logo is always set, even when the site is missing and the logo gets no click
        // handler.
        radioLogoImageView.setImageBitmap(radioResult.getRadioNavigationLogoBitmap());

        // Divider lines under the mail, site and WhatsApp rows take the app's secondary color.
        rootView.findViewById(R.id.contact_mail_line).setBackgroundColor(MainActivity.secondaryColor);
        rootView.findViewById(R.id.contact_site_line).setBackgroundColor(MainActivity.secondaryColor);
        rootView.findViewById(R.id.contact_whatsapp_line).setBackgroundColor(MainActivity.secondaryColor);

        /* Mail */
        if (mail != null && !mail.equals("null") && !mail.equals("")) {
            mailTextView.setText(mail);
            mailTextView.setTextColor(MainActivity.secondaryColor);
            mailImageView.setColorFilter(MainActivity.bottomColor, PorterDuff.Mode.SRC_IN);
            mailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row shows info.email, but a click opens appConfig.mailUrl in a
                    // WebPageFragment. This check rejects null and "null" only, so an empty
                    // mailUrl still reaches newInstanceWithUrl.
                    String mail = appConfig.mailUrl;
                    if (mail != null && !mail.equals("null")) {
                        // listener is null until onAttach runs and after onDetach clears it, so this
                        // handler skips the call then.
                        if (listener != null) {
                            listener.setFragment(WebPageFragment.newInstanceWithUrl(mail), true);
                        }
                    }
                }
            });
        } else {
            // GONE removes the row from layout so the rows below move up.
            mailLayout.setVisibility(View.GONE);
        }

        /* Site */
        if (site != null && !site.equals("null") && !site.equals("")) {
            siteTextView.setText(site.replaceFirst("^(http[s]?://|http[s]?://)", "").replaceFirst("/$", ""));
            siteTextView.setTextColor(MainActivity.secondaryColor);
            siteImageView.setColorFilter(MainActivity.bottomColor, PorterDuff.Mode.SRC_IN);

            // The logo is clickable only when a site exists, and it opens the same address as the
            // site row.
            radioLogoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String website = ContactFragment.this.site;

                    if (website != null && !website.equals("null")) {
                        listener.openLink(website);
                    }

                }
            });
            siteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String website = ContactFragment.this.site;

                    if (website != null && !website.equals("null")) {
                        listener.openLink(website);
                    }

                }
            });
        } else {
            siteLayout.setVisibility(View.GONE);
        }

        /* Whatsapp */
        if (whatsapp != null && !whatsapp.equals("null") && !whatsapp.equals("")) {
            // Only the text color is set here; the row keeps the text from its layout rather than
            // showing the number.
            whatsappTextView.setTextColor(MainActivity.secondaryColor);
            whatsappLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isPackageInstalled(getContext(), "com.whatsapp")) {

                        String number = ContactFragment.this.whatsapp;
                        if (number != null && !number.equals("null")) {
                            Intent whatsAPPIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+" + number));
                            startActivity(whatsAPPIntent);
                        }

                    } else {
                        Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
                        Uri uri = Uri.parse("market://details?id=com.whatsapp");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            // If no app handles the market URI, the exception is logged and
                            // nothing else happens; the toast has already been shown.
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            });
        } else {
            whatsappLayout.setVisibility(View.GONE);
        }

        /* Facebook */
        if (facebook != null && !facebook.equals("null") && !facebook.equals("")) {
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // openFacebook chooses between the Facebook app and openLink.
                    openFacebook(facebook);
                }
            });
        } else {
            facebookButton.setVisibility(View.GONE);
        }

        /* Twitter */
        if (twitter != null && !twitter.equals("null") && !twitter.equals("")) {
            twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String twitterPageUrl = twitter;
                    String userName = org.apache.commons.lang3.StringUtils.substringAfter(twitterPageUrl, "twitter.com/");
                    boolean twitterAppInstalled = AppUtils.isPackageInstalled(getContext(), "com.twitter.android");

                    if (twitterAppInstalled) {
                        try {
                            // This throws NameNotFoundException if the package is gone since the
                            // check above, which falls through to the openLink fallback.
                            getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + userName));
                            // NEW_TASK starts the Twitter app in its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // Returning skips the openLink fallback; a missing app, a failed
                            // package lookup or an unhandled intent all end at openLink with the
                            // full page URL.
                            return;
                        } catch (ActivityNotFoundException | PackageManager.NameNotFoundException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                    listener.openLink(twitterPageUrl);

                }
            });
        } else {
            twitterButton.setVisibility(View.GONE);
        }

        /* Youtube */
        if (youtube != null && !youtube.equals("null") && !youtube.equals("")) {
            youtubeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // YouTube always goes through openLink; no app-specific intent is tried.
                    String website = youtube;

                    if (website != null && !website.equals("null")) {
                        listener.openLink(website);
                    }

                }
            });
        } else {
            youtubeButton.setVisibility(View.GONE);
        }

        /* Instagram */
        if (instagram != null && !instagram.equals("null") && !instagram.equals("")) {
            instagramButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isPackageInstalled(getContext(), "com.instagram.android")) {

                        // The configured value itself is the URI, so it must be a URL that the
                        // Instagram app or openLink can open.
                        Uri uri = Uri.parse(instagram);
                        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                        // setPackage limits the intent to the Instagram app. If that app cannot
                        // handle the URI, the caught exception falls through to openLink.
                        instagramIntent.setPackage("com.instagram.android");
                        try {
                            startActivity(instagramIntent);
                            return;
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                    listener.openLink(instagram);

                }
            });
        } else {
            instagramButton.setVisibility(View.GONE);
        }

        // Repeats the four visibility checks above; true when at least one social button is still
        // visible.
        boolean showFollowUs = (facebook != null && !facebook.equals("null") && !facebook.equals(""))
                || (twitter != null && !twitter.equals("null") && !twitter.equals(""))
                || (youtube != null && !youtube.equals("null") && !youtube.equals(""))
                || (instagram != null && !instagram.equals("null") && !instagram.equals(""));

        if (showFollowUs) {
            AppCompatTextView followUsTextView = rootView.findViewById(R.id.contact_follow_text_view);
            followUsTextView.setTextColor(MainActivity.secondaryColor);
        } else {
            // INVISIBLE keeps the socials block's space in the layout, unlike the GONE used for
            // the contact rows.
            socialsLayout.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PlaybackControls; any other context makes attach fail
        // with a RuntimeException.
        if (context instanceof PlaybackControls) {
            listener = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    public void openFacebook(String facebookPageURL) {
        try {
            PackageManager packageManager = getContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0);

            if (applicationInfo.enabled) {
                //Facebook is installed and enabled
                String facebookURL = "fb://facewebmodal/f?href=" + facebookPageURL;
                Uri uri = Uri.parse(facebookURL);
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(facebookIntent);
            } else {
                listener.openLink(facebookPageURL);
            }
        } catch (PackageManager.NameNotFoundException e) {
            listener.openLink(facebookPageURL);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment holding the detached activity; the mail
        // handler checks for this null before using it.
        listener = null;
    }
}
