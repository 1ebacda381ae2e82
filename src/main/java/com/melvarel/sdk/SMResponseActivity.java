/*
 * Shows a screen where the user answers a message button with text, a picture, or both, and sends
 * that answer as an event. onCreate finds the tapped button by the id passed in the intent and
 * hides the sections its action does not use. For picture answers it asks for storage permission
 * before giveAccessToPictures shows the gallery and camera buttons. Picked or captured images come
 * back through onActivityResult, are turned upright by rotateImage using EXIF and then MediaStore
 * orientation, and are kept in the bitmap field. The validation menu item builds an SMEventMedia
 * from the button, the message and that state, while Up and Back send an SMEventCancel instead.
 * Several one-line methods only wrap a constructor or a superclass call.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

public class SMResponseActivity extends MainActivity {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: a gallery
     * pick, a camera shot written to a prepared MediaStore URI, and a camera shot returned as a
     * bitmap in the result extras.
     */
    private final int RESULT_LOAD_FROM_GALLERY = 1;
    private final int RESULT_GET_FROM_URI = 2;
    private final int RESULT_GET_NEW_IMG = 3;

    /**
     * The button the user tapped, set in onCreate. When it is null, validation does nothing and
     * cancel only logs.
     */
    SMNotificationButton button;
    /**
     * Image to send, set by onActivityResult and read on validation. It stays null until an image
     * is picked or captured.
     */
    Bitmap bitmap;
    /**
     * MediaStore entry the camera writes into. It is kept from the camera launch until the result
     * arrives, where rotateImage reads it.
     */
    Uri fileUri;
    File imageFile;

    Matrix getMatrix(){
        return new Matrix();
    }

    @Override
    WebServiceManager getWebServiceManager(){
        return new WebServiceManager(this);
    }

    SMEventCancel getSMEventCancel(String buttonId, String messageId, BaseMessage.LogicalType logicalType, Hashtable<String, String> messageData, Hashtable<String, String> buttonData){
        return new SMEventCancel(buttonId, messageId, logicalType, messageData, buttonData);
    }

    BitmapHelper getBitmapHelper(){
        return new BitmapHelper();
    }

    PermissionManager getPermissionManager(){
        return new PermissionManager(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int layoutId;
        // The newer layout is used only when the design support library's CoordinatorLayout class
        // can be loaded. Any failure to load it falls back to the old layout.
        try {
            Class.forName("android.support.design.widget.CoordinatorLayout");
            layoutId = R.layout.activity_response;
        }
        catch (Exception e){
            layoutId = R.layout.activity_response_old;
        }

        // Runs the base setup with the chosen layout before any view is looked up below.
        superOnCreate(savedInstanceState,layoutId);
        Intent intent = getIntent();

        // May be null. A null id matches no button in findButton, so both picture and text
        // sections then follow the button == null branch.
        String selectedButtonId = intent.getStringExtra("NotificationButtonID");
        if (message != null) {
            // The message's own buttons are searched first. Only a NotificationMessage also has
            // its notification buttons searched.
            button = findButton(selectedButtonId, message.buttons);
            if (button == null && message instanceof NotificationMessage)
                button = findButton(selectedButtonId, ((NotificationMessage) message).notificationButtons);

            // Only picture and picture-and-text responses keep the picture section
            if (button == null || (button.action != ButtonFactory.BUTTON_ACTION_RETURN_PICTURE && button.action != ButtonFactory.BUTTON_ACTION_RETURN_TEXTPICTURE)){
                LinearLayout pictureResponse = (LinearLayout) findViewById(R.id.pictureResponse);
                pictureResponse.setVisibility(View.GONE);
            } else {
                // A picture-only answer needs no typing, so the soft keyboard starts hidden.
                if (button.action == ButtonFactory.BUTTON_ACTION_RETURN_PICTURE)
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                // check permissions
                PermissionManager permissionManager = getPermissionManager();
                String[] permissions = new String[]{  Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // When checkAndManagePermissions returns true, the picture buttons are shown at
                // once. Otherwise onRequestPermissionsResult shows them once the request with this
                // same integer code comes back granted.
                if (permissionManager.checkAndManagePermissions(findViewById(R.id.pictureResponse), R.string.sm_permission_explanation_write_external_storage, permissions, getResources().getInteger(R.integer.sm_permission_request_write_external_storage)))
                     giveAccessToPictures();

                // more config
                if (button.action == ButtonFactory.BUTTON_ACTION_RETURN_PICTURE){
                    // A picture-only answer has no text field on screen.
                    LinearLayout textResponse = (LinearLayout) findViewById(R.id.textResponse);
                    textResponse.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Linear search that returns the first button whose id equals selectedButtonId, or null when
     * buttons is null or nothing matches. For example, ids [a, b, b] and b give the element at
     * index 1, because the loop stops once button is set. Every element and its id must be
     * non-null.
     */
    SMNotificationButton findButton(String selectedButtonId, SMNotificationButton[] buttons){
        SMNotificationButton button = null;
        if (buttons != null)
            for (int i = 0; button == null && i < buttons.length; i++)
                if (buttons[i].id.equals(selectedButtonId))
                    button = buttons[i];
        return button;
    }

    void superOnCreate(Bundle savedInstanceState, int layoutId){
        super.onCreate(savedInstanceState, layoutId);
    }

    /**
     * Hides the no-permission notice and shows the gallery and camera buttons tinted with
     * primaryTextColor.
     * Call it only once storage permission is granted.
     */
    void giveAccessToPictures(){
        findViewById(R.id.sm_no_permission).setVisibility(View.GONE);

        final ImageButton buttonChooseFromGallery = (ImageButton) findViewById(R.id.takePictureFromGallery);
        buttonChooseFromGallery.setVisibility(View.VISIBLE);
        buttonChooseFromGallery.setColorFilter(primaryTextColor);
        buttonChooseFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK on the external images collection lets the user choose an existing
                // picture. Its URI comes back as the result's data.
                Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(gallery, RESULT_LOAD_FROM_GALLERY);
            }
        });

        final ImageButton buttonChooseFromCamera = (ImageButton) findViewById(R.id.takePictureFromCamera);
        buttonChooseFromCamera.setVisibility(View.VISIBLE);
        buttonChooseFromCamera.setColorFilter(primaryTextColor);
        buttonChooseFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Nothing happens when no installed app can handle image capture.
                if (photoCapture.resolveActivity(getPackageManager()) != null) {
                    // Lets the camera app read and write the URI passed as EXTRA_OUTPUT.
                    final int takeFlags = (Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    photoCapture.addFlags(takeFlags);

                    // With an output URI, the camera saves the full image there and
                    // onActivityResult decodes fileUri. If the MediaStore insert gives null, the
                    // camera runs without it and returns a small bitmap in the extras under data.
                    fileUri = getNewFileUri();
                    if (fileUri != null) {
                        photoCapture.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(photoCapture, RESULT_GET_FROM_URI);
                    } else {
                        startActivityForResult(photoCapture, RESULT_GET_NEW_IMG);
                    }
                }
            }
        });
    }

    /**
     * Inserts an empty row into the external images collection and returns its content URI, which
     * the camera then fills. The result is null if the insert yields none.
     */
    Uri getNewFileUri(){
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed pick leaves the bitmap, the preview and the picture buttons as
        // they are.
        if (resultCode == RESULT_OK) {
            try {
                ImageView imageView = (ImageView) findViewById(R.id.imgView);
                switch (requestCode) {
                    case RESULT_LOAD_FROM_GALLERY:
                        // Gallery results carry the chosen image's URI as data, which is decoded
                        // and turned upright.
                        Uri imageUri = intent.getData();
                        bitmap = rotateImage(imageUri);
                        break;
                    case RESULT_GET_FROM_URI:
                        bitmap = rotateImage(fileUri);
                        break;
                    case RESULT_GET_NEW_IMG:
                        Bundle extras = intent.getExtras();
                        if (extras != null)
                            bitmap = (Bitmap) extras.get("data"); // Get the taken image
                        break;
                }

                // Both picture buttons are hidden after any successful result, even when no bitmap
                // could be made.
                ImageButton startLoadingPicture = (ImageButton) findViewById(R.id.takePictureFromGallery);
                startLoadingPicture.setVisibility(View.GONE);
                startLoadingPicture = (ImageButton) findViewById(R.id.takePictureFromCamera);
                startLoadingPicture.setVisibility(View.GONE);

                // The preview becomes visible only when a bitmap was produced.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // Any failure, such as a null result intent on a gallery pick, is only logged.
                SMLog.e("SM_SDK", e.getMessage(), e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request made in onCreate is handled. Only the first result is checked,
        // since that request names a single permission.
        if (requestCode == getResources().getInteger(R.integer.sm_permission_request_write_external_storage)) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                giveAccessToPictures();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up counts as a cancel, so the cancel event is sent before the screen finishes.
            sendCancelEvent();
            finish();
            return true;
        } else if (id == R.id.sm_action_response_validation) {
            if (button != null && message != null) {
                SMEventMedia event = null;
                // The text field is still found when it is hidden in picture-only mode, and its
                // text is then ignored.
                final String text = ((TextView) (findViewById(R.id.textField))).getText().toString();
                // The action asks for text, a picture or both. With nothing to send, event stays
                // null and the screen stays open. For action 10, text alone goes through
                // sendEvent; a picture goes through sendMedia with the text, which may be empty.
                switch (button.action) {
                    case ButtonFactory.BUTTON_ACTION_RETURN_TEXT: // text response
                        if (!TextUtils.isEmpty(text)){
                            event = new SMEventMedia(button.id, message.id, message.logicalType, message.data, button.data, text);
                            getWebServiceManager().sendEvent(event);
                        }
                        break;
                    case ButtonFactory.BUTTON_ACTION_RETURN_PICTURE: // picture response
                        if (bitmap != null){
                            // The bitmap is encoded to bytes by BitmapHelper and sent through
                            // sendMedia, not sendEvent.
                            byte[] imageData = getBitmapHelper().getByteArrayFromBitmap(bitmap);
                            event = new SMEventMedia(button.id, message.id, message.logicalType, message.data, button.data, imageData);
                            getWebServiceManager().sendMedia(event);
                        }
                        break;
                    case ButtonFactory.BUTTON_ACTION_RETURN_TEXTPICTURE: // picture and text response
                        if (!TextUtils.isEmpty(text) || bitmap != null) {
                            if (bitmap == null){
                                event = new SMEventMedia(button.id, message.id, message.logicalType, message.data, button.data, text);
                                getWebServiceManager().sendEvent(event);
                            } else {
                                byte[] imageData = getBitmapHelper().getByteArrayFromBitmap(bitmap);
                                event = new SMEventMedia(button.id, message.id, message.logicalType, message.data, button.data, imageData, text);
                                getWebServiceManager().sendMedia(event);
                            }
                        }
                        break;
                }
                // Finishing only after an event was built keeps the screen open when the required
                // input is missing.
                if (event != null)
                    finish();
            }

            // The validation item is consumed even when nothing was sent.
            return true;
        }

        // Any other item id goes to executeButtonAction and then on to the base handler.
        executeButtonAction(id);
        return superOnOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            getMenuInflater().inflate(R.menu.menu_response, menu);
            // Stored so the base class can reach the menu. The validation icon is tinted with
            // primaryTextColor.
            actionBarMenu = menu;

            MenuItem buttonItem = actionBarMenu.findItem(R.id.sm_action_response_validation);
            Drawable icon = buttonItem.getIcon();
            // MULTIPLY mixes primaryTextColor into the icon's pixels instead of replacing them.
            icon.setColorFilter(primaryTextColor, PorterDuff.Mode.MULTIPLY);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back sends the same cancel as Up before the base back handling runs.
        sendCancelEvent();
        superOnBackPressed();
    }

    void superOnBackPressed(){
        super.onBackPressed();
    }

    /**
     * Sends an SMEventCancel built from the tapped button and the message. If either is null,
     * nothing is sent and only a debug line is logged.
     */
    void sendCancelEvent(){
        if (button != null && message != null){
            SMEventCancel smEvent = getSMEventCancel(button.id, message.id, message.logicalType, message.data, button.data);
            getWebServiceManager().sendEvent(smEvent);
            SMLog.i("SM_SDK", getString(R.string.sm_event_sent_cancel));
        } else
            SMLog.d("SM_SDK", getString(R.string.sm_impossible_case));
    }

    Bitmap createBitmap (Bitmap source, int x, int y, int width, int height, @Nullable Matrix m, boolean filter){
        return Bitmap.createBitmap(source, x, y, width, height, m, filter);
    }

    Bitmap getBitmapFromMediaStore(ContentResolver cr, Uri url) throws Exception {
        return MediaStore.Images.Media.getBitmap(cr, url);
    }

    /**
     * Decodes the image at url and returns it turned upright, or unrotated when no angle is known,
     * or null if decoding failed. The EXIF orientation is tried first, and -1 means unknown. Only
     * then is the MediaStore orientation column read. For example, EXIF value 6 gives 90, so a
     * 400x300 bitmap becomes a new 300x400 bitmap turned 90 degrees clockwise.
     */
    Bitmap rotateImage(Uri url) {
        ContentResolver cr = getContentResolver();
        Bitmap source = null;
        InputStream is = null;
        int angle = -1;

        // source bitmap
        try {
            // Each step catches its own failure, so a failed decode still lets the angle be read
            // and a failed stream still lets MediaStore be asked.
            source = getBitmapFromMediaStore(cr, url);
        } catch (Exception e) {
            SMLog.e("SM_SDK", getString(R.string.sm_error_get_bitmap), e);
        }

        // get stream
        try {
            is = cr.openInputStream(url);
        } catch (Exception e) {
            SMLog.e("SM_SDK", getString(R.string.sm_error_get_stream), e);
        }

        // get angle from EXIF tags
        if (is != null) {
            angle = getOrientationFromExif(is);
            try {
                is.close();
            } catch (Exception e) {
                SMLog.e("SM_SDK", getString(R.string.sm_error_get_stream), e);
            }
        }

        // try to get angle in MediaStore if EXIF is empty
        if (angle == -1) {
            // Falls back to MediaStore when EXIF gave no usable angle, which includes any EXIF
            // orientation other than 1, 3, 6 or 8.
            angle = getOrientationFromMediaStore(url);
        }

        // rotate
        if (source != null && angle != -1 && angle != 0) {
            final Matrix matrix = getMatrix();
            matrix.postRotate(angle);
            // filter true smooths the pixels resampled by the rotation.
            return createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }

        return source;
    }

    /**
     * Reads all metadata from the stream and returns its first EXIF IFD0 directory. It returns
     * null when reading fails or the image has none, and read errors are logged here rather than
     * thrown.
     */
    ExifIFD0Directory getExifDirectory (InputStream is) throws Exception {
        Metadata metadata = null;
        try{
            metadata = ImageMetadataReader.readMetadata(is);
        } catch (Exception e) {
            SMLog.e("SM_SDK", getString(R.string.sm_error_get_exif), e);
        }

        ExifIFD0Directory directory = null;
        if (metadata != null)
            directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

        return directory;
    }

    /**
     * Turns the EXIF orientation tag into degrees. It returns -1 when the tag is missing or
     * unreadable, or holds any value other than 1, 3, 6 or 8.
     */
    int getOrientationFromExif(InputStream is){
        int angle = -1;
        try {
            ExifIFD0Directory directory = null;

            try {
                directory = getExifDirectory(is);
            } catch (Exception e) {
                SMLog.e("SM_SDK", getString(R.string.sm_error_get_exif), e);
            }

            if (directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                // 1: 0°    3: 180°    6: 90°    8: 270°
                try {
                    switch (directory.getInt(ExifIFD0Directory.TAG_ORIENTATION)) {
                        case 1:
                            angle = 0;
                            break;
                        case 3:
                            angle = 180;
                            break;
                        case 6:
                            angle = 90;
                            break;
                        case 8:
                            angle = 270;
                            break;
                    }
                } catch (Exception e) {
                    SMLog.e("SM_SDK", getString(R.string.sm_error_get_exif), e);
                }
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", getString(R.string.sm_error_get_exif), e);
        }
        return angle;
    }

    /**
     * Queries the ORIENTATION column for url and returns its stored degrees, for example 270 for a
     * row holding 270. It returns -1 when the query gives no cursor or not exactly one row.
     */
    int getOrientationFromMediaStore(Uri url){
        int angle = -1;
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(url, new String[]{ MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            angle = cursor.getInt(0);
        }
        // The cursor is closed whenever the query returned one, whether or not a row was read.
        if (cursor != null)
            cursor.close();
        return angle;
    }
}
