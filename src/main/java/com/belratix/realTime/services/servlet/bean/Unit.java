/*
 * Storage size units, ordered smallest to largest from bytes to petabytes.
 */
package com.belratix.realTime.services.servlet.bean;

/**
 * 存储单位
 */
public enum Unit {

	B,
	KB,
	MB,
	GB,
	TB,
	PB;
}
