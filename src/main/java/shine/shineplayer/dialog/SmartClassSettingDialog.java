/*
 * Builds a three-tab device settings dialog whose layout and window size depend on the screen
 * resolution in HomeActivity. The info tab shows network values and runs face activation, the set
 * tab broadcasts server and wired-network settings as pipe-separated intent extras, and the
 * terminal tab captures still photos, changes rotation, sets notification volume and shows card
 * codes. Showing the dialog closes the host activity's camera, and dismissing it reopens that
 * camera one second later on the main thread. Photo capture and decoding run on an IO thread, and
 * the resulting bitmaps are handed to the main thread for display and later recycling.
 */
package shine.shineplayer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrilin.NativeCamera;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.R;
import shine.shineplayer.log.GLog;
import shine.shineplayer.server.CameraManagerWithPhoto;

/**
 * Description: <设备设置界面><br>
 */
public class SmartClassSettingDialog extends Dialog {
    private HomeActivity homeActivity;
    /**
     * Name of the visible tab, one of "info", "set" or "terminal"; the tab click handlers use it
     * to skip clicks on the tab already shown.
     */
    private String selector;
    private RelativeLayout infoRelative;
    private RelativeLayout setRelative;
    private RelativeLayout terminalRelative;

    private TextView infoText;
    private TextView setText;
    private TextView terminalText;
    private Button faceSetting;
    private TextView faceResult;
    private TextView cardCode;

    /**
     * Destroyed before dismissing when non-null, both by the close image and by the theme button.
     */
    private CameraManagerWithPhoto cameraTool;
    private int rotation = 0;
    private boolean imageShow = false;
    ImageView imageView;
    /**
     * Decoded, unrotated photo currently held; recycled by showPhoto when the next photo replaces
     * it.
     */
    Bitmap bitmap;
    /**
     * Photo currently displayed, which is the rotated copy or the same object as bitmap when
     * rotation is 0.
     */
    Bitmap outBitmap;

