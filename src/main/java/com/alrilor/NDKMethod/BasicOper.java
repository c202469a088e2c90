package com.alrilor.NDKMethod;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.alrilor.driver.utils.HexDump;
import com.alrilor.driver.utils.SerialPortFinder;
import com.alrilor.entitys.HealthCard;
import com.alrilor.entitys.IDCard;
import com.alrilor.references.DCCallBack;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 基础操作类
 */

public class BasicOper {
    static {
        // These two libraries are loaded only on API level 17 and below; dc_mobile_mate is loaded
        // on every level. Loading happens once, when the class is first initialised, and every
        // native method here depends on it.
        if (Build.VERSION.SDK_INT <= 17) {
            System.loadLibrary("dcrf32");
            System.loadLibrary("wlt2bmp");
        }
        // If a library cannot be found, System.loadLibrary throws UnsatisfiedLinkError out of the
        // static initialiser, and later uses of the class then fail with NoClassDefFoundError.
        System.loadLibrary("dc_mobile_mate");
    }

    /**
     * 请求USB权限
     *
     * @param context 上下文
     * @return 0为找到设备（无权限时发起请求），-1为无法获取USB服务，-2为没有合适设备
     */
    public static int dc_AUSB_ReqPermission(Context context) {
        // getSystemService can return null when the service is unavailable; that case falls
        // through to -1 below rather than throwing.
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        PendingIntent mPermissionIntent;
        // The permission result is delivered as a broadcast of this custom action, so the caller
        // has to register a receiver for the same action string to learn whether the user granted
        // access.
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.alrilor.usb"), 0);
        // Both must be non-null before the device list is read; if either is null, the method
        // returns -1 without touching the device list.
        if (mUsbManager != null && mPermissionIntent != null) {
            // An empty device list skips the loop and ends in -2. HashMap iteration order is
            // unspecified, so with several supported readers attached, which one is chosen is not
            // defined.
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            UsbDevice device = null;
            while (deviceIterator.hasNext()) {
                UsbDevice candidate = deviceIterator.next();
                // 支持的设备的VID/PID
                if ((candidate.getVendorId() == 9595 && candidate.getProductId() == 12305) ||
                        (candidate.getVendorId() == 9595 && candidate.getProductId() == 12306) ||
                        (candidate.getVendorId() == 9595 && candidate.getProductId() == 12304) ||
                        (candidate.getVendorId() == 9595 && candidate.getProductId() == 40961) ||
                        (candidate.getVendorId() == 9595 && candidate.getProductId() == 40963) ||
                        (candidate.getVendorId() == 1137 && candidate.getProductId() == 28674) ||
                        (candidate.getVendorId() == 1137 && candidate.getProductId() == 28675) ||
                        (candidate.getVendorId() == 1137 && candidate.getProductId() == 41234)) {
                    // Only the first matching vendor/product pair is used, and every other
                    // attached device, supported or not, is ignored. A new reader model has to be
                    // added to this list, or it yields -2.
                    device = candidate;
                    break;
                }
            }
            if (device == null) {
                return -2;
            }
            // requestPermission is asynchronous and shows a dialog, so this method returns 0 both
            // when permission is already held and when a request has only just been issued. Check
            // hasPermission or wait for the broadcast before relying on access to the device.
            if (!mUsbManager.hasPermission(device)) {
                mUsbManager.requestPermission(device, mPermissionIntent);
            }
        } else {
            // Covers both a null UsbManager and a null PendingIntent.
            return -1;
        }
        // 0 means a supported device was found, not that access has been granted.
        return 0;
    }

    /**
     * 打开串口
     *
     * @param port         串口号
     * @param context      上下文
     * @param dFormat      数据格式
     * @param iBaudeRateOp 打开波特率
     * @return 多卡模块返回
     */
    public static native int dc_open(String port, Context context, String dFormat, int iBaudeRateOp);

    /**
     * 关闭串口通讯
     *
     * @return 多卡模块返回
     */
    public static native int dc_exit();

    /**
     * 改变默认的密码键盘输入语言
     *
     * @param Language 语言索引：
     *                 0：英文(默认)；
     *                 1：简体中文(不支持)；
     *                 2：繁体中文(不支持)；
     *                 3：韩文；
     *                 4：波兰文；
     *                 5：阿拉伯文；
     *                 6：希伯来文(不支持)；
     *                 7:日文(不支持)；
     *                 8:俄文；
     * @return
     */
    public static native int dc_setLanguageEnv(int Language);


    /**
     * 复位
     *
     * @return 多卡模块返回
     */
    public static native String dc_reset();

    /**
     * 检查打印机状态
     *
     * @return 打印机状态(0-正常,1-缺纸,2-打印机损坏,3-其他错误)
     */
    public static native String dc_printstatus();

    /**
     * 打印一维码
     *
     * @param data 条码数据
     * @return 多卡模块返回
     */
    public static native String dc_printOnedimensional(int backup, int type, int cutpage, byte[] data);

