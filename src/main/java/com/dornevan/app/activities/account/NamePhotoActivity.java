/*
 * Collects a display name and an optional profile photo during sign-up, sends both to the server
 * and then moves on to the thread list. onCreate reads the user id and token from the launching
 * intent, gives the token to the network layer and enables the next button only while the trimmed
 * name is non-empty. Picking a photo chains three activity results: gallery or camera, then the
 * editor, then the edited result, which is squared for the avatar and uploaded at once. The
 * photoUploaded and isUploadingPhoto flags, together with returnData's "imageFile" entry, decide
 * whether tapping next uploads first, saves at once or asks about a missing photo. A successful
 * save calls goToNextStep.
 */
package com.dornevan.app.activities.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.dornevan.app.R;
import com.dornevan.app.activities.ThreadListActivity;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.models.User;
import com.dornevan.app.modules.NamePhotoActivityModule;
import com.dornevan.app.network.NetworkManager;
import com.dornevan.app.network.UserCallback;
import com.dornevan.app.network.UserResponse;
import com.dornevan.app.tasks.AvatarDownloadTask;
import com.dornevan.app.util.BryqDataSource;
import com.dornevan.app.util.PhoneUtil;
import com.dornevan.app.util.StringUtil;
import com.dornevan.app.views.BryqHud;

import info.evelio.drawable.RoundedAvatarDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import timber.log.Timber;

/**
 * Activity for uploading name and photo
 */
public class NamePhotoActivity extends BaseActivity implements BaseActivity.GoToNextStep {
    /**
     * Request codes that onActivityResult uses to tell the gallery, camera and editor results
     * apart, so the three values must stay distinct.
     */
    private static int RESULT_CAPTURE_CAMERA = 1001;
    private static int RESULT_CAPTURE_GALLERY = 1002;
    private static int RESULT_CAPTURE_CROP = 1003;

    @InjectView(R.id.nameInput) EditText nameInput;
    @InjectView(R.id.avatar)
    ImageView avatarSelection;
    @InjectView(R.id.submitLink)
    Button nextButton;
    @InjectView(R.id.loadingHud)
    BryqHud loadingHud;

    /**
     * Both are read from the launching intent in onCreate; each stays null when its extra is
     * absent.
     */
    private String userId = null;
    private String userToken = null;
    /**
     * Media store entry created just before the camera starts, which the camera writes into; it is
     * read on an OK camera result and deleted after any other camera result.
     */
    private Uri cameraImageUri;
    private Uri previewImageUri;
    /**
     * The edited photo is kept under "imageFile" as a File, under "imageBitmap" and under
     * "imageUri" as a path; only "imageFile" is read here, to tell whether a photo was chosen and
     * what to upload.
     */
    private Map<String, Object> returnData = new HashMap<String, Object>();
    /**
     * photoUploaded turns true on a successful upload; isUploadingPhoto is true from the start of
     * an upload until it succeeds or fails. nextButtonClicked reads both to avoid a second upload
     * of the same photo.
     */
    private Boolean photoUploaded = false;
    private Boolean isUploadingPhoto = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the next lines, which pass userToken and userId on.
        getUserDataFromIntent();

        analyticsManager.trackNamePhotoEntry();
        NetworkManager.setAuthenticationToken(userToken);
        AccountManager accman = AccountManager.getInstance(this);
        accman.setUserId(userId);

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on every edit, so a whitespace-only name such as "  " trims to length 0 and
                // keeps the button disabled.
                nextButton.setEnabled(hasValidEntries());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void getUserDataFromIntent() {
        if(getIntent().hasExtra("userId")) {
            userId = getIntent().getStringExtra("userId");
        }

        if(getIntent().hasExtra("userToken")) {
            userToken = getIntent().getStringExtra("userToken");
        }
    }

