/*
 * Lets the user pick an image, crops and scales it to 150 by 150, and uploads it as the new
 * avatar. Tapping im_upload opens a content picker, and onActivityResult decodes the chosen
 * content into selectedBitmap. doUpload requires that bitmap and starts UploadAsyncTask, which
 * sends it off the main thread through HeadPicUpLoad.upload along with the stored user id and
 * auth. The current avatar comes from the "url" Intent extra. When the screen closes, the activity
 * calls reloadUserPic on MyFragment.newInstance().
 */
package com.solratia.smusic.Activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solratia.smusic.R;
import com.solratia.smusic.data.User;
import com.solratia.smusic.fragment.MyFragment;
import com.solratia.smusic.tool.HeadPicUpLoad;
import com.solratia.smusic.tool.StatusBar;
import com.solratia.smusic.view.IconFontTextView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.IOException;
import java.io.InputStream;

public class HeadPicActivity extends Activity {
    IconFontTextView ftv_back;
    SimpleDraweeView im_upload;
    SimpleDraweeView im_user;
    Button btn_upload;

    /**
     * The processed image waiting to be uploaded. Null means nothing usable is selected, and
     * doUpload then refuses to start.
     */
    Bitmap selectedBitmap = null;

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ftv_back:
                    finish();
                    break;
                case R.id.btn_upload:
                    doUpload();
                    break;
                case R.id.im_upload:
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 1 is not checked in onActivityResult, so any OK result is
                    // treated as a picked image.
                    startActivityForResult(intent, 1);
                    break;
            }
        }
    };
    String TAG = "zl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_headpic);
        StatusBar.setColor(this, 0x20000000);

        selectedBitmap = null;

        btn_upload = (Button) findViewById(R.id.btn_upload);
        ftv_back = (IconFontTextView) findViewById(R.id.ftv_back);
        im_upload = (SimpleDraweeView) findViewById(R.id.im_upload);
        im_user = (SimpleDraweeView) findViewById(R.id.im_user);

        im_upload.setOnClickListener(onClickListener);
        btn_upload.setOnClickListener(onClickListener);
        ftv_back.setOnClickListener(onClickListener);
        im_user.setImageURI(Uri.parse(getIntent().getStringExtra("url")));
    }

    private void doUpload() {
        if (selectedBitmap == null) {
            Toast.makeText(this, "请选择一张图片", Toast.LENGTH_SHORT).show();
        } else {
            new UploadAsyncTask().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the previous selection untouched.
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();
            im_upload.setImageURI(uri);
            ContentResolver cr = this.getContentResolver();
            try {
                InputStream in = cr.openInputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                // Content that is no image decodes to null and leaves nothing selected.
                selectedBitmap = bitmap == null ? null : creatBitmap(bitmap);
            } catch (IOException e) {
                Log.e("Exception", e.getMessage(), e);
                selectedBitmap = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 取图片上中间点裁剪成一个正方形
     */
    private Bitmap creatBitmap(Bitmap bitmap) {
        // Images no larger than 150 on both sides are returned unchanged. Otherwise the source
        // rectangle keeps the middle along the longer side: 400x300 gives paddingx 50 and source
        // (50,0,350,300), a 300x300 square scaled down to 150x150. If the shorter side is under
        // 150, the long side is only trimmed to 150: 400x100 gives paddingx 125 and source
        // (125,0,275,100), which is then stretched to 150x150.
        float size = 150;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (!(w <= size && h <= size)) {
            int paddingx = 0;
            int paddingy = 0;
            if (w > h) {

                if (h < size) {
                    paddingx = (int) ((w - size) / 2);
                } else {
                    paddingx = (w - h) / 2;
                }
            } else {
                if (w < size) {
                    paddingy = (int) ((h - size) / 2);
                } else {
                    paddingy = (h - w) / 2;
                }
            }
            // Once the size test fails, the result is always a new 150x150 ARGB_4444 bitmap, and
            // that new bitmap is what the caller receives.
            Bitmap b = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_4444);
            Canvas c = new Canvas(b);
            c.drawBitmap(bitmap, new Rect(paddingx, paddingy, bitmap.getWidth() - paddingx, bitmap.getHeight() - paddingy), new Rect(0, 0, (int) size, (int) size), new Paint());
            bitmap = b;
        }
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        // Runs on every close, whether or not an upload succeeded.
        MyFragment.newInstance().reloadUserPic();
        super.onDestroy();
    }

    class UploadAsyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            String r = HeadPicUpLoad.upload(selectedBitmap, User.getId(HeadPicActivity.this), User.getAuth(HeadPicActivity.this));
            // A null result, or any reply that does not contain the text "ok", counts as failure.
            // The outcome is returned as 0 or 1 for onPostExecute.
            if (r == null || !r.contains("ok")) {
                Log.e(TAG, "upload err " + r);
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // Failure clears both the preview and selectedBitmap, so a new image must be picked
            // before retrying. The button is re-enabled after one second.
            if (o == (Integer) 0) {
                btn_upload.setText("上传失败");
                im_upload.setImageURI(Uri.EMPTY);
                Toast.makeText(HeadPicActivity.this, "sorry，上传失败，换张图片试试吧", Toast.LENGTH_LONG).show();
                selectedBitmap = null;
                btn_upload.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn_upload.setEnabled(true);
                        btn_upload.setText("上传");
                    }
                }, 1000);
            } else {
                // Success closes the screen after 200 ms, which also leads to the reload call in
                // onDestroy.
                btn_upload.setText("上传成功");
                btn_upload.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 200);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the button is already disabled
            // when the upload begins and repeated taps do not start another task.
            btn_upload.setEnabled(false);
            btn_upload.setText("正在上传，请稍后");
        }
    }
}