    public SmartClassSettingDialog(@NonNull final Context context, int themeResId) {
        super(context, themeResId);
        selector = "info";
        GLog.info("新建SmartClassSettingDialog.");
        // The context must be a HomeActivity, or this cast throws ClassCastException.
        homeActivity = (HomeActivity) context;
        WindowManager.LayoutParams lp;
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.smart_setting);
        if (getWindow() != null) {
            lp = getWindow().getAttributes();
            // Only four exact resolutions get a matching layout and size; for example 1920x1080
            // gives a 960x756 window. Any other resolution keeps the layout set above and the
            // window's default size.
            if (HomeActivity.realXSize == 1920 && HomeActivity.realYSize == 1080) {
                //已经使用1920×1080的布局
                setContentView(R.layout.smart_setting);
                lp.width = (int) (HomeActivity.realXSize * 0.5);
                lp.height = (int) (HomeActivity.realYSize * 0.7);
            } else if (HomeActivity.realXSize == 1366 && HomeActivity.realYSize == 768) {
                setContentView(R.layout.smart_setting_1366x768);
                // 1366*0.8 and 768*0.9 are truncated by the int cast to 1092 and 691.
                lp.width = (int) (HomeActivity.realXSize * 0.8);
                lp.height = (int) (HomeActivity.realYSize * 0.9);
            } else if (HomeActivity.realXSize == 1080 && HomeActivity.realYSize == 1920) {
                setContentView(R.layout.smart_setting_1080x1920);
                // Portrait 1080x1920 gives a 972x768 window.
                lp.width = (int) (HomeActivity.realXSize * 0.9);
                lp.height = (int) (HomeActivity.realYSize * 0.4);
            } else if (HomeActivity.realXSize == 768 && HomeActivity.realYSize == 1366) {
                setContentView(R.layout.smart_setting_768x1366);
                lp.width = (int) (HomeActivity.realXSize);
                // 1366*0.6 = 819.6, so the height is 819 while the width is the full 768.
                lp.height = (int) (HomeActivity.realYSize * 0.6);
            }
            getWindow().setAttributes(lp);
        }
        setOnShowListener(dialogInterface -> {
            //关闭拍照
            ((HomeActivity) context).closeCamera();
        });
        setOnDismissListener(dialogInterface -> {
            //延迟一秒后重新打开摄像头
            Flowable.just("").delay(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
                ((HomeActivity) context).openTakePictureCamera();
            });
        });
        infoRelative = findViewById(R.id.info_relative);
        setRelative = findViewById(R.id.set_relative);
        terminalRelative = findViewById(R.id.terminal_relative);
        infoText = findViewById(R.id.text_info);
        // Starts with the info tab marked selected, matching selector = "info".
        infoText.setSelected(true);
        setText = findViewById(R.id.text_set);
        setText.setSelected(false);
        terminalText = findViewById(R.id.text_terminal);
        terminalText.setSelected(false);
        //关闭按钮
        ImageView closeImage = findViewById(R.id.smart_close);
        Button themeSettingButton = findViewById(R.id.theme_setting);
        closeImage.setOnClickListener(view -> {
            if (cameraTool != null) {
                cameraTool.onDestroy();
            }
            dismiss();
        });
        infoText.setOnClickListener(view -> {
            // Each tab handler gives its own tab blue text on white and gives the other two white
            // text on blue. It then shows only its own panel.
            if (selector.equals("info")) {
                return;
            }
            selector = "info";
            //info页
            infoText.setTextColor(Color.parseColor("#33a3ff"));
            infoText.setBackgroundColor(Color.WHITE);
            infoText.setSelected(true);
            //set页
            setText.setTextColor(Color.WHITE);
            setText.setBackgroundColor(Color.parseColor("#2fa0fe"));
            setText.setSelected(false);
            //终端页
            terminalText.setTextColor(Color.WHITE);
            terminalText.setBackgroundColor(Color.parseColor("#2fa0fe"));
            terminalText.setSelected(false);
            infoRelative.setVisibility(View.VISIBLE);
            setRelative.setVisibility(View.GONE);
            terminalRelative.setVisibility(View.GONE);
        });
        setText.setOnClickListener(view -> {
            if (selector.equals("set")) {
                return;
            }
            selector = "set";
            //set页
            setText.setTextColor(Color.parseColor("#33a3ff"));
            setText.setBackgroundColor(Color.WHITE);
            setText.setSelected(true);
            //info页
            infoText.setTextColor(Color.WHITE);
            infoText.setBackgroundColor(Color.parseColor("#2fa0fe"));
            infoText.setSelected(false);
            //终端页
            terminalText.setTextColor(Color.WHITE);
            terminalText.setBackgroundColor(Color.parseColor("#2fa0fe"));
            terminalText.setSelected(false);
            setRelative.setVisibility(View.VISIBLE);
            infoRelative.setVisibility(View.GONE);
            terminalRelative.setVisibility(View.GONE);
        });
        terminalText.setOnClickListener(view -> {
            if (selector.equals("terminal")) {
                return;
            }
            selector = "terminal";
            //终端页
            terminalText.setTextColor(Color.parseColor("#33a3ff"));
            terminalText.setBackgroundColor(Color.WHITE);
            terminalText.setSelected(true);
            //info页
            infoText.setTextColor(Color.WHITE);
            infoText.setBackgroundColor(Color.parseColor("#2fa0fe"));
            infoText.setSelected(false);
            //set页
            setText.setTextColor(Color.WHITE);
            setText.setBackgroundColor(Color.parseColor("#2fa0fe"));
            setText.setSelected(false);
            terminalRelative.setVisibility(View.VISIBLE);
            setRelative.setVisibility(View.GONE);
            infoRelative.setVisibility(View.GONE);
        });
        themeSettingButton.setOnClickListener(v -> {
            GLog.info("点击进入主题。");
            //先关闭摄像头
            if (cameraTool != null) {
                cameraTool.onDestroy();
            }
            ((HomeActivity)context).elementManager.loadJsMethod("android('{\"name\":\"openZT\",\"action\":\"openZT\",\"content\":\"openZT\"}')");
            dismiss();
        });
        // The three tab setups run after the shared views are found; setTerminalView also assigns
        // cardCode, which setCode depends on.
        setInfoText();
        setSetText(context);
        //终端页
        setTerminalView(context);
    }

    /**
     * info页
     */
    private void setInfoText() {
        TextView macText = findViewById(R.id.info_mac_text);
        TextView ipText = findViewById(R.id.info_ip_text);
        TextView netText = findViewById(R.id.info_net_text);
        TextView gateText = findViewById(R.id.info_gate_text);
        TextView dnsText = findViewById(R.id.info_dns_text);
        TextView screenText = findViewById(R.id.info_screen_text);
        TextView systemText = findViewById(R.id.info_system_text);
        macText.setText(InfoUtil.macAddress);
        ipText.setText(InfoUtil.selfIp);
        netText.setText(InfoUtil.net);
        gateText.setText(InfoUtil.gate);
        dnsText.setText(InfoUtil.dns);
        // Example result: "1920x1080, DPI = 160" when dpi is 160.
        screenText.setText(HomeActivity.realXSize + "x" + HomeActivity.realYSize + ", DPI = " + HomeActivity.dpi);
        systemText.setText("6.0.1 , SDK:23");
        faceSetting = findViewById(R.id.face_setting);
        faceResult = findViewById(R.id.face_result);
        faceSetting.setOnClickListener(event -> {
            //先激活
            homeActivity.homeFlavors.activate(HomeActivity.faceUserName, HomeActivity.facePassword, result -> faceResult.setText("返回结果:" + result));
        });
    }


    /**
     * set页
     */
    private void setSetText(final Context context) {
        final EditText serveEdit = findViewById(R.id.set_serve_edit);
        final EditText ipEdit = findViewById(R.id.set_ip_edit);
        final EditText netEdit = findViewById(R.id.set_net_edit);
        final EditText gateEdit = findViewById(R.id.set_gate_edit);
        final EditText dnsEdit = findViewById(R.id.set_dns_edit);
        //HINT设定
        serveEdit.setHint(InfoUtil.getServerSrc());
        ipEdit.setHint(InfoUtil.selfIp);
        netEdit.setHint(InfoUtil.net);
        gateEdit.setHint(InfoUtil.gate);
        dnsEdit.setHint(InfoUtil.dns);
        Button save = findViewById(R.id.smart_save);
        save.setOnClickListener(v -> {
            //服务器设定
            if (serveEdit.getText().length() > 0) {
                String ip = serveEdit.getText().toString();
                String ip_sf = serveEdit.getText().toString();
                Intent intent = new Intent();
                intent.setAction("shine.intent.action.WEB_SETTING");
                intent.putExtra("action", "server_info");
                intent.putExtra("data", ip + "|" + InfoUtil.port + "|" + ip_sf + "|" + InfoUtil.ftpPort + "|" + InfoUtil.ftpUserName + "|" + InfoUtil.ftpPassWord);
                context.sendBroadcast(intent);
            }
            if (ipEdit.getText().length() > 0 || netEdit.getText().length() > 0 || gateEdit.getText().length() > 0 || dnsEdit.getText().length() > 0) {
                String ip;
                String mask;
                String gate;
                String dns;
                if (ipEdit.getText().length() > 0) {
                    ip = ipEdit.getText().toString();
                } else {
                    ip = ipEdit.getHint().toString();
                }
                if (netEdit.getText().length() > 0) {
                    mask = netEdit.getText().toString();
                } else {
                    mask = netEdit.getHint().toString();
                }
                if (gateEdit.getText().length() > 0) {
                    gate = gateEdit.getText().toString();
                } else {
                    gate = gateEdit.getHint().toString();
                }
                if (dnsEdit.getText().length() > 0) {
                    dns = dnsEdit.getText().toString();
                } else {
                    dns = dnsEdit.getHint().toString();
                }
                Intent intent = new Intent();
                intent.setAction("shine.intent.action.WEB_SETTING");
                intent.putExtra("action", "wire_info");
                intent.putExtra("data", "0|" + ip + "|" + mask + "|" + gate + "|" + dns + "|");
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * 设置终端页面
     */
    private void setTerminalView(final Context context) {
        TextureView cameraTexture = findViewById(R.id.camera_texture);
        //图片控件
        imageView = findViewById(R.id.picture_view);
        Button rotationButton = findViewById(R.id.rotation_button);
        Button takePictureButton = findViewById(R.id.take_picture_button);
        rotationButton.setOnClickListener(view -> {
            // Steps the shared rotation through 0, 90, 180 and 270, wrapping back to 0, then takes
            // a fresh photo so the new angle is shown at once.
            HomeActivity.roTing += 90;
            if (HomeActivity.roTing == 360) {
                HomeActivity.roTing = 0;
            }
            GLog.info("homeActivity.roTing:" + HomeActivity.roTing);
            takePictureImpl();
            // Rewrites the settings file only if it already exists. Every line starting with
            // "rotation" is dropped and a single "rotation = N" line is appended at the end, so
            // repeated clicks never add duplicates.
            File modifyMSettings = new File("/extdata/work/show/MSettings.ini");
            if (modifyMSettings.exists()) {
                StringBuilder allMSString = new StringBuilder();
                try {
                    FileInputStream fileInputStream = new FileInputStream(modifyMSettings);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        if (!line.startsWith("rotation")) {
                            allMSString.append(line).append("\n");
                        }
                    }
                    reader.close();
                    fileInputStream.close();
                    allMSString.append("rotation = ").append(HomeActivity.roTing).append("\n");
                    // The file is reopened for writing only after the reader is closed, and the
                    // FileOutputStream truncates it before the rebuilt text is written.
                    FileOutputStream fos = new FileOutputStream(modifyMSettings);
                    fos.write(new String(allMSString).getBytes());
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The live texture is hidden, so the terminal tab previews the camera only through still
        // photos in imageView.
        cameraTexture.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.VISIBLE);
        takePictureButton.setOnClickListener(view -> {
            takePictureImpl();
        });
        //读卡器显示
        cardCode = findViewById(R.id.terminal_readcard_bottom);
        SeekBar seekBar = findViewById(R.id.terminal_volume_seek);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int now = ((HomeActivity) context).smartVolume;
        // If the audio service is missing, max stays 0 and now keeps the activity's saved
        // smartVolume value.
        int max = 0;
        if (audioManager != null) {
            max = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            now = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        }
        GLog.info("now:" + now + "==" + max);
        seekBar.setMax(max);
        seekBar.setProgress(now);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int i, boolean b) {
                // The filter drops the change when there is no AudioManager. Otherwise the volume
                // is applied on the main thread and saved both under "notice" in the activity's
                // preferences and in smartVolume; i and k carry the same value.
                Flowable.just(i).filter(x -> audioManager != null).observeOn(AndroidSchedulers.mainThread()).subscribe(k -> {
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, k, 0);
                    HomeActivity homeActivity = (HomeActivity) context;
                    SharedPreferences settings = homeActivity.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("notice", i);
                    editor.apply();
                    homeActivity.smartVolume = k;
                }, Throwable::printStackTrace);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        Button volumeTestButton = findViewById(R.id.volume_test_button);
        volumeTestButton.setOnClickListener(view -> {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Plays the default notification sound so the user can hear the current
            // notification-stream volume.
            RingtoneManager.getRingtone(context.getApplicationContext(), ringtoneUri).play();
        });
    }

    /**
     * 显示读到的卡片编号
     *
     * @param code 卡片编号
     */
    public void setCode(String code) {
        // Callers may run on any thread, because the text is set on the main thread. The filter
        // drops the code when the card view was not found.
        Flowable.just(code).filter(x -> cardCode != null).observeOn(AndroidSchedulers.mainThread()).subscribe(code1 -> {
            cardCode.setText(code1);
        });
    }

    private void takePictureImpl() {
        // Both branches capture the same way and differ only in the angle passed to the rotation
        // matrix.
        if (!"without_system_sign".equals("megvii") && !"no_system".equals("m3288")) {
            Flowable.just("test").subscribeOn(Schedulers.io()).map(bit -> {
                NativeCamera nativeCamera = new NativeCamera();
                // The buffer holds one YV12 frame: a full luma plane plus two quarter-size chroma
                // planes, width*height*1.5 bytes in all. A 640x480 photo needs 460800 bytes.
                byte[] yv12Frame = new byte[(int) (homeActivity.photoWidth * homeActivity.photoHeight * 1.5)];
                int ss = nativeCamera.takePhoto(homeActivity.photoWidth, homeActivity.photoHeight, yv12Frame, yv12Frame.length);
                GLog.info("result:" + ss);
                // The frame is converted to NV21, then to JPEG, so BitmapFactory can decode it.
                byte[] tmp = HomeActivity.YV12toNV21(yv12Frame, new byte[yv12Frame.length], homeActivity.photoWidth, homeActivity.photoHeight);
                byte[] tt = HomeActivity.NV21toJPEG(tmp, homeActivity.photoWidth, homeActivity.photoHeight);
                GLog.info("start rotate picture.");
                Bitmap decoded = BitmapFactory.decodeByteArray(tt, 0, tt.length);
                Bitmap rotated = decoded;
                // At 0 degrees no copy is made, so both array entries point to the same bitmap.
                if (HomeActivity.roTing != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(HomeActivity.roTing, homeActivity.photoWidth, homeActivity.photoHeight);
                    rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                }
                // Returns the original and the displayed bitmap together so showPhoto can recycle
                // both later. The filter below drops the pair when decoding returns null.
                return new Bitmap[]{decoded, rotated};
            }).filter(pair -> pair[1] != null).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showPhoto, Throwable::printStackTrace);
        } else {
            Flowable.just("test").subscribeOn(Schedulers.io()).map(bit -> {
                NativeCamera nativeCamera = new NativeCamera();
                byte[] yv12Frame = new byte[(int) (homeActivity.photoWidth * homeActivity.photoHeight * 1.5)];
                int ss = nativeCamera.takePhoto(homeActivity.photoWidth, homeActivity.photoHeight, yv12Frame, yv12Frame.length);
                GLog.info("result:" + ss);
                byte[] tmp = HomeActivity.YV12toNV21(yv12Frame, new byte[yv12Frame.length], homeActivity.photoWidth, homeActivity.photoHeight);
                byte[] tt = HomeActivity.NV21toJPEG(tmp, homeActivity.photoWidth, homeActivity.photoHeight);
                GLog.info("start rotate picture.");
                Bitmap decoded = BitmapFactory.decodeByteArray(tt, 0, tt.length);
                Bitmap rotated = decoded;
                // This branch swaps 90 and 270, so the image turns in the opposite direction,
                // while 180 is left unchanged.
                int roTemp = HomeActivity.roTing;
                if (HomeActivity.roTing == 90) {
                    roTemp = 270;
                } else if (HomeActivity.roTing == 270) {
                    roTemp = 90;
                }
                if (HomeActivity.roTing != 0) {
                    Matrix matrix = new Matrix();
                    GLog.info("roTemp:" + roTemp);
                    matrix.postRotate(roTemp, homeActivity.photoWidth, homeActivity.photoHeight);
                    rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                }
                return new Bitmap[]{decoded, rotated};
            }).filter(pair -> pair[1] != null).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showPhoto, Throwable::printStackTrace);
        }
    }

    /** Shows the photo and its decoded original (pair[1], pair[0]), then frees the ones shown before. */
    private void showPhoto(Bitmap[] pair) {
        // The old bitmaps are remembered and the view is switched to the new one before recycling,
        // so imageView never draws a recycled bitmap. The isRecycled checks matter when both old
        // fields hold the same object at 0 degrees: the first recycle frees it and the second is
        // skipped.
        Bitmap oldBitmap = bitmap;
        Bitmap oldOutBitmap = outBitmap;
        imageView.setImageBitmap(pair[1]);
        bitmap = pair[0];
        outBitmap = pair[1];
        if (oldBitmap != null && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }
        if (oldOutBitmap != null && !oldOutBitmap.isRecycled()) {
            oldOutBitmap.recycle();
        }
    }
}
