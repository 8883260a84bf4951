package com.privavo.jd.bean;

// 保险信息
public class InsureInfo {
	public String premium;
	public String clause;
	public String trafficCoverage;
	public String medicalCoverage;
	public String description;
}
