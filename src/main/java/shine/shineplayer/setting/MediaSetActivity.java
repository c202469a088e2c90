/*
 * A settings screen where the operator enters a server IPv4 address, a 12-character MAC and a
 * playback start delay, and saves them to two files. onCreate builds a full-screen view and fills
 * the fields on the app's thread pool. The IP and delay come from the INI file; the MAC comes from
 * SystemInformationUtil or the first line of the network file. The save button also runs on the
 * pool: it validates the IP and MAC, writes the colon-separated MAC to the network file and then
 * the INI file, and reports to the user through the handler. Enter or D-pad centre on a layout
 * highlights its field and records it in mType; D-pad up or down resets that field's background.
 */
package shine.shineplayer.setting;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.R;
import shine.shineplayer.ShineApp;
import shine.shineplayer.log.GLog;
import shine.shineplayer.phpsync.SystemInformationUtil;

/**
 * 显示屏写入IP、MAC、播放延时
 * */
public class MediaSetActivity extends Activity {

    /**
     * Layout rows that wrap each EditText. LayoutListener tells them apart by their view ids.
     */
    private RelativeLayout mIpLayout;

    private RelativeLayout mMACLayout;

    private RelativeLayout mStartDelayLayout;

    private EditText mIpEdit;

    private EditText mMACEdit;

    private EditText mStartDelayEdit;

