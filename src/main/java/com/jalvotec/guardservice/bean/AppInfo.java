/*
 * Holds one guarded app's package, the class to start, whether that class is an activity or a
 * service, and a guard flag, as a plain bean with a getter and setter per field and no checks on
 * the values.
 */
package com.jalvotec.guardservice.bean;

public class AppInfo {

	private String packageName;
	
	private String className;
	
	private String classType; // "activity" 或 "service"
	
	private int guardFlag; // 0 守护, -1 取消守护
	
	public String getPackageName() {
		return packageName;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public String getClassName() {
		return className;
	}
	
	public void setClassName(String className) {
		this.className = className;
	}
	
	public String getClassType() {
		return classType;
	}
	
	public void setClassType(String classType) {
		this.classType = classType;
	}
	
	public int getGuardFlag() {
		return guardFlag;
	}
	
	public void setGuardFlag(int guardFlag) {
		this.guardFlag = guardFlag;
	}
}