    /**
     * 设置打印参数
     *
     * @param fontsize   字体大小
     * @param prn_unit   纵向倍数
     * @param prn_space  横向倍数
     * @param prn_gap    行间距
     * @param prn_offset 偏移
     * @param alimode    对齐方式
     * @return 多卡模块返回
     */
    public static native String dc_setprint(int fontsize, int prn_unit, int prn_space, int prn_gap, int prn_offset, int alimode);

    /**
     * 打印字符
     *
     * @param pdata 打印数据
     * @return 多卡模块返回
     */
    public static native String dc_printcharacter(byte[] pdata);

    /**
     * 打印图片
     *
     * @param start_x   图片打印到X抽的起始位置
     * @param start_y   图片打印到y抽的起始位置
     * @param srchigh   图像高度
     * @param srclen    图像宽度
     * @param colortype 图像色彩类型
     * @param pdata     图像数据
     * @return 多卡模块返回
     */
    public static native String dc_printPicture(int start_x, int start_y, int srchigh, int srclen, int colortype, byte[] pdata);


    /**
     * 走纸
     *
     * @param high 行数(多少个24点)
     * @return 多卡模块返回
     */
    public static native String dc_printenter(int high);

    /**
     * 控制LED灯
     *
     * @return 多卡模块返回
     */
    public static native String dc_ctlled(int interval, int flash);

    /**
     * 控制LCD背光开关
     *
     * @param onoff 开关
     * @return 多卡模块返回
     */
    public static native String dc_ctlbacklight(boolean onoff);

    /**
     * 开始读磁条卡
     *
     * @return 多卡模块返回
     */
    public static native String dc_startreadmag();

    /**
     * 停止读磁条卡
     *
     * @return 多卡模块返回
     */
    public static native String dc_stopreadmag();

    /**
     * 读磁条卡数据
     *
     * @return 多卡模块返回
     */
    public static native String dc_readmag();

    /**
     * 读磁条卡全部磁道
     *
     * @return 多卡模块返回
     */
    public static native String dc_readmagcardall(int mode);

    /**
     * 发出蜂鸣声
     *
     * @param time 时长 0->255
     * @return 多卡模块返回
     */
    public static native String dc_beep(int time);

    /**
     * 获取版本号
     *
     * @return 多卡模块返回
     */
    public static native String dc_getver();

    /**
     * 读取设备序列号
     *
     * @return 多卡模块返回
     */
    public static native String dc_readdevsnr();

    /**
     * 获取输入密码
     *
     * @param mode    0-15
     * @param maxLen  密码长度
     * @param timeOut 超时时间 为0时，无超时时间
     * @return 多卡模块返回
     */
    public static native String dc_getinputkey(int mode, int maxLen, int timeOut);

    /**
     * 获取输入的密码
     *
     * @return 多卡模块返回
     */
    public static native String dc_GetInputPass(int mode);

    /**
     * 开始密码输入
     *
     * @return 多卡模块返回
     */
    public static native String dc_PassIn(int mode);

    /**
     * 获取密码输入结果
     *
     * @return 多卡模块返回
     */
    public static native String dc_PassGet();

    /**
     * 与密码键盘通讯
     *
     * @return 多卡模块返回
     */
    public static native String dc_PinpadCommunication(String data, int mode);

    /**
     * 明文数据加密
     *
     * @param nSourceLen 明文数据长度
     * @param nCryMode   加密方式：0: 3DES；1: SM4；2: DES
     * @param SourceData 明文数据
     * @return  (接口说明：data：返回8byte或16 byte加密后的数据)
     */
    public static native String dc_CreatDesData(int nSourceLen, int nCryMode, String SourceData);
    /**
     * 获取密钥装载成功之后可以把明文密码加密
     * @param nSourceLen 明文数据长度
     * @param nCryMode 加密方式：0: 3DES；1: SM4；2: DES
     * @param SourceData 明文数据
     * @return
     */
    public static native String dc_CreatDesDataECB(int nSourceLen, int nCryMode, String SourceData);
    /**
     * 明文数据加密
     * @param nSourceLen 明文数据长度
     * @param nCryMode   加密方式：0: 3DES；1: SM4；2: DES
     * @param SourceData 明文数据
     * @return  (接口说明：data：返回8byte或16 byte加密后的数据)
     */
    public static native String dc_CreatSm4Data(int nSourceLen, int nCryMode, String SourceData);
    /**
     * 获取密钥装载成功之后可以把明文密码加密
     * @param nSourceLen 明文数据长度
     * @param nCryMode 加密方式：0: 3DES；1: SM4；2: DES
     * @param SourceData 明文数据
     * @return
     */
    public static native String dc_CreatSm4DataECB(int nSourceLen, int nCryMode, String SourceData);

