/*
 * Groups constants in an interface, so every field is implicitly public, static and final.
 */
package com.alratia.sxll.uc;

public interface ShellConst {
	
	byte CH_DJ = 2;
	byte CH_UC = 1;
	
	/**
	 * Picks one of the two CH_ codes above; the default is CH_UC.
	 */
	byte curCh = CH_UC;	

	String DJ_APP_ID = "YOUR_APP_ID";
	String DJ_APP_KEY = "YOUR_APP_KEY";
	String DJ_GAMEID = "1";
	String DJ_SERVER_ID = "1";
	String DJ_MERCHANT_ID = "YOUR_MERCHANT_ID";
	String DJ_DJ_PAY_REQ_URL = "http://zf.d.cn/189pay2/wap2paylist.do";
	String DJ_MERCHANT_KEY = "YOUR_MERCHANT_KEY";
}
