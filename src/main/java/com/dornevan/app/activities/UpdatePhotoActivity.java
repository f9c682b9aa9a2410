/*
 * Lets the user choose a profile photo from the gallery or camera, edit it, preview it as a round
 * avatar and upload it. Tapping the avatar opens a gallery-or-camera dialog. Each picker result
 * reaches onActivityResult, which forwards an image to FeatherActivity. The edited result is
 * stored in returnData and shown as a centre-cropped round avatar. The next button uploads the
 * stored file through userService. isUploadingPhoto stops a second upload while one is pending. On
 * success the returned photo URLs are copied into the local data-source row and the current user,
 * which is then saved.
 */
package com.dornevan.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.dornevan.app.R;
import com.dornevan.app.activities.account.BaseActivity;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.models.User;
import com.dornevan.app.modules.UpdatePhotoActivityModule;
import com.dornevan.app.network.UserCallback;
import com.dornevan.app.network.UserResponse;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.StringUtil;
import com.dornevan.app.util.ToastUtil;
import com.dornevan.app.util.UI;
import com.dornevan.app.views.BryqHud;
import com.squareup.picasso.Picasso;

import info.evelio.drawable.RoundedAvatarDrawable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import timber.log.Timber;

public class UpdatePhotoActivity extends BaseActivity {

