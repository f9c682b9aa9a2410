/*
 * Static helpers for Android views: visibility toggles, user avatar display, action bar setup and
 * square cropping, with no state kept between calls. renderAvatar and getAvatarBitmap pick the
 * avatar source in the same order: the address book photo when the user has one, otherwise the
 * locally cached avatar, with the bundled default_avatar as the last fallback. renderAvatar also
 * tries the remote circle and profile photo URLs through Picasso before that default, and it
 * center-crops address book images with squareOff before wrapping them in RoundImage.
 */
package com.dornevan.app.util;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidgreeve.profile.roundimage.RoundImage;
import com.dornevan.app.R;
import com.dornevan.app.models.User;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UI {

    public static void gone(View view) {
        view.setVisibility(View.GONE);
    }

    public static void visible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void invisible(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows visibleView and hides goneView; if the same view is passed twice it ends up gone,
     * because the second call wins.
     */
    public static void xoGone(View visibleView, View goneView){
        visibleView.setVisibility(View.VISIBLE);
        goneView.setVisibility(View.GONE);
    }

    /**
     * Shows the user's avatar in the given ImageView, preferring the address book photo,
     * then the cached avatar, then the remote profile photos, then the default avatar.
     */
    public static void renderAvatar(ImageView avatar, Context context, User u ){
        if(u.hasAvatar){
            if(u.addressBookImageUriAsString.startsWith("content://com.android.contacts/")) {
                // read the contact photo through the contacts provider
                ContentResolver res = context.getContentResolver();
                String photoUrlString = u.addressBookImageUriAsString.replace("/photo","");
                Uri uri = Uri.parse(photoUrlString);
                InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(res, uri);

                // A null stream means the contact has no photo, so the view is cleared here and
                // the default avatar is rounded below.
                avatar.setImageDrawable(null);
                if(is != null) {
                    avatar.setImageBitmap(BitmapFactory.decodeStream(is));
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
            else {
                // Other address book URIs are handed straight to the ImageView, which resolves
                // them itself.
                avatar.setImageURI(Uri.parse(u.addressBookImageUriAsString));
            }
            // Whatever ended up in the view is center-cropped and rounded, which relies on the
            // drawable being a BitmapDrawable; when nothing loaded, the default avatar is rounded
            // as it is, without cropping.
            if(avatar != null && avatar.getDrawable() != null)
                avatar.setImageDrawable(new RoundImage(squareOff(((BitmapDrawable) avatar.getDrawable()).getBitmap())));
            else
                avatar.setImageDrawable(new RoundImage(((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_avatar)).getBitmap()));
        }
        else {
            // Without an address book photo, the cached circle image on local storage is used
            // before any network source.
            if(u.hasCachedBryqAvatar(context)){

                avatar.setImageDrawable(Drawable.createFromPath(u.getCachedCircleAvatar(context).getAbsolutePath()));
            }
            else if(StringUtil.notEmpty(u.profilePhotoCircleUrl)){
                // Picasso loads asynchronously, so the view keeps its previous image until the
                // download lands; the circle URL is preferred over the plain profile URL.
                Picasso.with(context)
                        .load(u.profilePhotoCircleUrl)
                        .into(avatar);
            }
            else if(StringUtil.notEmpty(u.profilePhotoUrl)){
                Picasso.with(context)
                        .load(u.profilePhotoUrl)
                        .into(avatar);
            }
            else
                avatar.setImageResource(R.drawable.default_avatar);
        }
    }

    /**
     * Get the avatar as a Bitmap for use outside an ImageView.
     *
     * Doesn't do any caching.
     */
    public static Bitmap getAvatarBitmap(Context context, User u ){
        Bitmap bitmap;
        // Only contacts-provider URIs yield a real photo here; any other address book URI falls
        // back to the default avatar, unlike renderAvatar, which loads it with setImageURI.
        if(u.hasAvatar) {

            if (u.addressBookImageUriAsString.startsWith("content://com.android.contacts/")) {
                // read the contact photo through the contacts provider
                ContentResolver res = context.getContentResolver();
                String photoUrlString = u.addressBookImageUriAsString.replace("/photo", "");
                Uri uri = Uri.parse(photoUrlString);
                InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(res, uri);

                // A null stream means the contact has no photo, so it gets the default avatar.
                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(is);
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                else
                    bitmap =((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
            }
            else
                bitmap =((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
        }
        else {
            if(u.hasCachedBryqAvatar(context)){
                FileInputStream fi = null;
                try {
                    // Reads the square cached file rather than the circle one renderAvatar shows;
                    // if opening fails, fi stays null and control falls through to the default
                    // avatar below.
                    fi = new FileInputStream(u.getCachedSquareAvatar(context).getAbsolutePath());
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                if(fi != null) {
                    bitmap = BitmapFactory.decodeStream(fi);
                    try {
                        fi.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    // Returning here means the default below is used only when the cache is
                    // missing or could not be opened.
                    return bitmap;
                }
            }

            bitmap =((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
        }
        return bitmap;
    }

    /**
     * Disables the logo, up and home affordances and sets DISPLAY_SHOW_CUSTOM alone, which
     * replaces all other display flags, so only the inflated title layout is shown.
     */
    public static void configureActionBar(ActionBar actionBar, LayoutInflater inflater, Context context, String title) {

        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // Inflated without a parent, so the MATCH_PARENT layout params passed to setCustomView
        // below decide its size.
        View view = inflater.inflate(R.layout.actionbar_custom_titleonly, null);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);
        titleView.setTextColor(context.getResources().getColor(R.color.bryq_orange));

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
            ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.MATCH_PARENT);

        actionBar.setCustomView(view, lp);
    }

    // crops the bitmap to a centered square
    public static Bitmap squareOff(Bitmap srcBmp){
        Bitmap dstBmp;
        // The shorter side becomes the square's edge and the offset centers it on the longer side:
        // a 400x300 bitmap is cut at x = 200 - 150 = 50 into 300x300, a 300x400 one at y = 50, and
        // a square bitmap at offset 0 keeps its full size.
        if (srcBmp.getWidth() >= srcBmp.getHeight()){

            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    srcBmp.getWidth()/2 - srcBmp.getHeight()/2,
                    0,
                    srcBmp.getHeight(),
                    srcBmp.getHeight()
            );

        }else{

            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    0,
                    srcBmp.getHeight()/2 - srcBmp.getWidth()/2,
                    srcBmp.getWidth(),
                    srcBmp.getWidth()
            );
        }
        return dstBmp;
    }
}
