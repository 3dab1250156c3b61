/*
 * A Person that adds an employee number, level, title and department, all empty or 0 by default.
 * EmployeeEntry names the employee table and these columns, alongside the constants it takes from
 * PersonEntry and BaseEntry.
 */
package com.lannotor.erp;

public final class Employee extends Person {
    public String no;
    public int level;
    public String title;
    public String department;

    public Employee() {
    	super();
    	this.no = "";
    	this.level = 0;
    	this.title = "";
    	this.department = "";
    }

	public static abstract class EmployeeEntry implements PersonEntry, BaseEntry {
    	public static final String TABLE_NAME = "employee";
    	public static final String COLNAME_NO = "no";
    	public static final String COLNAME_LEVEL = "level";
    	public static final String COLNAME_TITLE = "title";
    	public static final String COLNAME_DEPARTMENT = "department";
    }
}
