/*
 * Test screen whose mediator reacts to navigation notifications and, once registered, starts an
 * image share. Registration stores the Activity, runs InitView and then CreateView, which wires a
 * button and also starts the share at once. The share downloads an image on an AsyncTask worker
 * thread. Back on the main thread it saves the image as a JPEG in the app's external tmp folder,
 * wraps that file in a FileProvider URI and opens a send chooser with the image and some text.
 * Removing the mediator finishes the Activity.
 */
package com.obvoza.zen.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import androidx.core.content.FileProvider;

import com.obvoza.zen.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.puremvc.java.interfaces.INotification;

public class v_UnitTest extends BaseView {
    private static final String CurrentViewName = "a_UnitTest";
    /**
     * The name argument is ignored; the mediator is always registered as CurrentViewName, which is
     * also the prefix of every notification name.
     */
    public v_UnitTest(String name, Object component){
        super(CurrentViewName, component);
    }

    //1.設定綁定通知
    @Override
    public String[] listNotificationInterests() {
        // Each interest is the view name plus a suffix, for example "a_UnitTest_open"; the switch
        // below uses the same concatenations, which are compile-time constants, so they are valid
        // case labels.
        return new String[]{
                CurrentViewName + "_register",
                CurrentViewName + "_open",
                CurrentViewName + "_close",
                CurrentViewName + "_create",
                CurrentViewName + "_back",
                CurrentViewName + "_api_upload_file_test",
                CurrentViewName + "_api_upload_video",
                CurrentViewName + "_api_download_video_result",

        };
    }

    //2.補捉通知訊息
    @Override
    public void handleNotification(INotification notification){
        String notificationName = notification.getName();

        // Only the register, close, back and open names lead to an action; any other name matches
        // no case and has no effect.
        switch (notificationName){
            case CurrentViewName + "_register":
                registerView(notification.getBody());
                break;
            case CurrentViewName + "_close":
                CloseView(notification.getBody(), CurrentViewName);
                break;
            case CurrentViewName + "_back":
                BackView(notification.getBody(), CurrentViewName, getActivity());
                break;
            case CurrentViewName + "_open":
                OpenView(notification.getBody(), CurrentViewName, getActivity());
                break;

        }
    }

    //3.動作
    /*3.1 初始化view*/
    @Override
    public boolean registerView(Object component){
        // A null body skips both the base registration and the init and create steps.
        if (component != null){
            super.registerView(component);
            // CreateView must run after super.registerView, because it finds its views through
            // getActivity(), which reads the component stored there.
            if(InitView(null)) {
                CreateView(null);
            }
        }
        return true;
    }

    /*3.2 初始化Local ui*/
    @Override
    public boolean InitView(Object data){
        super.InitView(data);
        return true;
    }


    /*3.4 創建component*/
    @Override
    public boolean CreateView(Object data){
        super.CreateView(data);
        //set button click
        getActivity().findViewById(R.id.btn_open_offline_listen).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openShare("UnitTest");
                    }
                });

        // The share also starts once as soon as the view is created, not only when the button is
        // clicked.
        openShare("UnitTest");
        return true;
    }

    @Override
    public void onRemove() {
        // With no component set there is nothing to finish, and removal does nothing.
        if(getActivity() != null){
            getActivity().finish();
        }
    }

    public Activity getActivity(){
        // Returns null before any component is set; otherwise the stored component is cast to
        // Activity.
        if(this.viewComponent == null){
            return null;
        }

        return (Activity) this.viewComponent;
    }

    private void openShare(String msg){
        // doInBackground does the network fetch off the main thread; onPostExecute runs on the
        // main thread, where the file is saved and the chooser is started.
        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                // 先連接至網址以下載圖片
                Bitmap bitmap = getBitmapFromURL(strings[0]);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // 取得圖片完成，並存在 tmp 內
                saveBitmapFile(bitmap);

                super.onPostExecute(bitmap);

                // This must be the same path that saveBitmapFile writes to, because the file is
                // found again only by rebuilding the same string.
                String imgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getActivity().getPackageName() + "/tmp" + "/share_image.jpg";

                File imageFile = new File(imgPath);
                // The authority is the package name plus ".provider" and has to match a
                // FileProvider declared in the app manifest; the read-grant flag added below lets
                // the receiving app open the URI.
                Uri imageUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", imageFile);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=1PJzrNJdkI4" +
                        "\n分享推薦碼\n" +
                        "分享推薦碼\n");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // createChooser wraps the send intent so the user picks the target app.
                getActivity().startActivity(Intent.createChooser(intent, "分享到"));
            }
        };
        // The URL is the task's only parameter and arrives in doInBackground as strings[0].
        task.execute("https://stickershop.line-scdn.net/stickershop/v1/sticker/438329029/android/sticker.png");
    }

    /**
     * 用來從網址下載圖片並以 Bitmap 格式回傳
     *
     * @param src 圖片網址
     * @return Bitmap 格式
     */
    private static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The nested finally blocks close the stream and then disconnect even if decoding
            // throws; an IOException makes the method return null.
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                try {
                    // decodeStream also returns null for data it cannot decode as an image.
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    return bitmap;
                } finally {
                    input.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //儲存圖片至手機外部儲存空間
    public String saveBitmapFile(Bitmap bitmap) {
        // Builds the external storage path to Android/data/<package>/tmp and creates the folder if
        // it does not exist yet.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Android/data/" + getActivity().getPackageName() + "/tmp";
        File dir = new File(path);
        if (!dir.exists()) { //沒有該目錄，則自動創建
            dir.mkdirs();
        }
        path += "/share_image.jpg";
        File file = new File(path); //將要保存圖片的路徑
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A null bitmap skips the write, so any share_image.jpg left there from an earlier run
        // stays in place and is what gets shared.
        if (bitmap != null) {
            try {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                // Quality 100 is the highest JPEG setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }
}