    /**
     * 密钥装载成功之后可以对数据进行分组加密
     * @param nSourceLen 明文数据长度
     * @param nCryMode 加密方式：0: 3DES；1: SM4；2: DES
     * @param SourceData 明文数据
     * @return
     */
    public static native String dc_CreatMacDataECB(int nSourceLen, int nCryMode, String SourceData);
    /**
     * 取消密码输入
     *
     * @return
     */
    public static native String dc_PassCancel();

    /**
     * 获取加密后的密码
     *
     * @param offset 偏移
     * @param length 长度
     * @return 多卡模块返回
     */
    public static native String dc_GetEnPass(int offset, String length);

    /**
     * TDES 加密算法
     *
     * @return (接口说明：data：返回8byte或16 byte加密后的数据)
     */
    public static native String dc_tripledes_hex(String data, int type, String data2);

    /**
     * DES 加密算法
     *
     * @return(接口说明：data：返回8byte或16 byte加密后的数据)
     */
    public static native String dc_des_hex(String data, int type, String data2);

    /**
     * 显示内容
     *
     * @param str_msg 显示内容
     * @return 多卡模块返回
     */
    public static native String dc_dispinfo(int len_msg, int line, String str_msg);

    /**
     * 显示字符串
     *
     * @param str_msg 显示内容
     * @return 多卡模块返回
     */
    public static native String dc_disp_str(String str_msg);

    /**
     * LCD显示文本
     *
     * @return 多卡模块返回
     */
    public static native String dc_LcdDisplayText(Context context, int start_x, int start_y, int width, int height, String text);

    /**
     * 清屏
     *
     * @param line 1->7 行
     * @return 多卡模块返回
     */
    public static native String dc_lcdclrscrn(int line);

    /**
     * 读非接触卡
     *
     * @param mode 0x00:寻未休眠的卡，0x01:寻所有的卡
     * @return 多卡模块返回
     */
    public static native String dc_request(int mode);

    /**
     * 防碰撞, 选择第一张被寻到的卡
     *
     * @param cardsn 上一结果
     * @return 多卡模块返回
     */
    public static native String dc_anticoll(int cardsn);

    /**
     * 选择多张卡
     *
     * @param snrin 卡号
     * @return 多卡模块返回
     */
    public static native String dc_select(String snrin);

    /**
     * 密钥验证
     *
     * @param mode 0: KEYA 验证，1: KEYB 验证
     * @return 多卡模块返回
     */
    public static native String dc_authentication(int mode, int snr_addd4);

    /**
     * 读卡, 块操作
     *
     * @param addr 块位置
     * @return 多卡模块返回
     */
    public static native String dc_read_hex(int addr);

    /**
     * 写卡, 块操作
     *
     * @param addr    块位置
     * @param pdata_hex 写卡内容 32字符
     * @return 多卡模块返回
     */
    public static native String dc_write_hex(int addr, String pdata_hex);

    /**
     * M1-Halt
     *
     * @return 多卡模块返回
     */
    public static native String dc_halt();

    /**
     * 读值
     *
     * @param addr 块位置
     * @return 多卡模块返回
     */
    public static native String dc_readval(int addr);

    /**
     * 初始化值
     *
     * @param addr 块位置
     * @return 多卡模块返回
     */
    public static native String dc_initval_ml(int addr);

    /**
     * 减值
     *
     * @param addr 块位置
     * @return 多卡模块返回
     */
    public static native String dc_decrement(int addr, int value);

    /**
     * 装载密钥
     *
     * @return 多卡模块返回
     */
    public static native String dc_load_key_hex(int mode, int sec, String key_hex);

    /**
     * 读值
     *
     * @return 多卡模块返回
     */
    public static native String dc_readval_ml();

    /**
     * 减值
     *
     * @return 多卡模块返回
     */
    public static native String dc_decrement_ml(int data_hex);

    /**
     * 修改控制块
     *
     * @param snr  数据
     * @param key1 key1
     * @param key2 key2
     * @param key3 key3
     * @param key4 key4
     * @param key5 key5
     * @param key6 key6
     * @return 多卡模块返回
     */
    public static native String dc_changeb3_hex(int mode, String snr, byte key1, byte key2,
                                                byte key3, byte key4, byte key5, String key6);

    /**
     * ULC卡认证
     *
     * @return 多卡模块返回
     */
    public static native String dc_auth_ulc_hex(String key_hex);

    /**
     * ULC卡修改密钥
     *
     * @return 多卡模块返回
     */
    public static native String dc_changekey_ulc_hex(String key_hex);

    /**
     * QPBOC基础命令02
     *
     * @param data 一基础
     * @param card 二基础
     * @return 多卡模块返回
     */
    public static native String dc_QpbocDebit(String data, String card);

    /**
     * 获取打印状态
     *
     * @return 0：正常；1：缺纸；2：打印机损坏；3：其他错误
     */
    public static native String dc_checkprint();