    private ShineApp shineApp;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the UI thread, so the save runnable can post result codes from the pool and the toasts still
     * show on the UI thread. Code 0 means saved, 1 means a bad IP and 2 means a bad MAC. Code 0
     * also asks the app's handler to refresh network info with HomeActivity.MSG_CHANGE_NETINFO.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Toast.makeText(shineApp, "保存成功", Toast.LENGTH_SHORT).show();
                    shineApp.getHandler().sendEmptyMessage(HomeActivity.MSG_CHANGE_NETINFO);
                    break;
                case 1:
                    Toast.makeText(shineApp, "请输入正确的IP地址。", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(shineApp, "请输入正确的MAC地址。", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Last field activated with Enter or centre. Up and down keys pass it to EnAbleEdit so that
     * field's highlight is reset.
     */
    private TypeLayout mType = TypeLayout.ADDRESS;

    /**
     * Only ADDRESS, MAC and DELAY are assigned or matched in this class. EnAbleEdit ignores the
     * rest through its default branch.
     */
    private enum TypeLayout {
        ADDRESS,MAC,MASK,GATEWAY,DNS,FTPU,FTPP,DELAY
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.setContentView(R.layout.set_media);

        RelativeLayout returnView = (RelativeLayout) findViewById(R.id.top_title);
        returnView.setOnClickListener((v) ->  {
            this.finish();
        });

        mIpLayout = (RelativeLayout) findViewById(R.id.ethernet_set_address);
        mIpEdit = (EditText) findViewById(R.id.ethernet_set_address_edit);
        mIpLayout.setOnKeyListener(new LayoutListener());

        mMACLayout = (RelativeLayout) findViewById(R.id.ethernet_set_mask);
        mMACEdit = (EditText) findViewById(R.id.ethernet_set_mask_edit);

        TextView version_name = (TextView) findViewById(R.id.version_name);
        try{
            PackageInfo packInfo = getPackageManager().getPackageInfo(this.getPackageName(),0);
            // Shows the name with the code in brackets; versionName "2.1" and versionCode 21
            // display as "2.1(21)". A lookup failure is only logged and leaves the text view as
            // the layout set it.
            version_name.setText(packInfo.versionName + "("+packInfo.versionCode+")");
        }catch(Exception e){
            GLog.info("get version error:" + e.getMessage());
        }

        //播放延时
        mStartDelayLayout = (RelativeLayout) findViewById(R.id.set_start_delay);
        mStartDelayEdit = (EditText) findViewById(R.id.set_start_delay_edit);
        mStartDelayLayout.setOnKeyListener(new LayoutListener());
        // Default shown until the INI read on the pool thread replaces it, on the UI thread, with
        // the stored delay.
        mStartDelayEdit.setText("10");

        // The handler's toasts and both pool tasks go through shineApp, so it is assigned before
        // any of them can run.
        shineApp = (ShineApp) this.getApplication();

        // File and MAC reads run on the pool so onCreate does not block on I/O; the fields are set
        // on the UI thread.
        shineApp.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                //读取INI文件
                File iniFile = new File(InfoUtil.localIniFilePath);
                if (iniFile.exists()){
                    FileInputStream input = null;
                    BufferedReader bufReader = null;
                    try {
                        input = new FileInputStream(InfoUtil.localIniFilePath);
                        bufReader = null;
                        bufReader = new BufferedReader(new InputStreamReader(input));
                        String line = "";
                        String[] temps;
                        while ((line = bufReader.readLine()) != null) {
                            temps = line.split("=");

                            if (temps[0].equals("commuip")){//服务器IP
                                String ip = temps[1];
                                // The value is copied into a final local so the lambda can capture
                                // it and set the field on the UI thread.
                                runOnUiThread(() -> mIpEdit.setText(ip));
                            }else if (temps[0].equals("delay")) {
                                String delay = temps[1];
                                runOnUiThread(() -> mStartDelayEdit.setText(delay));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Each close has its own try so that a failure on the first does not skip
                        // the second.
                        try {
                            input.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            bufReader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                //读取MAC文件
                if ("no_system".equals("no_system") || "no_system".equals("m3288")){
                    // Colons are removed and letters upper-cased, so "aa:bb:cc:dd:ee:ff" shows as
                    // "AABBCCDDEEFF", the 12-character form the save check expects.
                    String macFromFile = new SystemInformationUtil().getMacAddress().replace(":","").toUpperCase(Locale.CHINESE);
                    if (macFromFile != null && !"".equals(macFromFile)){
                        runOnUiThread(() -> mMACEdit.setText(macFromFile.replace(":","").toUpperCase(Locale.CHINESE)));
                    } else {
                        File f = new File(InfoUtil.localNetWork);
                        if (f.exists()) {
                            try {
                                FileInputStream inputStream = new FileInputStream(f);
                                BufferedReader bufReader = null;
                                bufReader = new BufferedReader(new InputStreamReader(inputStream));
                                // Only the first line is read. Save writes the MAC to this file as
                                // "AA:BB:CC:DD:EE:FF" with no newline, and the next line strips it
                                // back to 12 characters.
                                String tempMac = bufReader.readLine();
                                runOnUiThread(() -> mMACEdit.setText(tempMac.replace(":","").toUpperCase(Locale.CHINESE)));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }else{
                    String mac = new SystemInformationUtil().getMacAddress().replace(":","").toUpperCase(Locale.CHINESE);
                    runOnUiThread(() -> mMACEdit.setText(mac));
                }
            }
        });

        //保存
        Button save = (Button) findViewById(R.id.ethernet_set_commit);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shineApp.threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a pool thread and reads the field text there. The checks run in
                        // order: empty IP, then non-IPv4 IP, then MAC length. Each failure posts
                        // its code and returns before any file is touched.
                        if (mIpEdit.getText().toString() == null || "".equals(mIpEdit.getText().toString())){
                            handler.sendEmptyMessage(1);
                            return;
                        }
                        if (!InetAddressUtils.isIPv4Address(mIpEdit.getText().toString())) {
                            handler.sendEmptyMessage(1);
                            return;
                        }
                        // Only the length is checked; the characters are not tested for hex
                        // digits.
                        if (mMACEdit.getText().toString().length() != 12){
                            handler.sendEmptyMessage(2);
                            return;
                        }
                        // Splits the 12 characters into six pairs joined by colons: "aabbccddeeff"
                        // becomes "AA:BB:CC:DD:EE:FF".
                        String mac = mMACEdit.getText().toString().substring(0, 2).toUpperCase() + ":" +
                                mMACEdit.getText().toString().substring(2, 4).toUpperCase() + ":" +
                                mMACEdit.getText().toString().substring(4, 6).toUpperCase() + ":" +
                                mMACEdit.getText().toString().substring(6, 8).toUpperCase() + ":" +
                                mMACEdit.getText().toString().substring(8, 10).toUpperCase() + ":" +
                                mMACEdit.getText().toString().substring(10, 12).toUpperCase();

                        File f = new File(InfoUtil.localNetWork);
                        if (!f.exists()) {
                            try {
                                f.createNewFile();
                                f.canWrite();
                                f.canRead();
                                f.canExecute();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Falls back to "10" only if the field or its text is null. An empty field
                        // is written as "delay=".
                        String startDelay = "10";
                        if (mStartDelayEdit != null && mStartDelayEdit.getText() != null){
                            startDelay = mStartDelayEdit.getText().toString();
                        }

                        //写入MAC文件
                        FileOutputStream fout = null;
                        try {
                            // Opening without append truncates the file, so it holds only the new
                            // MAC with no trailing newline.
                            fout = new FileOutputStream(f);
                            fout.write(mac.getBytes());
                            fout.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed MAC write returns here, so the INI file is left as it was
                            // and no success message is sent.
                            return;
                        } finally {
                            if (fout != null) {
                                try {
                                    fout.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        //写入INI文件
                        File iniFile = new File(InfoUtil.localIniFilePath);
                        if (!iniFile.exists()) {
                            // The parent directory is made first, because createNewFile fails when
                            // its directory does not exist.
                            File file = new File(InfoUtil.localIniFileDir);
                            if (!file.exists()){
                                file.mkdirs();
                            }
                            try {
                                iniFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        iniFile.canWrite();
                        iniFile.canRead();
                        String content = "";
                        content = content + "[showserver]\n";
                        content = content +"commuip=" + mIpEdit.getText().toString() + "\n";
                        content = content +"commuport=" + 9995 + "\n";
                        content = content +"ftpip=" + mIpEdit.getText().toString() + "\n";
                        content = content +"ftpusr=mediauser\n";
                        content = content +"ftppasswd=CHANGE_ME\n";
                        content = content +"ftpport=21\n";
                        content = content +"delay=" + startDelay + "\n";

                        FileOutputStream fout2 = null;
                        try {
                            fout2 = new FileOutputStream(iniFile);
                            fout2.write(content.getBytes());
                            fout2.flush();
                            fout2.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        } finally {
                            if (fout2 != null) {
                                try {
                                    fout2.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Sent once both writes have succeeded. A write error is printed and
                        // stops the save before this message.
                        handler.sendEmptyMessage(0);
                    }
                });
            }
        });
    }

    /**
     * Resets the highlight of the field named by type by calling EditLayout with false. Types
     * other than ADDRESS, MAC and DELAY change nothing.
     */
    private void EnAbleEdit(TypeLayout type){
        switch (type){
            case ADDRESS:
                EditLayout(mIpLayout,mIpEdit,false);
                break;
            case MAC:
                EditLayout(mMACLayout,mMACEdit,false);
                break;
            case DELAY:
                EditLayout(mStartDelayLayout,mStartDelayEdit,false);
                break;
            default:
                break;
        }
    }

    /**
     * With active true, the row gets the active background, its edit takes focus and the caret
     * moves to the end of the text. With false, the background is reset only if the row does not
     * hold focus; the second setBackgroundResource replaces the first, so the selector drawable is
     * the one that remains.
     */
    private void EditLayout(RelativeLayout layout, EditText edit,Boolean active){
        if (active) {
            layout.setBackgroundResource(R.drawable.input_active);
            edit.requestFocus();
            edit.setSelection(edit.getText().length());
        } else {
            if (!layout.hasFocus()) {
                layout.setBackgroundResource(R.drawable.input_normal);
                layout.setBackgroundResource(R.drawable.input_edit_selector);
            }
        }
    }
    /**
     * Enter or centre on a key-down records the row in mType and highlights it. Up or down resets
     * the row last recorded. Up and down act on both key-down and key-up, because only Enter and
     * centre are checked for ACTION_DOWN.
     */
    private class LayoutListener implements View.OnKeyListener{
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                    && event.getAction() == KeyEvent.ACTION_DOWN){
                switch (v.getId()){
                    case R.id.ethernet_set_address:
                        mType = TypeLayout.ADDRESS;
                        EditLayout(mIpLayout,mIpEdit,true);
                        break;
                    case R.id.ethernet_set_mask:
                        mType = TypeLayout.MAC;
                        EditLayout(mMACLayout,mMACEdit,true);
                        break;
                    case R.id.set_start_delay:
                        mType = TypeLayout.DELAY;
                        EditLayout(mStartDelayLayout,mStartDelayEdit,true);
                        break;
                }
            }else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP){
                EnAbleEdit(mType);
            }
            // Returning false leaves the event unconsumed, so normal key handling, such as D-pad
            // focus movement, still runs after this listener.
            return false;
        }
    }
}
