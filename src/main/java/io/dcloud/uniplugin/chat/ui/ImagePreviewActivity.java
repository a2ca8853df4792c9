/*
 * Shows one image full screen, preferring the file named by the "LocalPath" extra when it exists
 * and otherwise loading the "RemoteUrl" extra with Glide. When neither source is usable, the
 * screen closes at once. A loading indicator is shown before the request and hidden by the Glide
 * listener when the load succeeds or fails.
 */
package io.dcloud.uniplugin.chat.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import io.dcloud.uniplugin.base.UtilTools;

import java.io.File;

import uni.dcloud.io.uniplugin_module.R;

public class ImagePreviewActivity extends BaseActivity {

    private ImageView imageView;
    /**
     * Used only when LocalPath is empty or points to a file that does not exist.
     */
    private String RemoteUrl;
    private String LocalPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = (ImageView)this.findViewById(R.id.imageView);
        RemoteUrl = getIntent().getStringExtra("RemoteUrl");
        LocalPath = getIntent().getStringExtra("LocalPath");
        loadImage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hiding the title bar in onResume reapplies it each time the screen comes back to the
        // foreground.
        showTitleBar(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.image_preview_activity_layout;
    }

    private void loadImage() {
        this.showLoading();
        // For example, a LocalPath whose file has since been deleted fails the exists() check and
        // falls through to RemoteUrl.
        if (!UtilTools.isEmpty(LocalPath) && new File(LocalPath).exists()) {
            Glide.with(this)
                    .load(LocalPath)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            hideLoading();
                            // Returning false lets Glide carry on with its normal failure handling
                            // on the target.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            hideLoading();
                            // Returning false lets Glide set the drawable into the ImageView
                            // itself.
                            return false;
                        }
                    })
                    .apply(new RequestOptions().placeholder(R.drawable.ease_default_image))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(imageView);
        } else if (!UtilTools.isEmpty(RemoteUrl)) {
            Glide.with(this)
                    .load(RemoteUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            hideLoading();
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            hideLoading();
                            return false;
                        }
                    })
                    .apply(new RequestOptions().placeholder(R.drawable.ease_default_image))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(imageView);
        } else {
            // With no local file and no URL there is nothing to display, so the activity closes.
            this.finish();
        }
    }
}