    /**
     * 获取指纹数据
     *
     * @return 多卡模块返回
     */
    public static native String dc_getfingerdata();

    /**
     * 获取身份证UID
     *
     * @return 多卡模块返回
     */
    public static native String dc_getuid_i_d();

    /**
     * 获取身份证序列号
     *
     * @return 多卡模块返回
     */
    public static native String dc_get_idsnr();

    /**
     * 获取SDK版本号
     *
     * @return 多卡模块返回
     */
    public static native String dc_getSdkver();

    /**
     * 选择信息
     *
     * @param pd_len 数据
     * @return 返回型类型 为 5+len
     */
    public static native String dc_select2(String pd_len);

    /**
     * CPU卡APDU指令
     *
     * @param cmd_data   命令数据
     * @return 多卡模块返回
     */
    public static native String dc_cpuapdu_hex(String cmd_data);

    /**
     * 解析IC卡内容
     *
     * @param data0 file_id
     * @param data1 file_inf
     * @return 多卡模块返回
     */
    public static native String dc_ICCardInfo(String data0, String data1);

    /**
     * @param cardno   卡号
     * @param Password 密码
     * @param CutNo    Psam卡号（设置成0即可）
     * @return 多卡模块返回
     */
    public static native String dc_GetArqc(int cardno, String Password, String CutNo);

    /**
     * CPU卡上电复位
     *
     * @return 返回型类型 为 3+len
     */
    public static native String dc_cpureset_hex();

    /**
     * CPU卡APDU指令（不输出TPDL）
     *
     * @param pdata  数据
     * @return 返回型类型 为 5+len
     */
    public static native String dc_cpuapduInt_hex(String pdata);

    /**
     * 设置CPU卡电压
     *
     * @return 多卡模块返回
     */
    public static native String dc_SetCpuVoltage(int voltage);


    /**
     * M1内部密钥验证
     *
     * @param mode   0：A验证；1：B验证（密钥测试在模块内部，不向PC上传密钥）
     * @return 多卡模块返回
     */
    public static native String dc_pass_key_value2(int mode);

    /**
     * 关CPU卡电源
     * @return  多卡模块返回
     */
    public static native String dc_cpudown();


    /**
     * 复位关闭
     *
     * @return
     */
    public static native String dc_reset_close();

    /**
     * psam命令信息
     *
     * @param ucData     数据
     * @param ucData_len 数据长度
     * @return
     */
    public static native String dc_pro_commandsource_int(String ucData, int ucData_len);

    /**
     * CPU卡复位
     * @return  返回型类型 为 2+len
     */
    public static native String dc_pro_resethex();

    /**
     * CPU卡指令
     *
     * @param snr         指令数据
     * @param snr_len_op1 参数
     * @return 多卡模块返回
     */
    public static native String dc_pro_commandhex(String snr, int snr_len_op1);

    /**
     * CPU卡停活
     *
     * @return 多卡模块返回
     */
    public static native String dc_pro_halt();

    /**
     * CPU卡复位
     *
     * @return 返回型类型 为 2+len
     */
    public static native String dc_pro_resetInt_hex();

    /**
     * 密钥验证 二次密钥
     *
     * @param mode 0：A验证；1：B验证
     * @return 多卡模块返回
     */
    public static native String dc_pass_key_value(int mode);

    /**
     * CPU卡指令
     *
     * @param snr         指令数据
     * @param snr_len_op1 参数
     * @return 多卡模块返回
     */
    public static native String dc_procommandInt_hex(String snr, int snr_len_op1);

    /**
     * 防碰撞
     *
     * @param length   长度
     * @return 多卡模块返回
     */
    public static native String dc_anticoll2(int length);

    /**
     * attrib
     *
     * @param atr  数据
     * @param mode 模式
     * @return
     */
    public static native String dc_attrib(String atr, int mode);

    /**
     * 读市民卡
     *
     * @return 多卡模块返回
     */

    public static native String dc_CitizenCard();

    /**
     * 激活卡片
     *
     * @return 多卡模块返回
     */
    public static native String dc_ActivateCard(String EgAPP_PKB_GetPIN);
    /**********************************************高频接口**************************************************************************************/
    /**
     * 寻卡
     *
     * @param mode 0x52:寻未休眠的卡，0x26:寻所有的卡
     * @return 多卡模块返回
     */
    public static native String dc_request_b_hex(byte mode, byte atqb);

    /**
     * 恢复块数据
     *
     * @param blockaddr 块地址(0-63扇区)
     * @return 多卡模块返回
     */
    public static native String dc_restore(int blockaddr);

    /**
     * 在transfer 或者restore 之后要进行该操作。进行该动作的前提是transfer 或者restore 之后仍未发生寻卡操作。
     * 只要对同一扇区其中任何一块的操作完成后，就不需要对其他块再进行操作了
     *
     * @param blockaddr 块地址(0-63扇区)
     * @return 多卡模块返回
     */
    public static native String dc_transfer(int blockaddr);

