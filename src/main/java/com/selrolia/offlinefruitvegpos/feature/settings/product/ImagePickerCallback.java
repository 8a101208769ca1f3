package com.selrolia.offlinefruitvegpos.feature.settings.product;

/**
 * Callback interface for image selection results
 */
interface ImagePickerCallback {
    /**
     * Called when an image is successfully selected
     * @param imagePath The path/URI of the selected image
     */
    void onImageSelected(String imagePath);
    
    /**
     * Called when image selection fails
     * @param error Error message describing the failure
     */
    void onImageSelectionError(String error);
    
    /**
     * Called when the user cancels image selection
     */
    void onImageSelectionCancelled();
}
