/*
 * Parameter names used as keys in request maps such as TBLParamsMap.setBaseParams. The values are
 * the names sent to the server.
 */
package com.zaldelio.sdk.configs;

/**   
 * <b>简要描述：</br></b>     
 * <p>
 * 参数key值
 * </p>  
 */
public class TBLConfigKeys {
	public static final String DEVICE_ID = "device_id";
	
	public static final String DEVICE_TYPE = "device_type";
	
	public static final String G_ID = "gid";
	
	public static final String SUPPLIER_ID = "supplier_id";
	
	public static final String SDK_VER = "sdk_ver";
	
	public static final String FRM = "frm";
	
	public static final String FDATA = "fdata";
	
	
}
