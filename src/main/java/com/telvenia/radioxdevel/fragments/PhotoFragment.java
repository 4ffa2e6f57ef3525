/*
 * Lets the user take or pick a photo through PhotoHelper, stamps a logo onto it, shows the result,
 * and offers to save it to the gallery or share it on Facebook or through another app. onAttach
 * takes the PlaybackControls host, onCreate builds the PhotoHelper, and onCreateView wires the
 * buttons to PhotoHelper, savePhoto or the option dialogs. The image comes back in
 * onActivityResult, becomes photoBitmap and turns on the save and share buttons. photoBitmap,
 * savedGenerationId and photoSaved are shared by all handlers and decide which actions are
 * offered, and onResume rebuilds the button states from them.
 */
package com.telvenia.radioxdevel.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.PhotoHelper;

import java.io.File;
import java.util.Objects;

public class PhotoFragment extends Fragment {
    public static final String TAG = "p";
    private PlaybackControls listener;
    /**
     * Read from optional arguments in onCreate; newInstance sets no arguments, so both stay null
     * unless a caller adds them.
     */
    private String paramOne;
    private String paramTwo;

    /**
     * The logo-stamped image now on screen, null until the first successful capture or pick.
     */
    Bitmap photoBitmap;
    AppCompatImageView photoImageView;
    AppCompatImageView photoIconView;
    AppCompatImageButton takePhotoButton;
    AppCompatImageButton savePhotoButton;
    AppCompatImageButton sharePhotoButton;
    /**
     * Mirrors the save button: true while that button is disabled, and assigned only in
     * updateSaveButton.
     */
    Boolean photoSaved;
    String shareTitle;
    /**
     * Generation id of photoBitmap at its last save, compared in savePhoto and onResume to tell an
     * already saved bitmap from a new or changed one.
     */
    Integer savedGenerationId;
    File savedFile;
    PhotoHelper photoHelper;
    View rootView;

    /**
     * Disabling greys the button and marks the photo as saved, so the options dialog then offers
     * to open it in the gallery instead of saving it.
     */
    private void updateSaveButton(Boolean active) {
        savePhotoButton.setClickable(active);
        savePhotoButton.setColorFilter(ContextCompat.getColor(getContext(),
                active ? R.color.white : R.color.grey), PorterDuff.Mode.SRC_IN);
        photoSaved = !active;
    }

