/*
 * Loads a custom home logo from app-specific external storage and, if one decodes, puts it into
 * the navigation drawer header. The file path is built from the stored CUSTOMERID, and a missing
 * directory or file leaves the bitmap null. An IOException is logged. The finally block then posts
 * the result to the UI thread, because views may only be changed there. Without a bitmap or a
 * header view the drawer is left as it was.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.util.LogUtil;

import com.dalraria.BaseMainActivity;
import com.dalraria.appex.R;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.PreferenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LogoLoadRunnable implements Runnable {
    public final BaseMainActivity activity;

    public LogoLoadRunnable(BaseMainActivity baseMainActivity) {
        this.activity = baseMainActivity;
    }

    public void run() {
        // For CUSTOMERID "c1" the file read is <external files
        // dir>/CustomResource/c1/pictureLogo/homeLogo.png.
        String logoDir = PreferenceUtil.getValue("CUSTOMERID", "") + "/pictureLogo";
        Bitmap bitmap = null;
        try {
            String dirPath = this.activity.getApplicationContext().getExternalFilesDir("CustomResource") + "/" + logoDir;
            if (new File(dirPath).exists()) {
                String logoPath = dirPath + "/homeLogo.png";
                File logoFile = new File(logoPath);
                if (logoFile.exists()) {
                    LogUtil.d(logoPath);
                    FileInputStream inputStream = new FileInputStream(logoFile);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 stores 2 bytes per pixel instead of 4 and drops transparency, which
                    // halves the memory the logo takes.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    // decodeStream returns null for data it cannot decode, and that null takes the
                    // same path as a missing file.
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            LogUtil.d(logoDir + " localImage reading failed");
        }
        finally {
            // The UI update is posted in every case; a null bitmap leaves the logo untouched.
            final Bitmap logo = bitmap;
            this.activity.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    // Screens 480 px tall or less have no drawer header to show the logo in.
                    if (logo != null && LogoLoadRunnable.this.activity.navigationView.getHeaderCount() > 0) {
                        View view = LogoLoadRunnable.this.activity.navigationView.getHeaderView(0);
                        // With the flag set, the alternate header container is shown and the
                        // default one hidden before the logo is set.
                        if (AppFlags.appexFlag) {
                            view.findViewById(R.id.imageViewLL).setVisibility(View.GONE);
                            view.findViewById(R.id.imageViewLL1).setVisibility(View.VISIBLE);
                        }
                        ImageView imageView = (ImageView)view.findViewById(R.id.cusResImg);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                        // The logo view is forced to a square of 80 dp on each side, whatever its
                        // layout declared.
                        layoutParams.height = layoutParams.width = DeviceUtil.dp2px(LogoLoadRunnable.this.activity.getApplicationContext(), 80);
                        imageView.setLayoutParams(layoutParams);
                        imageView.setImageBitmap(logo);
                    }
                }
            });
        }
    }
}