    /**
     * 初始化命令（仅M1 和UL 用）
     *
     * @param blockaddr 块地址
     * @param value     初始值
     * @return 多卡模块返回
     */
    public static native String dc_initval(int blockaddr, int value);

    /**
     * 增值
     *
     * @param blockaddr 块地址
     * @param value     增量值
     * @return 多卡模块返回
     */
    public static native String dc_increment(int blockaddr, int value);

    /**
     * 显示数据
     *
     * @return 多卡模块返回
     */
    public static native String dc_dispinfoSrc(int start_x, int start_y, byte[] data_source);

    /**
     * 设置CPU卡座
     *
     * @return 多卡模块返回
     */
    public static native String dc_setcpu(int high);

    /**
     * 设置CPU卡参数
     *
     * @return 多卡模块返回
     */
    public static native String dc_setcpupara(int front_op1, int end_op2, int time_len_op);

    /**
     * 配置卡类型
     *
     * @return 多卡模块返回
     */
    public static native String dc_config_card(int type);

    /**
     * 读EEPROM
     *
     * @return 多卡模块返回
     */
    public static native String dc_srd_eeprom_hex(int offset, int length);

    /**
     * 写EEPROM
     *
     * @return 多卡模块返回
     */
    public static native String dc_swr_eeprom_hex(int offset, String data_hex);

    /**
     * 二维码
     *
     * @return 多卡模块返回
     */
    public static native String dc_Scan2DBarcode(int timeout);

    /**
     * 关闭二维码
     *
     * @return 多卡模块返回
     */
    public static native String dc_Scan2DBarcodeExit();

    /**
     * 开启二维码
     *
     * @return 多卡模块返回
     */
    public static native String dc_Scan2DBarcodeStart(int timeout);

    /**
     * 获取二维码信息
     *
     * @return 接口返回
     */
    public static native String dc_Scan2DBarcodeGetData();

    /**
     * A single listener for the whole process; each call to dc_SetBarcodeCallback replaces the
     * previous one.
     */
    private static DCCallBack.BarcodeCallBack mBaBarcodeCallBack;
    /**
     * 返回二维码、
     * @param src
     */
    public static void dc_BardCodeReceive(byte[] src) {
        // With no listener registered, the received bytes are dropped.
        if(mBaBarcodeCallBack != null){
            // Decoded with the platform default charset, which is UTF-8 on Android; byte sequences
            // that are not valid UTF-8 become U+FFFD replacement characters.
            String  str = new String(src);
            mBaBarcodeCallBack.Receive(str);
        }
    }
    /**
     * 设置二维码监听
     * @param mBaBarcodeCallBack
     */
    public static void dc_SetBarcodeCallback(DCCallBack.BarcodeCallBack mBaBarcodeCallBack) {
        // Passing null turns delivery off, since dc_BardCodeReceive then drops incoming data.
        BasicOper.mBaBarcodeCallBack = mBaBarcodeCallBack;
    }
    /**
     * 配置二维码
     *
     * @return 多卡模块返回
     */
    public static native String dc_Config2DBarcode(int head, int back);

    /**
     * 多卡座状态读取
     * @return 多卡模块返回
     */
    public static native String dc_MulticardStatus();

    /**
     * 获取射频卡类型
     *
     * @return 多卡模块返回
     */
    public static native String dc_RfGetCardType();

    /**
     * 多卡座寻卡
     *
     * @return 多卡模块返回 08+ len
     */
    public static native String dc_RequestMultiCard();

    /**
     * TTS播放配置
     *
     * @return 多卡模块返回
     */
    public static native String dc_TtsVoiceConfig(int volume, int speed);
    /**
     * TTS语音播放
     * @param TtsVolume
     * @param TtsVoice
     * @return
     */
    public static native String dc_TtsVoicePlay(int TtsVolume,byte[]  TtsVoice);
    /**
     * 检测4442卡
     *
     * @return 多卡模块返回
     */
    public static native String dc_Check_4442();

    /**
     * 检测4428卡
     * @return 多卡模块返回
     */
    public static native String dc_Check_4428();
    /**
     * 4442卡下电
     *
     * @return 多卡模块返回
     */
    public static native String dc_down_4442();
    /**
     * 4428卡下电
     *
     * @return 多卡模块返回
     */
    public static native String dc_down_4428();

    /**
     * 读4442卡数据
     *
     * @return 多卡模块返回
     */
    public static native String dc_read_4442_hex(int offset, int length);

    /**
     * 读4428卡数据
     *
     * @return 多卡模块返回
     */
    public static native String dc_read_4428_hex(int offset, int length);

    /**
     * 写4442卡数据
     *
     * @return 多卡模块返回
     */
    public static native String dc_write_4442_hex(int offset, int length, String data_hex);

