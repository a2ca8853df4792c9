package io.dcloud.uniplugin.base;

import android.app.Activity;

public class PictureFileUtil {
    /**
     * 相机拍照
     * @param activity
     * @param requestCode
     */
    public static void openCameraPicture(Activity activity,int requestCode) {
    }

    public static void openCameraVideo(Activity activity,int requestCode) {
    }
    /**
     * 打开相册
     * @param activity
     * @param requestCode
     */
    public static void openGalleryPic(Activity activity, int requestCode) {

    }

    /**
     *
     * 打开相册
     * @param activity
     * @param requestCode
     */
    public static void openGalleryAll(Activity activity,int requestCode) {
    }
}