    /**
     * These request codes tell apart the gallery, camera and editor results in onActivityResult.
     */
    private static int RESULT_CAPTURE_CAMERA = 1001;
    private static int RESULT_CAPTURE_GALLERY = 1002;
    private static int RESULT_CAPTURE_CROP = 1003;
    private Context context;
    private Uri cameraImageUri;
    private ImageView looksGoodImage;
    private ImageView avatarSelection;
    private Button nextButton;
    private BryqHud loadingHud;
    private Uri previewImageUri;
    private static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    private String userId = null;
    private String userToken = null;
    /**
     * Holds the edited image under "imageFile", "imageBitmap" and "imageUri"; the next button
     * checks for the "imageFile" key to decide whether a photo was chosen.
     */
    private Map<String,Object> returnData = new HashMap<String, Object>();
    private EditText nameInput;
    private Activity self;
    private Boolean photoUploaded = false;
    /**
     * Set at the start of an upload and cleared by either callback; while true, further
     * next-button taps do nothing.
     */
    private Boolean isUploadingPhoto = false;
    private Boolean skippedPhoto = false;
    private LayoutInflater inflater;
    private ImageView avatar;



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.update_photo, menu);
        // Returning false keeps the inflated menu from being displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item is reported as unhandled.
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = getLayoutInflater();
        avatar = (ImageView)findViewById(R.id.avatar);

        // The existing circle photo is loaded only when its URL is non-empty; otherwise the
        // layout's default image stays.
        if (StringUtil.notEmpty(AccountManager.getInstance().getCurrentUser().profilePhotoCircleUrl)) {
            Picasso.with(this).load(AccountManager.getInstance().getCurrentUser().profilePhotoCircleUrl).into(avatar);
        }
        UI.configureActionBar(getActionBar(), getLayoutInflater(), this, getString(R.string.title_activity_update_photo));

        self = this;
        context = this;

        looksGoodImage = (ImageView)findViewById(R.id.looksGoodImage);
        // Same view id as avatar, so both fields refer to one ImageView.
        avatarSelection = (ImageView)findViewById(R.id.avatar);
        nextButton = (Button)findViewById(R.id.submitLink);
        loadingHud = (BryqHud) findViewById(R.id.loadingHud);

        avatarSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoSelectionOptions();
            }
        });



        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The HUD is shown before the check, so both branches start with it visible.
                loadingHud.setVisibility(View.VISIBLE);
                Boolean selectedImage = returnData.containsKey("imageFile");

                if (!selectedImage) {
                    showNoImageAlert();
                } else {
                    // Guards against a second tap starting a parallel upload of the same file.
                    if (!isUploadingPhoto) {
                        beginPhotoUpload();
                    }
                }
            }
        });
        // Kept hidden until an edited image is ready; the crop result makes it visible.
        UI.invisible(nextButton);
    }

    private void showPhotoSelectionOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(R.array.photo_picker_options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 of photo_picker_options opens the gallery; any other index opens the
                // camera.
                if (which == 0) {
                    showGalleryPicker("image/*");
                } else {
                    showCameraPicker();
                }
            }

        });
        builder.create().show();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_update_photo;
    }

    @Override protected BryqHud delegateBryqHudToParentForDismisal() {
        return this.loadingHud;
    }

    @Override protected Object[] getModules() {
        return new Object[] { new UpdatePhotoActivityModule() };
    }

    @Override protected Activity getActivity() {
        return this;
    }

    private void showNoImageAlert() {
        String noImageTitle = getResources().getString(R.string.walkthrough_no_image_selected_title);
        String noImageMessage = getResources().getString(R.string.walkthrough_no_image_selected_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(noImageTitle)
                .setMessage(noImageMessage)
                .setNegativeButton(getResources().getString(R.string.alert_photo_upload_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(getResources().getString(R.string.alert_photo_upload_redo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadingHud.setVisibility(View.GONE);
                        showPhotoSelectionOptions();
                    }
                });
        builder.create().show();
    }

    private void beginPhotoUpload() {
        // Both flags are set before the request starts, so a tap arriving during the upload sees
        // isUploadingPhoto as true.
        photoUploaded = false;
        isUploadingPhoto = true;

        userService.performUserPhotoUpload(
                new TypedFile("image/jpeg", (File)returnData.get("imageFile")),
                new UserCallback(UpdatePhotoActivity.this) {
                    @Override
                    public void success(UserResponse userResponse, Response response) {
                        // The server's user record carries the new photo URLs, which are copied
                        // into the local row and the current user below.
                        User updatedUser = userResponse.getResponse().getData().getUser();
                        Timber.d("the return value is: " + updatedUser.toString());

                        UI.gone(loadingHud);
                        User currentUser = AccountManager.getInstance().getCurrentUser();

                        BryqDataSource dataSource = BryqDataSource.getInstance(self);
                        // The local row is found by the current user's normalized phone; the
                        // following lines need such a row to exist.
                        User u = dataSource.findUserByPhone(currentUser.normalizedPhone());
                        u.profilePhotoCircleUrl = updatedUser.getProfilePhotoCircleUrl();
                        u.profilePhotoUrl = updatedUser.getProfilePhotoUrl();
                        u.profilePhoto640Url = updatedUser.getProfilePhoto640Url();
                        dataSource.updateUser(u);

                        currentUser.profilePhotoCircleUrl = updatedUser.getProfilePhotoCircleUrl();
                        currentUser.profilePhotoUrl = updatedUser.getProfilePhotoUrl();
                        currentUser.profilePhoto640Url = updatedUser.getProfilePhoto640Url();
                        // The button is hidden after success so the same file is not re-sent until
                        // a new image is edited.
                        UI.invisible(nextButton);

                        ToastUtil tu = new ToastUtil(self, UpdatePhotoActivity.this.inflater);
                        tu.showToast(UpdatePhotoActivity.this.getString(R.string.photo_upload_success_toast));
                        looksGoodImage.setImageResource(R.drawable.wt_cool_pic);
                        // Saves the current user after its three photo URLs were replaced above.
                        AccountManager.getInstance().saveCurrentUser();
                        Timber.d("PHOTO UPLOAD success");

                        Timber.d("PHOTO UPLOAD DONE");
                        isUploadingPhoto = false;
                        loadingHud.setVisibility(View.GONE);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        // On failure the HUD is cleared and the flag reset, so the user can tap
                        // next again to retry.
                        loadingHud.setVisibility(View.GONE);
                        isUploadingPhoto = false;
                    }
        });
    }

    private void showGalleryPicker(String type) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(type);
        startActivityForResult(intent, RESULT_CAPTURE_GALLERY);
    }

    private void showCameraPicker() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can take pictures, nothing happens and no MediaStore entry is created.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            ContentValues values = new ContentValues();
            // An empty MediaStore entry is created first and passed as EXTRA_OUTPUT; the camera
            // writes into it. The URI is kept in a field because the result intent may not carry
            // it back.
            cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(takePictureIntent, RESULT_CAPTURE_CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == RESULT_CAPTURE_GALLERY ||
                requestCode == RESULT_CAPTURE_CAMERA) && resultCode == RESULT_OK)
        {
            // Camera results use the saved output URI; gallery results use the URI returned in the
            // intent.
            Uri selectedImage = requestCode == RESULT_CAPTURE_CAMERA ? cameraImageUri : data.getData();

            if (selectedImage != null) {
                ContentResolver cr = context.getContentResolver();
                // The content type is checked so that only image content is sent to the editor.
                String type = cr.getType(selectedImage);

                if (type != null && type.startsWith("image")) {
                    Timber.d("chose an image");
                    // Limits the editor to crop, effects, drawing and text tools.
                    String toolList[] = new String[]{
                            "CROP","EFFECTS","DRAW","TEXT"};

                    Intent featherIntent = new Intent(this, FeatherActivity.class);
                    featherIntent.putExtra("tools-list", toolList);

                    // set the source image uri ( the picture you choose from sdcard or the camera,
                    // the one to edit)
                    featherIntent.setData(selectedImage);

                    // pass the aviary api-key
                    featherIntent.putExtra("extra-api-key-secret", "AVIARY_API_SECRET_PLACEHOLDER");

                    // The edited image comes back to onActivityResult under RESULT_CAPTURE_CROP.
                    startActivityForResult(featherIntent, RESULT_CAPTURE_CROP);

                }
            }
        } else if (requestCode == RESULT_CAPTURE_CROP && resultCode == RESULT_OK) {
            // The editor's returned URI path is used directly as a file path for both decoding and
            // upload.
            previewImageUri = data.getData();
            File imageFile = new File(previewImageUri.getPath());
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
            returnData.put("imageFile", imageFile);
            returnData.put("imageBitmap", bitmap);
            returnData.put("imageUri", previewImageUri.getPath());
            // crop the edited image to a centered square for the round avatar
            Bitmap newBitmap;
            // The square side is the shorter dimension, centred on the longer one. For 800x600 the
            // x offset is 400-300=100, giving a 600x600 square at (100,0). For 600x800 the y
            // offset is 400-300=100.
            if (bitmap.getWidth() >= bitmap.getHeight()) {

                newBitmap = Bitmap.createBitmap(
                        bitmap,
                        bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                        0,
                        bitmap.getHeight(),
                        bitmap.getHeight()
                );

            } else {

                newBitmap = Bitmap.createBitmap(
                        bitmap,
                        0,
                        bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                        bitmap.getWidth(),
                        bitmap.getWidth()
                );
            }
            avatarSelection.setImageDrawable(new RoundedAvatarDrawable(newBitmap));

            // This local variable looks up the same view as the field of the same name.
            ImageView looksGoodImage = (ImageView) findViewById(R.id.looksGoodImage);
            looksGoodImage.setVisibility(View.VISIBLE);
            Animation bounceAnimation = AnimationUtils.loadAnimation(context, R.anim.walkthrough_bounce);
            looksGoodImage.setAnimation(bounceAnimation);
            bounceAnimation.start();

            // The next button appears only after an edited image is stored, so it normally finds
            // "imageFile" present.
            UI.visible(nextButton);
            nextButton.setEnabled(true);
        } else if (requestCode == RESULT_CAPTURE_CAMERA && cameraImageUri != null) {
            // A cancelled capture leaves its MediaStore entry empty, so that entry is removed.
            getContentResolver().delete(cameraImageUri, null, null);
        }
    }

}