    /**
     * 写4428卡数据
     *
     * @return 多卡模块返回
     */
    public static native String dc_write_4428_hex(int offset, int length, String data_hex);

    /**
     * 读4442卡保护数据
     *
     * @return 多卡模块返回
     */
    public static native String dc_readprotect_4442_hex(int offset, int length);

    /**
     * 读4428卡保护数据
     *
     * @return 多卡模块返回
     */
    public static native String dc_readprotect_4428_hex(int offset, int length);

    /**
     * 写4442卡保护数据
     *
     * @return 多卡模块返回
     */
    public static native String dc_writeprotect_4442_hex(int offset, int length, String data_hex);

    /**
     * 写4428卡保护数据
     *
     * @return 多卡模块返回
     */
    public static native String dc_writeprotect_4428_hex(int offset, int length, String data_hex);

    /**
     * 校验4442卡密码
     *
     * @return 多卡模块返回
     */
    public static native String dc_verifypin_4442_hex(String pin_hex);

    /**
     * 校验4428卡密码
     *
     * @return 多卡模块返回
     */
    public static native String dc_verifypin_4428_hex(String pin_hex);

    /**
     * 读4442卡密码
     *
     * @return 多卡模块返回
     */
    public static native String dc_readpin_4442_hex();

    /**
     * 读4428卡密码
     *
     * @return 多卡模块返回
     */
    public static native String dc_readpin_4428_hex();

    /**
     * 读4442卡密码剩余次数
     *
     * @return 多卡模块返回
     */
    public static native String dc_readpincount_4442();

    /**
     * 读4428卡密码剩余次数
     *
     * @return 多卡模块返回
     */
    public static native String dc_readpincount_4428();

    /**
     * 修改4442卡密码
     *
     * @return 多卡模块返回
     */
    public static native String dc_changepin_4442_hex(String pin_hex);

    /**
     * 修改4428卡密码
     *
     * @return 多卡模块返回
     */
    public static native String dc_changepin_4428_hex(String pin_hex);

    /**
     * 开关灯
     *
     * @return 多卡模块返回
     */
    public static native String dc_LedControl(int LedControl);

    /**
     * 开关灯
     *
     * @return 多卡模块返回
     */
    public static native String dc_LedDisplay(int LedNum, int LedControl, int LedControlTime);

    /**
     * 获取电池电量
     *
     * @return 多卡模块返回
     */
    public static native String dc_GetBatteryValue();

    /**
     * 字库下载开始
     *
     * @return 多卡模块返回
     */
    public static native String dc_WordStockBegin(int WordIndex, long WordDateLanth);

    /**
     * 字库下载
     *
     * @return 多卡模块返回
     */
    public static native String dc_WordStockPocess(int WordIndex, int WordDateIndex, long WordDateLanth, byte[] WordDateSource);

    /**
     * 写入密钥
     *
     * @return 多卡模块返回
     */
    public static native String dc_InstallKbKey(int KeyID, int DataLanth, String Data);

    /**
     * 设置密钥索引
     *
     * @return 多卡模块返回
     */
    public static native String dc_SetKbKeyID(int KeyID);

    /**
     * 检测卡片
     *
     * @return 多卡模块返回
     */
    public static native String dc_CheckCard();

    /**
     * 卡片状态
     *
     * @return 多卡模块返回
     */
    public static native String dc_card_status();

    /**
     * 高频自动寻卡读卡接口
     *
     * @return 多卡模块返回
     */
    public static native String dc_cardAB();

    /**
     * Each native declaration is bound by name and signature to a function in the libraries loaded
     * above. Renaming a method or changing a parameter or return type breaks that binding, and the
     * call then fails with UnsatisfiedLinkError.
     */
    public static native String dc_typeab_card_status();

    public static native String dc_card_hex(int sectro);

    public static native String dc_card_n_hex(int sectro);

    public static native String dc_card_exist();

    public static native String dc_card_b_hex();

    public static native String dc_DfuAccess();

    public static native String dc_DfuBegin(int WordIndex, long WordDateLanth);

    public static native String dc_DfuPocess(int WordDateIndex, byte[] WordDateSource);

    public static native String dc_WakeDevice();

    public static native String dc_RestDevice();

    public static native String dc_SelfServiceDeviceReset();

    public static native String dc_SelfServiceDeviceConfig(int Config);

    public static native String dc_SelfServiceDeviceConfigPlace(int Config);

    public static native String dc_SelfServiceDeviceSensorStatus();

    public static native String dc_SelfServiceDeviceCardMove(int Option, int Times);

    public static native String dc_SelfServiceDeviceCardEject(int ConfigCache, int ConfigPlace);

    public static native String dc_SelfServiceDeviceCardInject(int ConfigCache, int ConfigPlace);

    public static native String dc_SelfServiceDeviceConfigFront(int Config);

    public static native String dc_SelfServiceDeviceConfigBack(int Config);

    public static native String dc_SelfServiceDeviceCardStatus();

