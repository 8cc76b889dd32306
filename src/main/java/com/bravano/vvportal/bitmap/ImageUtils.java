/*
 * Static helpers for pictures. They build an intent that picks an image, decode a file downsampled
 * toward a target size, compose server URLs for book, booklist, category and channel images, and
 * bind a NetworkImageView with placeholders chosen by type. Every URL starts from the application
 * config's fileBaseUrl and websitePath. Its last segment depends on whether the device is a pad
 * and, for channels, on the current orientation.
 */
package com.bravano.vvportal.bitmap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;

import cn.touchv.aj37cv1.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util2.FileUtil;

import java.io.File;

public class ImageUtils {

    public static Intent getImagePickIntent(){
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setAction(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
        }
        return intent;
    }

    /**
     * Returns null when the file does not exist or cannot be decoded. A zero width or height means
     * there is no target, so the file is decoded at full size.
     */
    public static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight) {
        Bitmap bm = null;
        File file = new File(filePath);
        if (!file.exists()) {
            return bm;
        }
        // First decode with inJustDecodeBounds=true to check dimensions
        if(reqWidth == 0 || reqHeight == 0)
            bm = BitmapFactory.decodeFile(filePath);
        else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            // The bounds pass filled outWidth and outHeight, which FileUtil turns into a sample
            // size. The flag must be cleared here, or the second decode would again return no
            // pixels.
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = FileUtil.calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);

            bm = BitmapFactory.decodeFile(filePath, options);
        }
        return bm;

    }

    /**
     * The cover name is the card style number plus a device suffix: style 2 gives "2.jpg" on a pad
     * and "2_t1.jpg" elsewhere.
     */
    private static String getCoverFileName(int cardStyle) {
        String fileName = String.valueOf(cardStyle);
        if (DisplayUtil.isPad()) {
            fileName += ".jpg";
        } else {
            fileName += "_t1.jpg";
        }
        return fileName;
    }

    /**
     * Same path, with isPdfSend false.
     */
    public static String buildFilePath(int bookType, String websitePath, String bookId, String url, boolean isPdfTile3) {
        return buildFilePath(bookType, websitePath, bookId, url, isPdfTile3, false);
    }

    /**
     * isPdfTile3 takes priority and selects tile 3. Otherwise isPdfSend selects tile 1, and with
     * neither flag the tile is 2 on a pad and 1 elsewhere. Only type 0 and the fallback branch use
     * that tile. Example: type 0 on a pad with both flags false, site "w", book "9" and url "c"
     * gives fileBaseUrl + "/files/w/pdf/9/c/t2.jpg".
     */
    public static String buildFilePath(int bookType, String websitePath, String bookId, String url, boolean isPdfTile3, boolean isPdfSend) {
        int defaultTile;
        if(isPdfTile3) {
            defaultTile = 3;
        }else if(isPdfSend) {
            defaultTile = 1;
        }else {
            defaultTile = DisplayUtil.isPad() ? 2 : 1;
        }

        String category;
        // audio, video and media covers always use the first tile size
        int tile = 1;
        if (bookType == 0) {
            category = "/pdf/";
            tile = defaultTile;
        } else if (bookType == 2) {
            category = "/audio/";
        } else if (bookType == 3) {
            category = "/video/";
        } else if (bookType == 4) {
            category = "/media/";
        } else {
            // Type 1 and every value not matched above end up here under /epub/.
            category = "/epub/";
            tile = defaultTile;
        }

        return VVPApplication.instance.appConfig.fileBaseUrl + "/files/" + websitePath + category + bookId
                + "/" + url + getTileSuffix(tile);
    }

    /**
     * Booklist images keep the given file name unchanged; no tile suffix is added.
     */
    public static String getBookListImagePath(String websitePath, String bookListId, String fileName) {
        return VVPApplication.instance.appConfig.fileBaseUrl + "/files/" + websitePath + "/image/booklist/" + bookListId + "/" + fileName;
    }

    /**
     * The last segment comes from getCoverFileName, so it differs between pad and phone.
     */
    public static String getCategoryImagePath(String websitePath, String categoryId, String bookId, int cardStyle) {
        return VVPApplication.instance.appConfig.fileBaseUrl + "/files/" + websitePath + "/image/category/" + categoryId + "/"
                + bookId + "/" + getCoverFileName(cardStyle);
    }

    /**
     * The tile suffix comes from getChannelSuffix, so on a pad the same channel image resolves to
     * t3 in landscape and t2 in portrait.
     */
    public static String getChannelImagePath(String websitePath, String channelId, String channelStyle, String fileName) {
        return VVPApplication.instance.appConfig.fileBaseUrl + "/files/" + websitePath + "/image/channel/" + channelId + "/" + channelStyle + "/" + fileName + getChannelSuffix();
    }

    /**
     * One placeholder is used for both loading and error: types 0 and 1 get the book image, 3 the
     * video image, 4 the multimedia image, 2 the audio image, and any other type a series
     * background color. The placeholders are set before setImageUrl so that the load started there
     * already uses them.
     */
    public static void setupNetworkImage(NetworkImageView view, String imgUrl, int bookType) {
        if (bookType == 1 || bookType == 0) {
            view.setErrorImageResId(R.mipmap.bg_def_book);
            view.setDefaultImageResId(R.mipmap.bg_def_book);
        } else if (bookType == 3) {
            view.setErrorImageResId(R.mipmap.bg_def_video);
            view.setDefaultImageResId(R.mipmap.bg_def_video);
        } else if (bookType == 4) {
            view.setErrorImageResId(R.mipmap.bg_def_multimedia);
            view.setDefaultImageResId(R.mipmap.bg_def_multimedia);
        } else if (bookType == 2) {
            view.setErrorImageResId(R.mipmap.bg_def_audio);
            view.setDefaultImageResId(R.mipmap.bg_def_audio);
        } else {
            view.setErrorImageResId(R.color.bg_series_def);
            view.setDefaultImageResId(R.color.bg_series_def);
        }
        view.setImageUrl(imgUrl, VVPApplication.instance.imageLoader);
    }

    public static String getUserHtmlUrl() {
        // A stored path that already starts with "http" is used as is. Anything else is taken as
        // relative and joined onto the server's users html folder.
        return VVPApplication.instance.appConfig.webHost.startsWith("http") ? VVPApplication.instance.appConfig.webHost : VVPApplication.instance.appConfig.serverUrl + "/files/html/users/" + VVPApplication.instance.appConfig.webHost;
    }

    /**
     * A tile outside 1 to 3 falls back to the t1 image.
     */
    private static String getTileSuffix(int tile) {
        switch (tile) {
            case 1:
                return "/t1.jpg";
            case 2:
                return "/t2.jpg";
            case 3:
                return "/t3.jpg";
            default:
                return "/t1.jpg";
        }
    }

    private static String getChannelSuffix(){
        if(DisplayUtil.isPad()){
            return DisplayUtil.isLandscape() ? "/t3.jpg" : "/t2.jpg";
        }else{
            return "/t1.jpg";
        }
    }

}
