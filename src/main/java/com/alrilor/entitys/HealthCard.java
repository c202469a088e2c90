/*
 * Holds one health card's fields as strings plus raw photo bytes. There are setters only, so
 * values go in one by one and nothing here reads them back; private fields with no getters can be
 * read only by reflection-based tools.
 */
package com.alrilor.entitys;

/**
 * 健康卡信息（BasicOper.ReadHealthCard 填入）
 */
public class HealthCard {
    private String name;
    private String sex;
    private String nation;
    private String birthday;
    private String placeOfBirth;
    private String id;
    private String healthCardNum;  // 健康卡卡号
    private String recordNum;  // 健康卡档案号
    /**
     * setPhotoData keeps the caller's array itself, so later changes to that array show here.
     */
    private byte[] photoData;

    public void setName(String name) {
        this.name = name;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setPlaceOfBirth(String placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHealthCardNum(String healthCardNum) {
        this.healthCardNum = healthCardNum;
    }

    public void setRecordNum(String recordNum) {
        this.recordNum = recordNum;
    }

    public void setPhotoData(byte[] photoData) {
        this.photoData = photoData;
    }
}
