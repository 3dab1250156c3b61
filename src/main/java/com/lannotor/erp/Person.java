/*
 * Holds a person's profile fields. Each defaults to an empty string except headshot, birthday and
 * sex, which start null. PersonEntry gives a storage column name for each field, always equal to
 * the field's own name.
 */
package com.lannotor.erp;

import java.util.Date;

public class Person extends BaseProp {
    public String identity = ""; // 身分證字號
    public byte[] headshot = null; // 頭像圖示
    public String headshot_name = ""; // 頭像圖示檔名
    public String name = ""; // 姓名
    public String mobilephone = ""; // 手機
    public String telephone = ""; // 電話
    public Date birthday; // 生日
    public String country = ""; // 地區
    public String address = ""; // 地址
    public String job = ""; // 工作
    /**
     * Boxed so that sex can remain unset as null.
     */
    public Boolean sex; // 性別

    public interface PersonEntry {
        String COLNAME_IDENTITY = "identity";
        String COLNAME_HEADSHOT = "headshot";
        String COLNAME_HEADSHOT_NAME = "headshot_name";
        String COLNAME_NAME = "name";
        String COLNAME_MOBILEPHONE = "mobilephone";
        String COLNAME_TELEPHONE = "telephone";
        String COLNAME_BIRTHDAY = "birthday";
        String COLNAME_COUNTRY = "country";
        String COLNAME_ADDRESS = "address";
        String COLNAME_JOB = "job";
        String COLNAME_SEX = "sex";
    }
}