    /**
     * Click event handler for next button
     */
    @OnClick(R.id.submitLink)
    public void nextButtonClicked()
    {
        // The hud is shown on every path; only the alert's redo choice hides it again.
        loadingHud.setVisibility(View.VISIBLE);

        //check if the user selected an image and either show warning or continue to saving details
        Boolean selectedImage = returnData.containsKey("imageFile");
        if(!selectedImage) {
            showNoImageAlert();
        } else {
            // Three cases: no upload yet, or a failed one, uploads and then saves (saveUser true);
            // an upload still running, started with saveUser false, lets the name be saved now; a
            // finished upload also saves the name directly.
            if(!isUploadingPhoto && !photoUploaded) {
                beginPhotoUpload(true);
            } else {
                saveUserDetails();
            }

        }


    }

    /**
     * Click event handler for for showing picker on change photo
     */
    @OnClick(R.id.avatar)
    public void avatarClicked()
    {

        showPhotoSelectionOptions();
    }

    private void showPhotoSelectionOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Item 0 of the options array opens the gallery, and any other index opens the camera.
        builder.setItems(R.array.photo_picker_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                if(which == 0) {
                    showGalleryPicker("image/*");
                } else {
                    showCameraPicker();
                }

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only the name counts; a photo is optional at this step.
     */
    private Boolean hasValidEntries() {
        return nameInput.getText().toString().trim().length() > 0;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_name_photo;
    }

    @Override
    protected BryqHud delegateBryqHudToParentForDismisal() {
        // The same injected hud that nextButtonClicked shows.
        return loadingHud;
    }

    @Override
    protected Object[] getModules() {
        return new Object[]{new NamePhotoActivityModule()};
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    /**
     * Show no image selected warning. The user can continue without a photo or pick one again
     */
    private void showNoImageAlert() {
        String noImageTitle = getResources().getString(R.string.walkthrough_no_image_selected_title);
        String noImageMessage = getResources().getString(R.string.walkthrough_no_image_selected_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder.setTitle(noImageTitle)
                .setMessage(noImageMessage)
                .setNegativeButton(getResources().getString(R.string.alert_photo_upload_later), new DialogInterface.OnClickListener() {
                    // Continuing without a photo saves only the name, with the hud still visible.
                    public void onClick(DialogInterface dialog, int id) {

                        //save user details
                        saveUserDetails();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.alert_photo_upload_redo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        loadingHud.setVisibility(View.GONE);
                        showPhotoSelectionOptions();
                    }
                }).create();


        // Stops a stray touch outside from dismissing the alert while the hud is showing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Update the user details on the server
     */
    private void saveUserDetails()
    {
        //make api request
        userService.performUserUpdateWithData(nameInput.getText().toString(), new UserCallback(this) {
            @Override
            public void success(UserResponse userResponse, Response response) {

                User user = userResponse.getResponse().getData().getUser();
                ArrayList<String> accessTokens = new ArrayList<String>();
                accessTokens.add(userToken);
                // The phone display strings are computed locally before either branch below uses
                // the returned user.
                user.normalDisplay = PhoneUtil.normalDisplay(user.phone);
                user.shortDisplay = PhoneUtil.shortDisplay(user.phone);

                BryqDataSource dataSource = BryqDataSource.getInstance(NamePhotoActivity.this);
                // The local record is matched by normalized phone. A hit is merged in place so its
                // other stored fields survive, while a miss makes the server's user current
                // without storing it.
                User existingUser = dataSource.findUserByPhone(user.normalizedPhone());

                if (existingUser != null) {
                    existingUser.setAccesToken(user.getAccessToken());
                    existingUser.firebaseToken = user.firebaseToken;
                    existingUser.profilePhotoCircleUrl = user.profilePhotoCircleUrl;
                    existingUser.profilePhoto640Url = user.profilePhoto640Url;
                    // profilePhotoUpdated is cleared when a URL appears where none was stored, or
                    // when the stored URL differs from the new one, a new null included; stored
                    // "a.jpg" with new "b.jpg" clears it, and "a.jpg" with "a.jpg" leaves it
                    // unchanged.
                    if((StringUtil.empty(existingUser.profilePhotoUrl) && StringUtil.notEmpty(user.profilePhotoUrl)) ||
                            (StringUtil.notEmpty(existingUser.profilePhotoUrl) && !existingUser.profilePhotoUrl.equals(user.profilePhotoUrl))) {
                        existingUser.profilePhotoUpdated = false;
                    }
                    // Assigned only after the comparison above, which needs the old value.
                    existingUser.profilePhotoUrl = user.profilePhotoUrl;
                    existingUser.name = user.name;
                    dataSource.updateUser(existingUser);

                    //download the profile photo to local storage
                    AvatarDownloadTask avatarDownloadTask = new AvatarDownloadTask(existingUser, NamePhotoActivity.this, null);
                    avatarDownloadTask.execute();

                    AccountManager.getInstance().setCurrentUser(existingUser);
                } else {
                    AccountManager.getInstance().setCurrentUser(user);
                }


                // Only a successful save leaves this screen; on failure the user stays here and
                // can tap next again.
                goToNextStep();
            }

            @Override
            public void failure(RetrofitError error) {
                showError("An error occurred saving your information. Please check your connection and try again.");
            }
        });
    }

    /**
     * saveUser is true when next starts the upload, so the name is saved after the photo; the
     * editor result passes false and the upload runs in the background.
     */
    private void beginPhotoUpload(final Boolean saveUser) {


        // Picking a new photo after a finished upload resets the done flag, so the new file counts
        // as not yet uploaded.
        photoUploaded = false;
        isUploadingPhoto = true;

        //make the upload call
        userService.performUserPhotoUpload(new TypedFile("image/jpeg", (File) returnData.get("imageFile")), new UserCallback(this) {

            @Override
            public void success(UserResponse userResponse, Response response) {

                photoUploaded = true;
                isUploadingPhoto = false;

                User updatedUser = userResponse.getResponse().getData().getUser();
                // A current user must already be set, since its phone is read without a null
                // check.
                User currentUser = AccountManager.getInstance().getCurrentUser();
                BryqDataSource dataSource = BryqDataSource.getInstance(NamePhotoActivity.this);
                // The new photo URLs are written to the stored record matched by the current
                // user's phone, not to the current-user object itself.
                // Without such a record nothing is stored here, as in saveUserDetails.
                User u = dataSource.findUserByPhone(currentUser.normalizedPhone());

                if (u != null) {
                    u.profilePhotoCircleUrl = updatedUser.getProfilePhotoCircleUrl();
                    u.profilePhotoUrl = updatedUser.getProfilePhotoUrl();
                    u.profilePhoto640Url = updatedUser.getProfilePhoto640Url();
                    dataSource.updateUser(u);
                }
                Timber.d("photo uploaded result is: " + updatedUser.toString());

                // In the background case the name is not saved here; the next tap does that.
                if(saveUser) {
                    saveUserDetails();
                }


            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                // allow the upload to be retried on the next attempt
                isUploadingPhoto = false;
                showError("An error occurred saving your information. Please check your connection and try again.");
            }
        });
    }

    /**
     * Select a profile photo from the gallery
     * @param imageType
     */
    private void showGalleryPicker(String imageType) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // The MIME filter restricts the picker to images.
        intent.setType(imageType);

        startActivityForResult(intent, RESULT_CAPTURE_GALLERY);
    }

    /**
     * Use the native camera and save the image to the media store
     */
    private void showCameraPicker() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

// Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // An empty ContentValues creates a blank media store entry for the camera to fill; no
            // entry is made when no camera app is available.
            ContentValues values = new ContentValues();
            cameraImageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // With EXTRA_OUTPUT set, the full photo is written to that entry, which is why the
            // result handler reads cameraImageUri.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(takePictureIntent, RESULT_CAPTURE_CAMERA);
        }
    }


    /**
     * Process the activity results of gallery and camera selection
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After cancelled or failed picker results the avatar stays as it was.
        if ((requestCode == RESULT_CAPTURE_GALLERY || requestCode == RESULT_CAPTURE_CAMERA) && resultCode == Activity.RESULT_OK) {
            Uri fileUri;
            // The camera result uses the entry made in showCameraPicker, while the gallery reports
            // the chosen item in data.
            if(requestCode == RESULT_CAPTURE_CAMERA) {
                fileUri = cameraImageUri;
            } else {
                fileUri = data.getData();
            }

            if(fileUri != null) {

                ContentResolver cR = getContentResolver();
                String type = cR.getType(fileUri);
                // Content with an unknown or non-image type is silently ignored, leaving the
                // avatar as it was.
                if(type != null && type.startsWith("image")) {
                    Timber.d("chose an image");

                    // The editor opens limited to these four tools and reports back under
                    // RESULT_CAPTURE_CROP, handled in the next branch.
                    String[] tools = {"CROP", "EFFECTS", "DRAW", "TEXT"};

                    Intent newIntent =  new Intent( this, FeatherActivity.class );

                    newIntent.putExtra( "tools-list", tools);

                    newIntent.setData(fileUri);
                    newIntent.putExtra("extra-api-key-secret", "YOUR_AVIARY_API_SECRET");


                    startActivityForResult(newIntent, RESULT_CAPTURE_CROP);
                }

            }
        } else if(requestCode == RESULT_CAPTURE_CROP && resultCode == Activity.RESULT_OK) {

            // The editor's result URI is read as a local file path, both for the File to upload
            // and for decoding the preview.
            previewImageUri = data.getData();
            File imageFile = new File(previewImageUri.getPath());
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
            returnData.put("imageFile", imageFile);
            returnData.put("imageBitmap", bitmap);
            returnData.put("imageUri", previewImageUri.getPath());

            Bitmap squareBitmap;
            // Keeps the centred square whose side is the shorter edge: 800×600 gives an x offset
            // of 400−300=100 and a 600×600 square, and 600×800 gives a y offset of 100.
            if(bitmap.getWidth() >= bitmap.getHeight()){

                squareBitmap = Bitmap.createBitmap(
                        bitmap,
                        bitmap.getWidth()/2 - bitmap.getHeight()/2,
                        0,
                        bitmap.getHeight(),
                        bitmap.getHeight()
                );

            }else{

                squareBitmap = Bitmap.createBitmap(
                        bitmap,
                        0,
                        bitmap.getHeight()/2 - bitmap.getWidth()/2,
                        bitmap.getWidth(),
                        bitmap.getWidth()
                );
            }

            avatarSelection.setImageDrawable(new RoundedAvatarDrawable(squareBitmap));
            // The confirmation image is looked up here by id, since it is not among the injected
            // fields.
            ImageView looksGoodImage = (ImageView) findViewById(R.id.looksGoodImage);
            looksGoodImage.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.walkthrough_bounce);
            looksGoodImage.setAnimation(anim);
            anim.start();
            // The upload starts right away with saveUser false, so a later tap on next usually
            // only has to save the name.
            beginPhotoUpload(false);


        } else if(requestCode == RESULT_CAPTURE_CAMERA && cameraImageUri != null) {
            // A cancelled capture leaves its media store entry empty, so that entry is removed.
            getContentResolver().delete(cameraImageUri, null, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Disable going back using the back button
        moveTaskToBack(true);
    }


    @Override
    public void goToNextStep(Object... dataSource) {

        Intent intent = new Intent(NamePhotoActivity.this, ThreadListActivity.class);
        // CLEAR_TOP removes any activities stacked above an existing thread list in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // Counts a photo upload only when the current user, the one saveUserDetails just set, has
        // a non-empty photo URL.
        if (AccountManager.getInstance(getApplicationContext()).getCurrentUser().profilePhotoUrl != null &&
            !AccountManager.getInstance(getApplicationContext()).getCurrentUser().profilePhotoUrl.isEmpty())
            analyticsManager.photoUploaded();

        analyticsManager.trackRegistrationCompleted();
        analyticsManager.initProfile(AccountManager.getInstance(getApplicationContext()).getCurrentUser());

        // Closes this activity and those below it sharing its affinity, so the sign-up steps are
        // gone once the thread list is shown.
        finishAffinity();

    }
}
