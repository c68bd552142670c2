/*
 * Plain data holder of public float and int fields with no behaviour; callers read and assign the
 * fields directly.
 */
package com.jaltatia.media.common;

public class DewarpParameter {
	public float focal1x;
	public float focal1y;
	public float focal2x;
	public float focal2y;
	public float k1;
	public float k2;
	
	public float center1x;
	public float center1y;
	
	public float center2x;
	public float center2y;
	
	public int widthPre;
	public int heightPre;
	public float aspectRatioPost;
	public float k3;
	public float k4;
	
}
