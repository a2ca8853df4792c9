package io.dcloud.uniplugin.base;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import uni.dcloud.io.uniplugin_module.R;

public class GlideUtils {
    public static void loadChatImage(Context context, String path, ImageView imageView) {
        Glide.with(context).load(path)
                .apply(new RequestOptions().placeholder(R.drawable.ease_default_image).error(R.drawable.ease_default_image))
                .into(imageView);
    }
}
