package com.alrilor.NDKMethod;

import com.alrilor.driver.utils.HexDump;
import com.alrilor.entitys.SSCard;

import java.io.UnsupportedEncodingException;

/**
 * 电子政务API类
 */

public class EGovernment {
    /**
     * 获取密码
     *
     * @param bTimeOut                 超时时间(单位秒)，0 表示一直等待
     * @param bForatType               密码格式
     * @return 多卡模块返回
     */
    public static native String EgAPP_PKB_GetPIN(int bTimeOut, int bForatType);
    /**
     * 读卡
     *
     * @param function_identifier       功能标识
     * @param pBlockNum                 扇区号
     * @param sn                        Uid
     * @param data                      读取参数
     * @param bCardInfo                 返回卡数据
     * @return 多卡模块返回
     */
    public static native long iReadCard(int function_identifier, int pBlockNum, String sn, String data, byte[] bCardInfo);

    /**
     * 读卡基本信息
     *
     * @param function_identifier 功能标识
     * @param bCardInfo           返回卡数据
     * @return 多卡模块返回
     */
    public static native long iReadCardBas(int function_identifier, byte[] bCardInfo);

    /**
     * 接触式psam APDU指令传输接口
     *
     * @param railMum    卡槽编号
     * @param cacheApdu  APDU 指令
     * @return
     */
    public static native String EgAPP_Reader_APDU_Hex(int railMum,String cacheApdu);

    /**
     * 卡片上电
     *
     * @param SerId      卡槽编号
     * @return
     */
    public static native String EgAPP_SI_CardPowerOn(int SerId);

    /**
     * 卡片下电
     *
     * @param SerId      卡槽编号
     * @return
     */
    public static native String EgAPP_SI_CardPowerOff(int SerId);

    /**
     * 修改密码
     *
     * @param oldPin      原密码密文
     * @param newPin      新密码密文
     * @return
     */
    public static native String EgAPP_SI_ChangePIN(String oldPin ,String newPin);

    /**
     * The parse below treats index 0 as card data, with no status field in front, unlike the other
     * readers.
     */
    private native static String EgAPP_SI_ReadSSCard();


    /**
     * 读取社保卡信息
     * @return
     */
    public static SSCard EgAPP_SI_ReadSSCardInfo(){
        // Null is returned only when the native call returns null; any non-null string is parsed.
        SSCard sscard = null;
        String hexStr = EgAPP_SI_ReadSSCard();
        if(null != hexStr){
            sscard = new SSCard();
            String[] cardInfoArray = hexStr.split("\\|",-1);
            // i walks the fields in the order of the setter calls: 0 to 7 are text, 8 and 9 are
            // the name fields, and 10 to 13 are text, so fourteen fields are read. Reordering any
            // call moves every later field.
            int i = 0;
            sscard.setCardIdentificationCode(cardInfoArray[i++]);
            sscard.setCardClass(cardInfoArray[i++]);
            sscard.setCardCanonicalVersion(cardInfoArray[i++]);
            sscard.setInitOrganizationNum(cardInfoArray[i++]);
            sscard.setIssuingDate(cardInfoArray[i++]);
            sscard.setExpirationDate(cardInfoArray[i++]);
            sscard.setCardNum(cardInfoArray[i++]);
            sscard.setSSNum(cardInfoArray[i++]);
            try {
                // The two name fields arrive as hex strings of GBK-encoded bytes and are decoded
                // to text here; all other fields are stored as received.
                sscard.setName(new String(HexDump.hexStringToByteArray(cardInfoArray[i++]),"gbk"));
                sscard.setNameExtend(new String(HexDump.hexStringToByteArray(cardInfoArray[i++]),"gbk"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sscard.setSex(cardInfoArray[i++]);
            sscard.setNation(cardInfoArray[i++]);
            sscard.setPlaceOfBirth(cardInfoArray[i++]);
            sscard.setBirthday(cardInfoArray[i++]);
        }
        return sscard;
    }
    /**
     * 校验密码
     * @param oldPin      密码密文
     * @return
     */
    public static native String EgAPP_SI_VerifyPIN(String oldPin);
}
