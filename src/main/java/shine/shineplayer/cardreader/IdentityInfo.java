/*
 * Holds the fields read from an identity card, plus an optional photo bitmap. Values come only
 * from the constructors, with setBmpFile able to attach the photo later. The getters return them
 * unchanged, so a null passed in stays null despite the "" field defaults.
 */
package shine.shineplayer.cardreader;

import android.graphics.Bitmap;

public class IdentityInfo {

    private String address = "";
    private String name = "";
    private String sex = "";
    private String birth = "";
    private String nation = "";
    private String Department = "";
    private String IDNo = "";
    private String EffectDate = "";
    private String ExpireDate = "";
    private Bitmap BmpFile = null;

    /**
     * Argument order differs from field order (the bitmap comes fourth, name and nation last), so
     * callers must match this signature, not the field list.
     */
    public IdentityInfo(String address, String sex, String birth, Bitmap bmpFile, String department, String effectDate, String expireDate, String IDNo, String name, String nation){
        this.address = address;
        this.sex = sex;
        this.birth = birth;
        this.BmpFile = bmpFile;
        this.Department = department;
        this.EffectDate = effectDate;
        this.ExpireDate = expireDate;
        this.IDNo = IDNo;
        this.name = name;
        this.nation = nation;
    }
    /**
     * Leaves the bitmap null until setBmpFile is called, for readers that deliver the photo
     * separately.
     */
    public IdentityInfo(String address, String sex, String birth, String department, String effectDate, String expireDate, String IDNo, String name, String nation){
        this.address = address;
        this.sex = sex;
        this.birth = birth;
        this.Department = department;
        this.EffectDate = effectDate;
        this.ExpireDate = expireDate;
        this.IDNo = IDNo;
        this.name = name;
        this.nation = nation;
    }
    public void setBmpFile(Bitmap bitmap){
        this.BmpFile = bitmap;
    }
    public String getAddress() {
        return address;
    }

    public String getBirth() {
        return birth;
    }

    public Bitmap getBmpFile() {
        return BmpFile;
    }

    public String getDepartment() {
        return Department;
    }

    public String getEffectDate() {
        return EffectDate;
    }

    public String getExpireDate() {
        return ExpireDate;
    }

    public String getIDNo() {
        return IDNo;
    }

    public String getName() {
        return name;
    }

    public String getNation() {
        return nation;
    }

    public String getSex() {
        return sex;
    }

    /**
     * The bitmap is left out, so logging this object prints only the text fields.
     */
    @Override
    public String toString() {
        return "IdentityInfo{" +
                "address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", sex='" + sex + '\'' +
                ", birth='" + birth + '\'' +
                ", nation='" + nation + '\'' +
                ", Department='" + Department + '\'' +
                ", IDNo='" + IDNo + '\'' +
                ", EffectDate='" + EffectDate + '\'' +
                ", ExpireDate='" + ExpireDate + '\'' +
                '}';
    }
}
