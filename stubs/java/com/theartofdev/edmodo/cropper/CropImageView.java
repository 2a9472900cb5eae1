/*
 * Stand-in for the image cropper library (not served by any registry): only the member the app uses.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        ON
    }
}