    private void savePhoto() {
        if (photoBitmap == null)
            return;
        // Skip saving when this bitmap has already been saved
        if (savedGenerationId == null || photoBitmap.getGenerationId() != savedGenerationId) {
            // The returned File is kept so that the snackbar action and the options dialog can
            // open it later.
            savedFile = PhotoHelper.saveBitmap(photoBitmap, getContext());
            // Recording the id makes another tap on save for the same unchanged bitmap do nothing.
            savedGenerationId = photoBitmap.getGenerationId();
            updateSaveButton(false);
            Snackbar.make(rootView, R.string.photo_saved_snack_msg, Snackbar.LENGTH_SHORT)
                    .setAction(R.string.photo_saved_snack_action_msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // photoSaved is checked again because the snackbar can still be tapped
                            // after a new photo has turned it off.
                            if (isPhotoSaved())
                                PhotoHelper.openInGallery(getContext(), savedFile);
                        }
                    }).show();
        }
    }

    private Boolean isPhotoSaved() {
        return photoSaved;
    }

    private void showPhotoOptions() {
        if (photoBitmap == null)
            return;
        // Entry order must match the switch cases below: the first entry reads as view in gallery
        // once saved, and as save before that.
        final String[] options = new String[]{
                getString(isPhotoSaved() ? R.string.photo_dialog_diplay_in_galley : R.string.photo_dialog_save_into_gallery),
                getString(R.string.photo_dialog_share_on_facebook),
                getString(R.string.photo_dialog_share_with_other)
        };

        AlertDialog.Builder builder =
                new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(R.string.photo_dialog_image_option_title)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // For example, after a save photoSaved is true, so entry 0 opens
                                // savedFile instead of saving again.
                                if (isPhotoSaved()) {
                                    PhotoHelper.openInGallery(getContext(), savedFile);
                                } else {
                                    savePhoto();
                                }
                                break;
                            case 1:
                                shareToFacebook();
                                break;
                            case 2:
                                // Shares the bitmap through AppUtils to any app, with the channel
                                // subtitle as its title.
                                AppUtils.shareBitmap(getContext(), photoBitmap, shareTitle);
                                break;
                            default:
                                dialog.cancel();
                                break;
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showShareOptions() {
        if (photoBitmap == null)
            return;
        // Same as the photo options without the gallery entry, so Facebook is index 0 and other
        // apps are index 1.
        final String[] options = new String[]{
                getString(R.string.photo_dialog_share_on_facebook),
                getString(R.string.photo_dialog_share_with_other)
        };

        AlertDialog.Builder builder =
                new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(R.string.photo_dialog_image_option_title)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                shareToFacebook();
                                break;
                            case 1:
                                AppUtils.shareBitmap(getContext(), photoBitmap, shareTitle);
                                break;
                            default:
                                dialog.cancel();
                                break;
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The placeholder icon over the image is hidden while sharing is possible, that is, while a
     * photo exists.
     */
    private void updateShareButton(Boolean active) {
        sharePhotoButton.setClickable(active);
        sharePhotoButton.setColorFilter(ContextCompat.getColor(getContext(),
                active ? R.color.white : R.color.grey), PorterDuff.Mode.SRC_IN);
        photoIconView.setVisibility(active ? View.GONE : View.VISIBLE);
    }

    public PhotoFragment() {
    }

    public static PhotoFragment newInstance() {
        return new PhotoFragment();
    }

    private void shareToFacebook() {
        // When AppUtils reports the com.facebook.katana package, the SDK share dialog is used, and
        // only if a photo exists.
        if (AppUtils.isPackageInstalled(getContext(), "com.facebook.katana")) {
            if (photoBitmap != null) {
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(photoBitmap)
                        .build();
                // The hashtag text is shareTitle, the channel subtitle read in onCreateView.
                ShareHashtag hashtag = new ShareHashtag.Builder()
                        .setHashtag(shareTitle)
                        .build();
                ShareDialog.show(this, new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .setShareHashtag(hashtag)
                        .build());
            }
        } else {
            // Without that package the user gets a toast and is sent to its store page through a
            // market URI; if no app handles that URI, the error is only logged.
            Toast.makeText(getContext(), R.string.contact_facebook_not_installed_msg, Toast.LENGTH_SHORT).show();
            Uri uri = Uri.parse("market://details?id=com.facebook.katana");
            Intent labelPage = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(labelPage);
            } catch (ActivityNotFoundException exc) {
                Log.e(TAG, exc.toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        // Read from the application's radio result each time the view is created, and used as both
        // the share title and the hashtag.
        shareTitle = RadioTelveniaApplication.getRadioResult().getChannelSubtitle();
        photoImageView = rootView.findViewById(R.id.photo_image_view);
        // A rebuilt view shows the photo the fragment still holds.
        photoImageView.setImageBitmap(photoBitmap);
        photoIconView = rootView.findViewById(R.id.photo_icon_image_view);
        takePhotoButton = rootView.findViewById(R.id.photo_take_imagebutton);
        savePhotoButton = rootView.findViewById(R.id.photo_save_imagebutton);
        sharePhotoButton = rootView.findViewById(R.id.photo_share_imagebutton);

        photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no photo yet, a tap on the image starts a capture; once a photo exists, the
                // tap opens its options.
                if (photoBitmap == null) {
                    photoHelper.takePhoto();
                } else {
                    showPhotoOptions();
                }
            }
        });

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoHelper.takePhoto();
            }
        });

        savePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhoto();
            }
        });

        sharePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareOptions();
            }
        });

        // If the current tab is the media tab when the view is created, a capture starts at once
        // without a tap.
        if (listener.getCurrentIndex() == MainActivity.mediaTabIndex) {
            photoHelper.takePhoto();
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two PhotoHelper request codes with RESULT_OK are handled, so cancelled or other
        // results leave the current photo as it is.
        if ((requestCode == PhotoHelper.REQUEST_PICK_IMAGE || requestCode == PhotoHelper.REQUEST_TAKE_PHOTO)
                && resultCode == Activity.RESULT_OK) {
            PhotoHelper.PickedImage pickedImage = photoHelper.getPickedImage(requestCode, Activity.RESULT_OK, data);

            // Scale the logo to the photo's width (70% for landscape photos) and overlay it
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.media_photo_logo);
            // Example: a 4000x3000 landscape photo gives ratio 0.7 and a target logo width of
            // 2800. With a 500-pixel-wide logo, scale is 500/2800, about 0.18, so the logo becomes
            // 2800 wide and its height grows by the same factor. A square or portrait 3000x4000
            // photo gives ratio 1 and a 3000-wide logo.
            double ratio = pickedImage.getBitmap().getWidth() > pickedImage.getBitmap().getHeight() ? 0.7 : 1;
            double scale = logoBitmap.getWidth() / (pickedImage.getBitmap().getWidth() * ratio);
            logoBitmap = Bitmap.createScaledBitmap(logoBitmap,
                    (int) (logoBitmap.getWidth() / scale),
                    (int) (logoBitmap.getHeight() / scale), false);
            // The stamped result becomes the current photo, and save and share are enabled for it
            // right away.
            photoBitmap = PhotoHelper.overlayBitmap(pickedImage.getBitmap(), logoBitmap);
            photoImageView.setImageBitmap(photoBitmap);
            updateSaveButton(true);
            updateShareButton(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackControls) {
            listener = (PlaybackControls) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramOne = getArguments().getString("param1");
            paramTwo = getArguments().getString("param2");
        }
        // Built here so it exists before onCreateView and onActivityResult use it; the helper is
        // given this fragment.
        photoHelper = new PhotoHelper(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Save is active only for a photo that was never saved or whose generation id differs from
        // the last save. With no photo it is off, which also sets photoSaved. This runs on every
        // resume because the view may be new.
        updateSaveButton(photoBitmap != null && (savedGenerationId == null || photoBitmap.getGenerationId() != savedGenerationId));
        updateShareButton(photoBitmap != null);
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.tab_media_name);
    }

    @Override
    public void onPause() {
        // Hides the back button shown in onResume and leaves the title text as it is.
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }
}
