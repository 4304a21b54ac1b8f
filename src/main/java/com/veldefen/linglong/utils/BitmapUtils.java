/*
 * Decodes images into memory-bounded Bitmaps, manages the app's image directory and generated file
 * names, and builds image spans for an EditText. Each decode helper reads its source twice. A
 * bounds-only pass fills outWidth, calculateInSampleSize turns that and the requested width into a
 * sample size, and a second pass decodes the pixels. decodeSampledUri adds EXIF handling: it reads
 * the angle with readExifRotation, decodes the stream's bytes through decodeSampledByteArray, then
 * turns the result with rotateBitmap. Names from createImageFileName carry width and height, which
 * parseImageSize and getScaledHeight read back.
 */
package com.veldefen.linglong.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.EditText;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.veldefen.linglong.LinglongApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * 图片加载工具类
 */
public final class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    public static final int MAX_IMAGE_HEIGHT = 4096;

    /**
     * 载入本地资源图片
     */
    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode allocates no pixels and returns no bitmap; it
        // only fills outWidth and outHeight, so the sample size can be chosen before any memory is
        // spent.
        options.inJustDecodeBounds = true;
        NBSBitmapFactoryInstrumentation.decodeResource(res, resId, options);
        // Calculate reqWidth sampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth);
        // Must be cleared before the second decode, or that call would again return only bounds
        // and no bitmap.
        options.inJustDecodeBounds = false;
        return NBSBitmapFactoryInstrumentation.decodeResource(res, resId, options);
    }

    /**
     * 返回指定宽度的 Bitmap
     */
    public static Bitmap decodeSampledFile(String filePath, int w) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two-pass scheme as decodeSampledResource, applied to a file path.
        NBSBitmapFactoryInstrumentation.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, w);
        options.inJustDecodeBounds = false;
        return NBSBitmapFactoryInstrumentation.decodeFile(filePath, options);
    }


    public static Bitmap decodeSampledUriString(Context context, String uriString, int w)
            throws FileNotFoundException, IOException {
        return decodeSampledUri(context, Uri.parse(uriString), w);
    }

    /**
     * reqSize is a target width, passed on unchanged to decodeSampledByteArray.
     */
    public static Bitmap decodeSampledUri(Context context, Uri uri, int reqSize)
            throws FileNotFoundException, IOException {
        // EXIF is read from the file behind the Uri (a content Uri's path is no file path); when
        // none is found the Uri path is tried, and if it cannot be opened, readExifRotation gives 0
        // and no rotation happens.
        String path = AppUtils.getPath(context, uri);
        int degree = readExifRotation(path != null ? path : uri.getPath());

        // The stream is buffered whole by readBytes because the two-pass decode needs the data
        // twice, which a single InputStream cannot give.
        InputStream input = context.getContentResolver().openInputStream(uri);
        Bitmap scaled = null;
        try {
            byte[] bytes = readBytes(input);
            if (bytes != null) {
                scaled = decodeSampledByteArray(bytes, reqSize);
            }
            // rotateBitmap passes a null bitmap through, so a stream that cannot be decoded ends
            // as a null return, not an exception.
            scaled = rotateBitmap(scaled, degree);
        } finally {
            if (input != null) {
                input.close();
            }
        }
        return scaled;
    }


    public static Bitmap decodeSampledFileDescriptor(FileDescriptor fileDescriptor, int w) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two-pass scheme, reading the descriptor once for bounds and once for pixels.
        NBSBitmapFactoryInstrumentation.decodeFileDescriptor(fileDescriptor, null, options);

        options.inSampleSize = calculateInSampleSize(options, w);
        options.inJustDecodeBounds = false;
        return NBSBitmapFactoryInstrumentation.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * bytes must not be null, since its length is read in both passes.
     */
    public static Bitmap decodeSampledByteArray(byte[] bytes, int w) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        NBSBitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length, options);

        // Calculate reqWidth sampleSize
        options.inSampleSize = calculateInSampleSize(options, w);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return NBSBitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * 计算缩放比
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        int width = options.outWidth;

        int inSampleSize = 1;
        if(width > reqWidth) {
            inSampleSize = Math.round((float)width/(float)reqWidth);
        }
        return inSampleSize;
    }

    /**
     * Returns a directory named after the package at the root of external storage, creating it on
     * demand, or null when it neither exists nor can be created.
     */
    public static String getAppImageDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                LinglongApplication.getInstance().getPackageName());

        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "failed to create directory");
            return null;
        }

        // adds a .nomedia file so that Android will not scan cached media files
        File nomediaFile = new File(dir.getPath() + "/.nomedia");
        if (!nomediaFile.exists()) {
            try {
                // A failure to create the marker is only printed; the directory path is still
                // returned.
                nomediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dir.getPath();
    }

    public static Uri getTempImageUri() {
        // The name is fixed, so every call yields the same file and a new image written there
        // replaces the previous one.
        File dir = new File(getAppImageDirectory(), "linglong_tempimg.jpg");
        if (dir.getParentFile() != null && !dir.getParentFile().exists()) {
            dir.getParentFile().mkdirs();
        }
        return Uri.fromFile(dir);
    }

    public static String createImageFilePath(int w, int h) {
        return getAppImageDirectory() + File.separator + createImageFileName(w, h);
    }

    /**
     * The name is AppUtils.md5 of "android_", the current millis and a random int, then
     * "_w_h_.jpg". With w 720 and h 1280 it ends "_720_1280_.jpg", which parseImageSize reads back
     * as width 720, height 1280.
     */
    public static String createImageFileName(int w, int h) {
        Random random = new Random();
        String imageFileName = AppUtils.md5("android_" + System.currentTimeMillis() +
                random.nextInt()) + "_" + w + "_" + h + "_.jpg";
        return imageFileName;
    }

    /**
     * Returns 0 when the name holds no size. The target width is w, or h when w is 0. Height keeps
     * the stored aspect ratio: a name holding 720x1280 with w 360 gives scale 0.5 and 640,
     * truncated toward zero.
     */
    public static int getScaledHeight(String imageName, int w, int h) {
        ImageSize imageSize = parseImageSize(imageName);
        if ( imageSize == null ) {
            return 0;
        }

        int screenWidth = w != 0 ? w : h;
        float scale = (float) screenWidth / imageSize.width;
        int scaledHeight = (int)(imageSize.height * scale);
        AppUtils.logDebug(TAG, "height=" + scaledHeight);
        return scaledHeight;
    }

    public static ImageSize parseImageSize(String imageName) {
        // Fields are taken from the end, so underscores earlier in the name or path do no harm.
        // For "/dir/a_b_720_1280_.jpg" split gives ["/dir/a", "b", "720", "1280", ".jpg"];
        // parts[3] is the height and parts[2] the width.
        String[] parts = imageName.split("_");
        // the image name should be hash + "_" + w + "_" + h + "_.jpg", so there should be at least 4 parts
        if (parts.length >= 4) {
            try {
                int h = Integer.valueOf(parts[parts.length - 2]);
                int w = Integer.valueOf(parts[parts.length - 3]);
                return new ImageSize(w, h);
            } catch (Exception e) {
                Log.e(TAG, "invalid image path"+imageName);
            }
        }
        return null;
    }

    /**
     * Plain mutable pair of public fields, built only by parseImageSize here.
     */
    public static class ImageSize {
        public int width, height;

        public ImageSize(int w, int h) {
            width = w;
            height = h;
        }
    }


    /**
     * 等比例缩放
     */
    public static Bitmap scaleBitmap(Bitmap org,int newWidth) {

        int width = org.getWidth();
        int height = org.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = scaleWidth;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newbm = Bitmap.createBitmap(org, 0, 0, width, height, matrix, true);
        return newbm;
    }

    /**
     * 输入流转 byte[]
     */
    public static byte[] readBytes(InputStream in) throws IOException {
      // this dynamically extends to take the bytes you read
      ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

      // this is storage overwritten on each iteration with bytes
      int bufferSize = 2048;
      byte[] buffer = new byte[bufferSize];

      // we need to know how may bytes were read to write them to the byteBuffer
      int len;
      while ((len = in.read(buffer)) != -1) {
          byteBuffer.write(buffer, 0, len);
      }

      byteBuffer.close();
      in.close();

      // and then we can return your byte array.
      return byteBuffer.toByteArray();
    }

    /**
     * Drawable 转 Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable d) {
        Bitmap bitmap;
        if (d instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)d).getBitmap();
        } else {
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();
            Bitmap.Config config;
            if (d.getOpacity() != PixelFormat.OPAQUE) {
                config = Bitmap.Config.ARGB_8888;
            } else {
                config = Bitmap.Config.RGB_565;
            }
            bitmap = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(bitmap);
            // This changes the bounds of the drawable passed in; they stay 0,0,width,height after
            // the call.
            d.setBounds(0, 0, width, height);
            d.draw(canvas);
        }
        return bitmap;
    }

    /**
     * 将 Bitmap 设置为指定大小
     */
    public static SpannableString buildImageSpan(Context context, Bitmap def, String uri, int screenWidth) {
        SpannableString spannableString = new SpannableString(uri);
        //创建大小
        Drawable drawable = new BitmapDrawable(context.getResources(), def);
        int right = (int)(screenWidth*0.94);
        int bottom = (int)(screenWidth/((double)drawable.getIntrinsicWidth()/(double)drawable.getIntrinsicHeight())*0.94);
        //居左显示
        drawable.setBounds(0, 0, right, bottom);
        ImageSpan imageSpan = new ImageSpan(drawable, uri);
        spannableString.setSpan(imageSpan, 0, uri.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 插入添加照片后图片显示在光标处
     */
    public static void insertImageSpan(EditText mEditText, SpannableString spannableString) {
        Editable editable = mEditText.getText();
        int start = mEditText.getSelectionStart();
        //譬如输入框内指定插入到abc>>>abc123
        editable.insert(start, spannableString);
        //再加回车显示位置
        editable.insert(start + spannableString.length(), "\n");
        //将输入好的内容放入输入框
        mEditText.setText(editable);
        //设置光标在固定的位置
        mEditText.setSelection(start + spannableString.length() + 1);
    }

    public static void skipImage(Context context, String photoPath) {
        // 空实现
    }

    /**
     * 按指定角度旋转 Bitmap
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int  orientationDegree) {
        if (bitmap != null) {
            AppUtils.logDebug(TAG, "angle=="+orientationDegree);
            if (orientationDegree == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            matrix.setRotate( orientationDegree);
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, width,
                    height, matrix, true);
            return bmp;
        }
        return bitmap;
    }

    /**
     * JPEG图像有方向标签，记录图片的旋转角度，我们可以利用ExifInterface类来获得
     */
    public static int  readOrientationDegrees(String filePath) {
        int orientationDegree = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientationDegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientationDegree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientationDegree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return orientationDegree;
    }

    /**
     * 获取图片原来的方向，如果是正常显示，则返回值 0
     */
    public static int  readExifRotation(String filePath) {
        // the orientation of the incoming image
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            Log.d(TAG, "cannot read exif"+e);
        }
        int degrees = 0;
        if (exif != null) {
            // We only recognize a subset of orientation tag values
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                    default:
                        break;
                }
            }
        }
        return degrees;
    }
}
