/*
 * A plain bean for a social security card's eight values, each with a getter and setter. The
 * getters and setters make it readable by property-based tools such as fastjson, and toString
 * lists all eight fields for logging.
 */
package shine.shineplayer.cardreader;

/**
 * 社保卡信息（读卡器读出，HomeActivity 用 fastjson 序列化后交给页面）。字段初值为 ""。
 */
public class SocialCardInfo {

    /**
     * Starting from "" instead of null means every key is written when serialized, since fastjson
     * leaves out null fields by default.
     */
    private String name = "";
    private String sex = "";
    private String nation = "";
    private String birth = "";
    /**
     * Getter and setter are getIDNo and setIDNo, following the field's capitalisation.
     */
    private String IDNo = "";  // 社会保障号码（公民身份号码）
    private String cardNumber = "";  // 社保卡卡号
    private String effectDate = "";  // 发卡日期
    private String expireDate = "";  // 有效期

    public String getName() {
        return name;
    }

    /**
     * Accepts null, which replaces the "" starting value.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getIDNo() {
        return IDNo;
    }

    public void setIDNo(String IDNo) {
        this.IDNo = IDNo;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(String effectDate) {
        this.effectDate = effectDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Each field in declaration order, quoted, so an empty value shows as ''.
     */
    @Override
    public String toString() {
        return "SocialCardInfo{" +
                "name='" + name + '\'' +
                ", sex='" + sex + '\'' +
                ", nation='" + nation + '\'' +
                ", birth='" + birth + '\'' +
                ", IDNo='" + IDNo + '\'' +
                ", cardNumber='" + cardNumber + '\'' +
                ", effectDate='" + effectDate + '\'' +
                ", expireDate='" + expireDate + '\'' +
                '}';
    }
}