    public static native String dc_SelfServiceDeviceCheckCardType();

    /**
     * 获取身份证解码数据
     * @return
     */
    public static IDCard dc_get_i_d_raw_info(){
        // Success is signalled by the status "0000" at the start of the returned string; any other
        // status returns null.
        String hexStr = dc_get_i_d_raw_string();
        if(hexStr.startsWith("0000")){
            // The pipe is escaped because split takes a regular expression, in which a bare "|"
            // matches the empty string and would split between every character. The limit -1 keeps
            // trailing empty fields: "0000|a||" yields ["0000","a","",""], whereas split without a
            // limit yields ["0000","a"], and the fixed indices below would stop lining up.
            String[] idCardArray = hexStr.split("\\|",-1);
            IDCard mIDCard = new IDCard();
            // Index 0 is the status, so the fields start at 1: nine text fields from 1 to 9, then
            // the photo at 10.
            mIDCard.setName(idCardArray[1]);
            mIDCard.setSex(idCardArray[2]);
            mIDCard.setNation(idCardArray[3]);
            mIDCard.setBirthday(idCardArray[4]);
            mIDCard.setAddress(idCardArray[5]);
            mIDCard.setId(idCardArray[6]);
            mIDCard.setOffice(idCardArray[7]);
            mIDCard.setStartTime(idCardArray[8]);
            mIDCard.setEndTime(idCardArray[9]);
            // The photo hex string is stored twice, once decoded to bytes and once as received.
            mIDCard.setPhotoData(HexDump.hexStringToByteArray(idCardArray[10]));
            mIDCard.setPhotoDataHexStr(idCardArray[10]);
            return mIDCard;
        }
        return null;
    }
    /**
     *  获取身份证解码数据
     * @return
     */

    public native static String dc_get_i_d_raw_string();

    /**
     * Native reader behind dc_SamAReadCardInfo; it returns the raw '|'-separated string that the
     * public method parses.
     */
    private native static String dc_SamAReadCardInfoString(int retIncludeData);
    /**
     * retIncludeData selects the response shape. A value of 2 returns only field 1 as extra data.
     * A value of 3 adds one extra-data field after the fingerprint. Any other value stops at the
     * fingerprint. Returns null unless the string starts with "0000".
     */
    public static IDCard dc_SamAReadCardInfo(int retIncludeData) {
        String startReadCard = dc_SamAReadCardInfoString(retIncludeData);
        Log.i("dc_SamAReadCardInfo", startReadCard.substring(0, Math.min(4, startReadCard.length())));
        if (startReadCard.startsWith("0000")) {
            String[] cardInfoArray = startReadCard.split("\\|", -1);
            IDCard mIDCard = new IDCard();
            // In mode 2, field 1 is the extra data itself, not a type marker, so the type is left
            // unset and no other field is read.
            if (retIncludeData == 2) {
                mIDCard.setExtraData(cardInfoArray[1]);
                return mIDCard;
            }
            // Field 1 is a type marker choosing one of three fixed layouts. Type 0: text fields 2
            // to 10, photo 11, fingerprint 12, extra 13. Type 1: the foreign_ fields 2 to 13,
            // photo 14, fingerprint 15, extra 16. Type 2: the hongkong_macao_taiwan fields 2 to
            // 11, photo 12, fingerprint 13, extra 14.
            if (cardInfoArray[1].equals("0")) {
                mIDCard.setType(0);
                mIDCard.setName(cardInfoArray[2]);
                mIDCard.setSex(cardInfoArray[3]);
                mIDCard.setNation(cardInfoArray[4]);
                mIDCard.setBirthday(cardInfoArray[5]);
                mIDCard.setAddress(cardInfoArray[6]);
                mIDCard.setId(cardInfoArray[7]);
                mIDCard.setOffice(cardInfoArray[8]);
                mIDCard.setStartTime(cardInfoArray[9]);
                mIDCard.setEndTime(cardInfoArray[10]);
                mIDCard.setPhotoDataHexStr(cardInfoArray[11]);
                // The photo is kept both as hex and decoded, while the fingerprint is stored only
                // as decoded bytes.
                mIDCard.setPhotoData(HexDump.hexStringToByteArray(cardInfoArray[11]));
                mIDCard.setFingerprintData(HexDump.hexStringToByteArray(cardInfoArray[12]));
                // Only mode 3 reads the field after the fingerprint; in every layout the extra
                // data sits at the fingerprint index plus one.
                if (retIncludeData != 3) {
                    return mIDCard;
                }
                mIDCard.setExtraData(cardInfoArray[13]);
                return mIDCard;
            } else if (cardInfoArray[1].equals("1")) {
                mIDCard.setType(1);
                mIDCard.setForeign_name(cardInfoArray[2]);
                mIDCard.setForeign_sex(cardInfoArray[3]);
                mIDCard.setForeign_id(cardInfoArray[4]);
                mIDCard.setForeign_citizenship(cardInfoArray[5]);
                mIDCard.setForeign_chinese_name(cardInfoArray[6]);
                mIDCard.setForeign_expire_start_day(cardInfoArray[7]);
                mIDCard.setForeign_expire_end_day(cardInfoArray[8]);
                mIDCard.setForeign_birth_day(cardInfoArray[9]);
                mIDCard.setForeign_version_number(cardInfoArray[10]);
                mIDCard.setForeign_department_code(cardInfoArray[11]);
                mIDCard.setForeign_type_sign(cardInfoArray[12]);
                mIDCard.setForeign_reserved(cardInfoArray[13]);
                mIDCard.setPhotoDataHexStr(cardInfoArray[14]);
                mIDCard.setPhotoData(HexDump.hexStringToByteArray(cardInfoArray[14]));
                mIDCard.setFingerprintData(HexDump.hexStringToByteArray(cardInfoArray[15]));
                if (retIncludeData != 3) {
                    return mIDCard;
                }
                mIDCard.setExtraData(cardInfoArray[16]);
                return mIDCard;
            } else if (cardInfoArray[1].equals("2")) {
                mIDCard.setType(2);
                mIDCard.setHongkong_macao_taiwan_nameStr(cardInfoArray[2]);
                mIDCard.setHongkong_macao_taiwan_sexStr(cardInfoArray[3]);
                mIDCard.setHongkong_macao_taiwan_birth_dayStr(cardInfoArray[4]);
                mIDCard.setHongkong_macao_taiwan_addressStr(cardInfoArray[5]);
                mIDCard.setHongkong_macao_taiwan_idStr(cardInfoArray[6]);
                mIDCard.setHongkong_macao_taiwan_officeStr(cardInfoArray[7]);
                mIDCard.setHongkong_macao_taiwan_expire_start_dayStr(cardInfoArray[8]);
                mIDCard.setHongkong_macao_taiwan_expire_end_dayStr(cardInfoArray[9]);
                mIDCard.setHongkong_macao_taiwan_traffic_permit_numStr(cardInfoArray[10]);
                mIDCard.setHongkong_macao_taiwan_sign_issue_timeStr(cardInfoArray[11]);
                mIDCard.setPhotoDataHexStr(cardInfoArray[12]);
                mIDCard.setPhotoData(HexDump.hexStringToByteArray(cardInfoArray[12]));
                mIDCard.setFingerprintData(HexDump.hexStringToByteArray(cardInfoArray[13]));
                if (retIncludeData != 3) {
                    return mIDCard;
                }
                mIDCard.setExtraData(cardInfoArray[14]);
                return mIDCard;
            }
            // An unknown type marker yields an IDCard with no fields and no type set, not null.
            return mIDCard;
        }
        // Non-"0000" status; callers must handle null.
        return null;
    }

