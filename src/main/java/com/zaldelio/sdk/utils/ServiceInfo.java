/*
 * Holds one static init method whose body does nothing.
 */
package com.zaldelio.sdk.utils;

public class ServiceInfo {
	
	public static void init(){
	}	
}
