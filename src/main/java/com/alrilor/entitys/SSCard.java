/*
 * Holds one social security card's fields as strings. There are setters and no getters, each
 * storing its value exactly as given, so dates, codes and numbers are not parsed, checked or
 * normalised, and a field never set stays null. Values go in one by one, in any order.
 */
package com.alrilor.entitys;

/**
 * 社保卡信息（EGovernment.EgAPP_SI_ReadSSCardInfo 填入）
 */
public class SSCard {
    private String cardIdentificationCode;  // 卡识别码
    private String cardClass;  // 卡类别
    private String cardCanonicalVersion;  // 规范版本
    private String initOrganizationNum;  // 初始化机构编号
    private String issuingDate;  // 发卡日期
    private String expirationDate;  // 有效期
    private String cardNum;  // 卡号
    private String SSNum;  // 社会保障号码
    private String name;
    /**
     * No comment on what this holds is given in the code, and it is kept apart from name.
     */
    private String nameExtend;
    private String sex;
    private String nation;
    private String placeOfBirth;
    private String birthday;

    /**
     * Stores the value as passed; no length or format check.
     */
    public void setCardIdentificationCode(String cardIdentificationCode) {
        this.cardIdentificationCode = cardIdentificationCode;
    }

    public void setCardClass(String cardClass) {
        this.cardClass = cardClass;
    }

    public void setCardCanonicalVersion(String cardCanonicalVersion) {
        this.cardCanonicalVersion = cardCanonicalVersion;
    }

    public void setInitOrganizationNum(String initOrganizationNum) {
        this.initOrganizationNum = initOrganizationNum;
    }

    public void setIssuingDate(String issuingDate) {
        this.issuingDate = issuingDate;
    }

    /**
     * A string as given, not compared with issuingDate or with today.
     */
    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    /**
     * The setter name follows the field's capitalisation, SSNum.
     */
    public void setSSNum(String SSNum) {
        this.SSNum = SSNum;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameExtend(String nameExtend) {
        this.nameExtend = nameExtend;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public void setPlaceOfBirth(String placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }
}
