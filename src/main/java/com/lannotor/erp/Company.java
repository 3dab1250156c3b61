/*
 * A company record with contact details and an optional logo held as raw bytes plus its file name;
 * the constructor starts every text field empty and the logo null. CompanyEntry names the company
 * table and its columns, which match the field names, with e_mail stored under COLNAME_EMAIL.
 */
package com.lannotor.erp;

public final class Company extends BaseProp {
	public String name;
    public String address;
    public String telephone;
    public String fax;
    public String website;
    public String e_mail;
    public byte[] logo;
    public String logo_name;

    public Company() {
    	super();
    	this.name = "";
        this.address = "";
        this.telephone = "";
        this.fax = "";
        this.website = "";
        this.e_mail = "";
        this.logo = null;
        this.logo_name = "";
    }

    public static abstract class CompanyEntry implements BaseEntry {
    	public static final String TABLE_NAME = "company";
    	public static final String COLNAME_NAME = "name";
    	public static final String COLNAME_ADDRESS = "address";
    	public static final String COLNAME_TELEPHONE = "telephone";
    	public static final String COLNAME_FAX = "fax";
    	public static final String COLNAME_WEBSITE = "website";
        public static final String COLNAME_EMAIL = "e_mail";
        public static final String COLNAME_LOGO = "logo";
        public static final String COLNAME_LOGO_NAME = "logo_name";
    }   
}
