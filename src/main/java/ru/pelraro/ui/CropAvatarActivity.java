package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.fragments.view.CropTransformerView;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

/**
 * Lets the user move and scale a picture under the avatar square. The square is saved to a file
 * whose path goes back in the extra {@code extra_file_path}.
 */
@LogConfig(logLevel = Level.D, logTag = "CropAvatarActivity")
public class CropAvatarActivity extends BaseMailActivity {

    /**
     * Side of the saved avatar, in pixels.
     */
    private static final int AVATAR_SIZE = 512;
    /**
     * Pictures are decoded at no more than about twice this side.
     */
    private static final int MAX_DECODE_SIZE = 2048;

    private CropTransformerView mCropView;
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mCropView = new CropTransformerView(this);
        root.addView(mCropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        Button done = new Button(this);
        done.setText(R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(done, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);

        InputStreamWrapper source = (InputStreamWrapper) getIntent().getSerializableExtra("extra_input_stream_wrapper");
        mBitmap = decode(source);
        if (mBitmap == null) {
            Toast.makeText(this, R.string.avatar_operation_fail, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        mCropView.setDrawable(new BitmapDrawable(getResources(), mBitmap));
    }

    private Bitmap decode(InputStreamWrapper source) {
        if (source == null) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decodeStream(source, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
                options.inSampleSize *= 2;
            }
            return decodeStream(source, options);
        } catch (IOException e) {
            return null;
        }
    }

    private Bitmap decodeStream(InputStreamWrapper source, BitmapFactory.Options options) throws IOException {
        InputStream stream = source.openInputStream(this);
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }
    }

    private void saveCrop() {
        Bitmap avatar = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
        Matrix matrix = mCropView.getCropMatrix();
        float scale = AVATAR_SIZE / mCropView.getSize();
        matrix.postScale(scale, scale);
        new Canvas(avatar).drawBitmap(mBitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        File file = new File(getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                avatar.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.avatar_operation_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(Activity.RESULT_OK, new Intent().putExtra("extra_file_path", file.getAbsolutePath()));
        finish();
    }
}
