// Stands in for ParaCamera, a device library: starts the camera intent with the output file and reports its path; the photo stays as the camera wrote it.
package com.mindorks.paracamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class Camera {

    public static final String IMAGE_JPEG = "jpeg";

    private final Activity activity;
    private final Builder builder;
    private String cameraBitmapPath;

    private Camera(Activity activity, Builder builder) {
        this.activity = activity;
        this.builder = builder;
    }

    public void takePicture() {
        File file = new File(activity.getExternalFilesDir(builder.directory), builder.name + "." + builder.imageFormat);
        cameraBitmapPath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, builder.requestCode);
    }

    public String getCameraBitmapPath() {
        return cameraBitmapPath;
    }

    public static class Builder {

        private int requestCode;
        private String directory;
        private String name;
        private String imageFormat = IMAGE_JPEG;

        /**
         * Has no effect in this stub; the library turns the photo upright when this is set.
         */
        public Builder resetToCorrectOrientation(boolean reset) {
            return this;
        }

        public Builder setTakePhotoRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setImageFormat(String imageFormat) {
            this.imageFormat = imageFormat;
            return this;
        }

        /**
         * Ignored here, as is the height below; the library scales and re-encodes the photo to
         * these values.
         */
        public Builder setCompression(int compression) {
            return this;
        }

        public Builder setImageHeight(int imageHeight) {
            return this;
        }

        public Camera build(Activity activity) {
            return new Camera(activity, this);
        }
    }
}