    /**
     * 读取健康卡信息
     *
     * @return
     */
    public static HealthCard ReadHealthCard() {
        // Uses the same "0000" status prefix and '|' field layout as the ID card readers; anything
        // else returns null.
        String hexStr = ReadHealthCardInfo();
        if (hexStr.startsWith("0000")) {
            // Limit -1 keeps an empty trailing field, so the photo at index 9 is still addressable
            // when it is empty.
            String[] idCardArray = hexStr.split("\\|", -1);
            HealthCard mHealthCard = new HealthCard();
            // Fields 1 to 8 are text; field 9 is the photo as a hex string.
            mHealthCard.setName(idCardArray[1]);
            mHealthCard.setSex(idCardArray[2]);
            mHealthCard.setNation(idCardArray[3]);
            mHealthCard.setBirthday(idCardArray[4]);  // 出生日期
            mHealthCard.setPlaceOfBirth(idCardArray[5]);
            mHealthCard.setId(idCardArray[6]);
            mHealthCard.setHealthCardNum(idCardArray[7]);  //健康卡卡号
            mHealthCard.setRecordNum(idCardArray[8]);  //健康卡档案号
            // The test is for exactly one space character; in that case the photo stays unset.
            if (!idCardArray[9].equals(" ")) {//当照片数据为空格时表示没有照片
                mHealthCard.setPhotoData(HexDump.hexStringToByteArray(idCardArray[9]));
            }
            return mHealthCard;
        }
        return null;
    }

    /**
     * 读取健康卡信息字符串
     *
     * @return
     */
    public native static String ReadHealthCardInfo();

    /**
     * 获取所有串口设备路径
     *
     * @return
     */
    public static String[] dc_getSerialPortPaths() {
        // A new finder is created on every call; nothing is cached in this class.
        SerialPortFinder mSerialPortFinder = new SerialPortFinder();
        return mSerialPortFinder.getAllDevicesPath();
    }

    /**
     * 获取PIN
     * @return
     */
    public native static String SD_IFD_GetPIN();


}
