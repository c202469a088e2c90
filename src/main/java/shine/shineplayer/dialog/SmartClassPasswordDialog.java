/*
 * Builds a modal numeric keypad dialog that gates entry to a settings screen. The constructor
 * sizes the window from the screen resolution recorded in HomeActivity, picks the expected code
 * from the build flavor or from a class_setup entry in an INI file, then attaches a KeyboardView
 * whose listener collects digits. After each digit the whole entry is compared with the expected
 * code, and a match posts a message to HomeActivity's handler and closes the dialog. The context
 * passed in must be a HomeActivity, because the listener casts it to reach homeHandler.
 */
package shine.shineplayer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.WindowManager;
import android.widget.TextView;

import io.reactivex.annotations.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import shine.shineplayer.BuildConfig;
import shine.shineplayer.HomeActivity;
import shine.shineplayer.R;
import shine.shineplayer.log.GLog;

/**
 * SMARTCLASS弾くポップアップ数字パスワード入力
 */
public class SmartClassPasswordDialog extends Dialog {
    /**
     * Digits typed so far. It is compared in full after every digit, so a match fires at the exact
     * length and there is no confirm key.
     */
    private String password = "";
    /**
     * Masked echo of two characters per digit, kept in step with password so the delete key can
     * drop the last pair.
     */
    private String showPassword = "";
    private TextView showText;
    /**
     * Expected code. It stays empty until the constructor fills it below.
     */
    private String passwordString = "";

    public SmartClassPasswordDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        // Taps outside the window do not close the dialog.
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Four exact resolutions get their own layout and size fractions. For example, at
            // 1920x1080 the window becomes 384 by 540 px. Any other resolution uses the default
            // layout at 60% by 80% of the screen.
            if (HomeActivity.realXSize == 1920 && HomeActivity.realYSize == 1080) {
                setContentView(R.layout.smartdialog);
                params.width = (int) (HomeActivity.realXSize * 0.2);
                params.height = (int) (HomeActivity.realYSize * 0.5);
            } else if (HomeActivity.realXSize == 1366 && HomeActivity.realYSize == 768) {
                setContentView(R.layout.smartdialog_1366x768);
                params.width = (int) (HomeActivity.realXSize * 0.27);
                params.height = (int) (HomeActivity.realYSize * 0.7);
            } else if (HomeActivity.realXSize == 1080 && HomeActivity.realYSize == 1920) {
                setContentView(R.layout.smartdialog_1080x1920);
                params.width = (int) (HomeActivity.realXSize * 0.34);
                params.height = (int) (HomeActivity.realYSize * 0.3);
            } else if (HomeActivity.realXSize == 768 && HomeActivity.realYSize == 1366) {
                setContentView(R.layout.smartdialog_768x1366);
                params.width = (int) (HomeActivity.realXSize * 0.5);
                params.height = (int) (HomeActivity.realYSize * 0.4);
            }else {
                setContentView(R.layout.smartdialog);
                params.width = (int) (HomeActivity.realXSize * 0.6);
                params.height = (int) (HomeActivity.realYSize * 0.8);
            }
            // The edited attributes have to be written back to the window before the new size
            // takes effect.
            getWindow().setAttributes(params);
        }
        // Looked up after setContentView, because findViewById searches whichever layout was
        // chosen above.
        showText = findViewById(R.id.password_input);


        // The two named flavors use fixed codes. Every other build reads the code from the INI
        // file and falls back to a default code when the file is missing or yields no value.
        if (BuildConfig.FLAVOR.equals("no_system")) {
            passwordString = "802317";
        } else if (BuildConfig.FLAVOR.equals("m3288")) {
            passwordString = "82606518";
        } else {
            File file = new File("/extdata/work/show/MSettings.ini");
            if (file.exists()) {
                FileInputStream fileInputStream = null;
                InputStreamReader inputStreamReader;
                try {
                    fileInputStream = new FileInputStream(file);
                    inputStreamReader = new InputStreamReader(fileInputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // the class_setup line holds the password and is not logged
                        if (!line.startsWith("class_setup")) {
                            GLog.info("readLine:" + line);
                        }
                        if (line.startsWith("class_setup")) {
                            // Expects the form "class_setup = value". A class_setup line without "
                            // = " leaves the earlier value in place, and if several lines match,
                            // the last one wins.
                            if (line.split(" = ").length > 1) {
                                passwordString = line.split(" = ")[1].trim();
                            }
                        }
                    }
                    if (passwordString.equals("")) {
                        passwordString = "2000";
                    }
                    bufferedReader.close();
                    fileInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                passwordString = "2000";
            }
        }

        KeyboardView keyboard = findViewById(R.id.popup_keyboard);
        // The listener treats codes 0 to 9 from this layout as digits, -2 as cancel and -3 as
        // delete. Any other code is ignored.
        Keyboard k1 = new Keyboard(context, R.xml.medicine_key);
        keyboard.setKeyboard(k1);
        keyboard.setEnabled(true);
        keyboard.setPreviewEnabled(false);
        keyboard.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // 根据primaryCode来区分不同的按键
                switch (primaryCode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Appending an int to a String adds its decimal digit, so "1" followed by
                        // key 2 gives "12".
                        password += primaryCode;
                        showPassword += "* ";
                        showText.setText(showPassword);
                        // On a match, the no_system and m3288 flavors open the media settings and
                        // all others open the smart settings. Once the entry grows longer than the
                        // code it can never match, and only delete or cancel can recover it.
                        if (password.equals(passwordString)) {

                            // message codes handled by HomeActivity
                            if (BuildConfig.FLAVOR.equals("no_system") ||
                                    BuildConfig.FLAVOR.equals("m3288")) {
                                ((HomeActivity) context).homeHandler.sendEmptyMessage(HomeActivity.MSG_OPEN_MEDIA_SET);
                            } else {
                                ((HomeActivity) context).homeHandler.sendEmptyMessage(HomeActivity.MSG_SMART_SETTING);
                            }
                            dismiss();
                        } else if (password.equals("3971")) {
                            if (BuildConfig.FLAVOR.equals("m3288")) {
                                ((HomeActivity) context).homeHandler.sendEmptyMessage(HomeActivity.MSG_SMART_SETTING);
                                dismiss();
                            }
                        }
                        break;
                    // cancel key of medicine_key
                    case -2:
                        // Clears the entry and its echo before dismissing, so showing the same
                        // instance again starts from empty.
                        password = "";
                        showPassword = "";
                        dismiss();
                        break;
                    // delete key of medicine_key
                    case -3:
                        // The length check keeps substring from going out of range on an empty
                        // entry. Each delete removes one digit and its two-character "* " mask.
                        if (password.length() > 0) {
                            password = password.substring(0, password.length() - 1);
                            showPassword = showPassword.substring(0, showPassword.length() - 2);
                            showText.setText(showPassword);
                        }
                        break;
                }
            }

            // The remaining callbacks are required by the listener interface and do nothing here.
            @Override
            public void onPress(int primaryCode) {

            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeUp() {
            }
        });
    }
}
