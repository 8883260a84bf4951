/*
 * Insurance text fields, filled by name from row 0 of a coach search.
 */
package com.privavo.jd.bean;

public class InsureInfo {
	public String premium;
	public String clause;
	public String trafficCoverage;
	public String medicalCoverage;
	public String description;
}
