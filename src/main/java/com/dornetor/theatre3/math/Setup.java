/*
 * Matrix4 that calls setIdentity once when it is constructed.
 */
package com.dornetor.theatre3.math;

public class Setup extends Matrix4 {
	public Setup() {
		setIdentity();
	}
}
