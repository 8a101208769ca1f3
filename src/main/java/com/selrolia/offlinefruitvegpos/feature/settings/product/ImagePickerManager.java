/*
 * Launches the system picker for an image and turns its result into one callback: a file path or
 * URI string on success, an error when no URI comes back, or a cancel otherwise. The constructor
 * registers the result launcher with the activity, and pickImage later starts it. The result
 * arrives in handleImagePickerResult, which tries a MediaStore lookup for a file path before
 * falling back to the URI text.
 */
package com.selrolia.offlinefruitvegpos.feature.settings.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.selrolia.offlinefruitvegpos.app.base.PocketClinicalBaseActivity;

class ImagePickerManager {
    private static final String TAG = "ImagePickerManager";

    private Context context;
    private ImagePickerCallback callback;
    private ActivityResultLauncher<Intent> imagePickerLauncher;

    /**
     * Registration happens in the constructor because registerForActivityResult must be called
     * before the activity is started; building the manager once the activity has started throws an
     * IllegalStateException.
     */
    public ImagePickerManager(PocketClinicalBaseActivity activity, ImagePickerCallback callback) {
        this.context = activity;
        this.callback = callback;
        initializeImagePicker(activity);
    }

    private void initializeImagePicker(PocketClinicalBaseActivity activity) {
        imagePickerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        handleImagePickerResult(result);
                    }
                }
        );
    }

    /**
     * Opens the image picker
     */
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        imagePickerLauncher.launch(intent);
    }

    private void handleImagePickerResult(ActivityResult result) {
        // Any result other than OK, and an OK result with no Intent, count as a cancel rather than
        // an error.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri imageUri = result.getData().getData();
            if (imageUri != null) {
                // Get the actual file path from URI
                String realPath = getRealPathFromURI(imageUri);
                // A null or empty path from the MediaStore lookup sends the URI string instead, so
                // receivers must accept either a file path or a content URI.
                if (realPath != null && !realPath.isEmpty()) {
                    if (callback != null) {
                        callback.onImageSelected(realPath);
                    }
                } else {
                    // Fallback: pass URI string if we can't get file path
                    if (callback != null) {
                        callback.onImageSelected(imageUri.toString());
                    }
                }
            } else {
                if (callback != null) {
                    callback.onImageSelectionError("Unable to get image URI");
                }
            }
        } else {
            if (callback != null) {
                callback.onImageSelectionCancelled();
            }
        }
    }

    /**
     * Reads the DATA column of the first row. It returns null when the query gives no cursor or no
     * row, when the column is absent (getColumnIndexOrThrow throws and the catch logs it), or on
     * any other exception. The cursor is closed on every path.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting path from URI: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
