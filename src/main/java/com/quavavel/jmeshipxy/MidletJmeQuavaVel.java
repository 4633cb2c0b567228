/*
 * Runs a MIDP phone client that logs in to a ship-tracking server, lets the user search ships by
 * name, call sign, MMSI or IMO, and shows a chosen ship's position on a map. Each server exchange
 * sets nHttpDataType, builds an encoded URL in getUrlByHttpDataType and hands it to an
 * elHttpCanvas; afterHttp is the step that reads the reply in svrReplyData and moves on to the
 * type list, the result list or the map. The byte arrays shipName, shipCallSign, shipMMSI and
 * shipIMO are shared scratch state that user input, list selections, server replies and stored
 * history all pass through. One RMS record holds the last ten ships viewed and is mirrored in
 * rmsCopy, which initialRMS loads at start-up.
 */
package com.quavavel.jmeshipxy;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

//主程序类 
public class MidletJmeQuavaVel extends MIDlet implements CommandListener{
	
	/**
	 * Added to the chosen query index (0 to 3) to form the request type, so a call-sign search
	 * sends type "11" and an IMO search sends "13".
	 */
	public static final int SHIP_QUERY_TYPE_OFFSET = 10;//查询时的服务器协议偏移
	public static final int POSI_QUERY_TYPE = 20;//查询位置时的服务器协议代码
	/**
	 * Milliseconds; also used by afterHttp as the wait before exiting after a fatal error.
	 */
	public static final int ALERT_TIME_OUT = 1000;//消息框超时设置
	
	public static final int HTTP_LOGIN = 0;	//login 
	public static final int HTTP_SHIP = 1;	//按船名、呼号、IMO、 MMSI查询
	public static final int HTTP_SHIP_POSI = 2;	//查询位置
	
	public static final int QUERY_SHIP_NAME = 0;   //船名
	public static final int QUERY_SHIP_CALLSIGN	= 1; //呼号 
	public static final int QUERY_SHIP_MMSI	= 2;   //MMSI
	public static final int QUERY_SHIP_IMO = 3;    //IMO编号  

	
	//setting of RMS
	private static final int RMS_RECORD_LIMIT = 10;
	/**
	 * Each history entry is 36 bytes: 20 for the name, 8 for the call sign, 4 for the MMSI and 4
	 * for the IMO.
	 */
	private static final int RMS_RECORD_LEN = 36;
	/**
	 * Header of the history buffer: byte 0 is the entry count and bytes 1 to 3 hold -1 as a marker
	 * that initialRMS checks before trusting stored data.
	 */
	private static final int RMS_HEAD_SIZE = 4;
	/**
	 * Holds one ship as decoded by parseShipDetailInfo; the constructor sets every string to empty
	 * and every number to zero, so fields a reply does not fill read as blank rather than null.
	 */
	public class elShipDetail
	{
		String strName;	//船名
		String strCallSign;	//呼号
		String strMMSI;	//MMSI
		String strIMO;	//IMO编号
		byte bType; //船类型
		
		byte bStatus;	//航行状态
		int nLength;	//实际长度
		int nWidth;	//实际宽度
		int nDraught;	//吃水深度

		int nX, nY, nLong, nLati;	//坐标、经度、纬度
		int nCog, nSpeed;		//航向、航速
		String strDist;
		String strArriveTime;	//到达时间
		String strLastTime;	//最后更新时间
		/**
		 * After parsing, the number of minutes between the ship's last update time and the phone's
		 * clock.
		 */
		long nLastTimeOffset; //时差
		public elShipDetail(){
			strName="";	//船名
			strCallSign="";	//呼号
			strMMSI="";	//MMSI
			strIMO="";	//IMO编号
			bType = 0; //船类型
			
			bStatus = 0;	//航行状态
			nLength = 0;	//实际长度
			nWidth = 0;	//实际宽度
			nDraught = 0;	//吃水深度
			
			nX = 0;
			nY = 0;
			nLong = 0;
			nLati = 0;
			nCog = 0;	//航向、航速
			nSpeed = 0;
			strDist = "";
			strArriveTime = "";	//到达时间
			strLastTime = "";	//最后更新时间
			nLastTimeOffset = 0;
		}
		
	}
	//RMS byte buffer
	private int RMS_BUF_SIZE =  RMS_HEAD_SIZE + RMS_RECORD_LIMIT * RMS_RECORD_LEN;
	/**
	 * In-memory copy of the history record; insertShipInfoToRMS edits it in place and then writes
	 * the whole buffer back.
	 */
	private  byte rmsCopy[] = new byte[RMS_BUF_SIZE];
	
	//constant for server
	private static final int REPLY_GOOD = 0;
	private static final int REPLY_USER_ERROR = 1;
	private static final int REPLY_SVR_ERROR = 2;
	/**
	 * A reply frame starts with a type byte at offset 0 and a 16-bit length at offsets 1 and 2;
	 * the payload begins at offset 3.
	 */
	private static final int DATA_FRAME_HEADER_SIZE = 3;
	
	//返回的船数和MMSI
	private int nReplyShipNum = 0;
	/**
	 * Row i holds the 4 MMSI bytes of shipList entry i, so a selection index maps straight to a
	 * ship; with ten rows, an eleventh entry throws.
	 */
	private byte[][]arrReplyShipMMSI = new byte[RMS_RECORD_LIMIT][4];
	
	
	//=================================================
	//CORE PART----begin
	
	// 表示应用程序是处于暂停状态
	private boolean midletPaused = false;
	
	/**
	 * Read back by startMIDlet from the saved identity and saved again after a successful login.
	 */
	public byte connType = 1;	//网络类型 CMNET(1) CMWAP(2) 

	public String errString = "";
	
	private Command exitCommand,okCommand,cancelCommand;
	
	private TextBox nameInput;
	private List typeList = null;
	public List shipList = null;		

	/**
	 * Indices 0 to 3 match the QUERY_SHIP_* constants; commandAction treats index 4 as history and
	 * 5 as help, so the order must stay fixed.
	 */
	String[] typeNames= new String[]
	                              {
		                         	"船名",			
		                     		"呼号",		
		                     		"MMSI",				
		                     		"IMO编号",		
		                     		"历史",
		                     		"帮 助",
	                            };	 
	/**
	 * Maximum TextBox length per list entry; zero for history and help, which take no input.
	 */
	int[] typeInputLen = new int[]
	                              {
		                         	20,			
		                     		7,		
		                     		10,				
		                     		10,	
		                     		0,
		                     		0,
	                            };	 
	String userName = "";
	String userPwd = "";
	/**
	 * Empty before any login; getUrlByHttpDataType sets it to "0" on a first login and afterHttp
	 * stores "20" once a login succeeds.
	 */
	String passPort = "";
	
	int nHttpDataType = -1;		//http通信类型 HTTP_LOGIN HTTP_SHIP HTTP_SHIP_POSI
	int nPushShipInfoType = -1;	//选中的查询方式序号
	/**
	 * Fixed-size scratch buffers sized to the wire and RMS layouts: 20-byte name, 8-byte call
	 * sign, 4-byte MMSI and IMO.
	 */
	byte[] shipName = new byte[20];	//船名
	byte[] shipCallSign = new byte[8];	//呼号
	byte[] shipMMSI= new byte[4];	//MMSI
	byte[] shipIMO = new byte[4];	//IMO编号
	
	elShipDetail shipDetail = null;
	int nReplyDataLen = 0;
	/**
	 * Raw server reply and its length, read by afterHttp and every parser in this class.
	 */
	byte[] svrReplyData = null;
	
	RecordStore rsStore = null;
	RecordEnumeration reEnm = null;
	
	public MidletJmeQuavaVel() {
		  
	}

	// 应用程序的启动点
	public void startMIDlet() {
		
		// 获取显示句柄
		Display display = Display.getDisplay(this);
		
		new elJmeUtility(true); 

		// 界面框架
		typeList = new List("查询方式", List.IMPLICIT,typeNames, null);	
		 // 初始化list的项目...
	    Image img = null;
	    try
	    {
	    	// If the icon cannot be loaded the exception is swallowed and img stays null, so the
	    	// list entries show text only.
	    	img = Image.createImage("/image/q.png");
	    }catch(Exception e){}
		
	    // The first five entries (four searches and history) get the query suffix; help at index 5
	    // is labelled without it.
	    for (int i=0; i<5; i++){
	    	typeList.set(i, " "+typeNames[i]+"查询",	img	);		
	    }	
	    typeList.set(5, " "+typeNames[5]	,	img	);		
		
		typeList.addCommand(getOkCommand());
		typeList.addCommand(getExitCommand());
		typeList.setCommandListener(this);
		
		shipList = new List("查询结果",List.IMPLICIT);	
		shipList.addCommand(getOkCommand());
		shipList.addCommand(getCancelCommand());
		shipList.setCommandListener(this);
		
		//从文件系统中获取用户名密码
		String arrString[] = new String[3];
		// Fills arrString with user name, password and passport, and returns the stored network
		// type.
		connType = elJmeUtility.getSavedUserIdentity(arrString);
		userName = arrString[0];
		userPwd = arrString[1];
		passPort = arrString[2];
		// When no identity was ever saved, built-in default credentials are put in the login form.
		if (userName.length()==0 && userPwd.length()==0 && passPort.length()==0){
			userName = "test01";
			userPwd = "123456";
		}
		//初始化rms
		initialRMS();
		
		elLoginForm loginForm = new elLoginForm(this);
		loginForm.showLoginForm(display,userName, userPwd);   		
	}
	
	public void resumeMIDlet() {
	}
	
	//exit button
	public void exitMIDlet() {
		Display display = Display.getDisplay(this);
		// Clears the screen, runs destroyApp and then tells the platform the MIDlet has ended.
		display.setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}
	
	public void afterLoginForm(){
		Display display = Display.getDisplay(this);
		// Must be set before getUrlByHttpDataType, which picks the request type from it, and
		// before afterHttp, which branches on it.
		nHttpDataType = HTTP_LOGIN;
		display.setCurrent(new elHttpCanvas(this,getUrlByHttpDataType()));	
	}	
	
	//通过http数据类型产生相应的查询字符串
	private String getUrlByHttpDataType()
	{
		String strType = null;	 
		String strKey=null;	 
		String strUrl=null;  

		if (nHttpDataType==HTTP_LOGIN)
		{
			// A first login sends type "1" and fixes passport to "0" so the URL still carries five
			// fields; later logins send type "2".
			if (passPort.length()==0)
			{
				strType = "1";	//用户登录
				passPort = "0";
			}else
			{
				strType = "2";	//用户登录
			}
			strKey = "0";			
		}
		
		if (nHttpDataType==HTTP_SHIP)
		{
			//得到相关数据
			switch(nPushShipInfoType)
			{
				case QUERY_SHIP_NAME:
					strType =""+(SHIP_QUERY_TYPE_OFFSET+nPushShipInfoType);	 
					strKey = elJmeUtility.javaString(shipName,20);		
					break;
				case QUERY_SHIP_CALLSIGN:
					strType =""+(SHIP_QUERY_TYPE_OFFSET+nPushShipInfoType);	 
					strKey = elJmeUtility.javaString(shipCallSign,8);		
					break;
				case QUERY_SHIP_MMSI:
					strType =""+(SHIP_QUERY_TYPE_OFFSET+nPushShipInfoType);	
					// The 4-byte MMSI is sent as its decimal number, not as raw bytes.
					strKey= ""+(elJmeUtility.getLongFromByteArray(shipMMSI,0));	 
					break;
				case QUERY_SHIP_IMO:
					strType =""+(SHIP_QUERY_TYPE_OFFSET+nPushShipInfoType);	 
					strKey= ""+(elJmeUtility.getLongFromByteArray(shipIMO,0));
					break;
			}
		} 

		if (nHttpDataType==HTTP_SHIP_POSI)
		{
			strType=""+POSI_QUERY_TYPE;	// 同步最新GPS
			strKey= ""+(elJmeUtility.getLongFromByteArray(shipMMSI,0));	// 船的MMSI
		} 
		
		//生成返回字符串
		strUrl = getAppProperty("Server-URL");	//服务器地址在JAD/manifest中设置
		// Five colon-separated fields; for an MMSI search this starts "12:" and ends with the MMSI
		// digits.
		String value =strType+":"+userName+":"+userPwd+":"+passPort+":"+strKey;
		value = EncryptValue(value);
		strUrl+="?v="+value;
				
		return strUrl;
	}

	//加密
	private String EncryptValue(String value)
	{
		// Hex-encodes the string with a one-byte XOR key derived from its first character and its
		// length.
		byte bFirst,bOther;
		bOther = 0;
		bFirst = (byte)value.charAt(0);
		String strOneChar="";
		char ch=0;
		// The key is the first character's low byte XOR the string length; for "12" that is 0x31 ^
		// 2 = 0x33, emitted as "33".
		bFirst ^= value.length();
		ch = (char)bFirst;
		strOneChar = Integer.toHexString(ch);
		// Pads to two hex digits so each input character yields a fixed-width pair.
		if (strOneChar.length()==1)
			strOneChar = "0"+strOneChar;
		
		String strRet = strOneChar;
		
		for (int i=1;i<value.length();i++)
		{
			bOther = (byte)value.charAt(i);
			// Later characters are XORed with the adjusted key, not the length; in "12" the '2'
			// gives 0x32 ^ 0x33 = 0x01, so the result is "3301".
			ch = (char)(bOther ^ bFirst);
			strOneChar = Integer.toHexString(ch);
			if (strOneChar.length()==1)
				strOneChar = "0"+strOneChar;
			strRet+=strOneChar;
		}
		
		return strRet;
	}

	//解密
	private String DecryptValue(String value)
	{
		byte bFirst,bOther;
		bOther = 0;
		// Works on raw characters rather than hex pairs: the first output char is the first input
		// char XOR the length, and each later char is XORed with the unadjusted first char.
		bFirst = (byte)value.charAt(0);
		
		
		String strRet = ""+(char)(bFirst ^ value.length());
		for (int i=1;i<value.length();i++)
		{
			bOther = (byte)value.charAt(i);
			char ch = (char)(bOther ^ bFirst);
			strRet += ch;
		}
		return strRet;
	}	
	
	// http通信的结束函数
	public void afterHttp(boolean isOverTime,boolean isUserCancel) {
		// 获取显示句柄
		Display display = Display.getDisplay(this);
		String strMsg = null;
		Displayable nextDisplayIfErr = null;

		// The checks below run in order and each failing one replaces the alert built by the ones
		// before it.
		boolean isContine = true;
		strMsg = "   传输超时，";
		if (nHttpDataType == HTTP_LOGIN )
			strMsg+="登陆失败！";
		if (nHttpDataType == HTTP_SHIP )
		{
			strMsg+="查询失败！";
			nextDisplayIfErr = typeList;
		}
		if (nHttpDataType == HTTP_SHIP_POSI )
		{
			strMsg+="请求失败！";
			nextDisplayIfErr = shipList;
		}
		
		Alert info = null;
		// 处理网络连接超时
		if (isOverTime){		
			info = new Alert("通知",strMsg,elJmeUtility.getAlertImage(),AlertType.ERROR);
			isContine = false;
		}
		//处理用户取消
		if (isUserCancel){
			info = new Alert("通知","    操作取消！",elJmeUtility.getAlertImage(),AlertType.ERROR);
			isContine = false;		
		}
		//网络连接失败
		if (!isOverTime && !isUserCancel && (svrReplyData==null || 0==nReplyDataLen)){
			info = new Alert("通知","网路连接失败，请检查网络配置！",elJmeUtility.getAlertImage(),AlertType.ERROR);
			isContine = false;
		}
		
		//websvr 判断错误
		if (!isOverTime && !isUserCancel && parseTypeFromsvrDataString()== REPLY_SVR_ERROR){	//服务器错误，超时或取消则保留其提示
			info = new Alert("通知","服务器出错，请过后重试！"+errString,elJmeUtility.getAlertImage(),AlertType.ERROR);
			isContine = false;
			//若保存的网络类型为CMWAP则改回CMNET
			String arrString[] = new String[3];
			// A saved network type of 2 is switched to 1 and saved again, so the next start uses
			// the other type.
			byte bTmp = elJmeUtility.getSavedUserIdentity(arrString);
			if (bTmp == 2 ){  
				bTmp = 1;
				elJmeUtility.savedUserIdentity(arrString[0],arrString[1],arrString[2],bTmp); 
			} 
		}
		// Checked even after a timeout or cancel, so a reply whose type byte is 1 always ends with
		// the invalid-user alert.
		if ( parseTypeFromsvrDataString()== REPLY_USER_ERROR){	//用户名密码错误
			info = new Alert("通知","非法用户，请重新登陆！",elJmeUtility.getAlertImage(),AlertType.ERROR);
			isContine = false;
		}
		
		//出错处理
		if (isContine==false)
		{
			info.setTimeout(ALERT_TIME_OUT);
			// Only the login leaves nextDisplayIfErr null; with no screen to go back to, the alert
			// is shown, the thread waits 10 ms past its timeout and the app exits.
			if (nextDisplayIfErr == null)
			{
				display.setCurrent(info);
				try{
					Thread.sleep(ALERT_TIME_OUT+10); 
				}catch(Exception ex){}
				exitMIDlet();	//退出程序
			}
			else
				display.setCurrent(info,nextDisplayIfErr);
		
			return;
		}

		//成功
		if (nHttpDataType == HTTP_LOGIN )
		{
			// Stores passport "20" with the user's credentials so the next start logs in with type
			// "2".
			passPort= "20";
			elJmeUtility.savedUserIdentity(userName, userPwd, passPort,connType); 	//保存成功 然后进入主列表

			display.setCurrent(typeList);
		}		
		if (nHttpDataType == HTTP_SHIP )
		{	
			//显示返回列表
			showShipListAfterQuery( );
		}	
		if (nHttpDataType == HTTP_SHIP_POSI )
		{	 
			//分析具体的信息
			if (parseShipDetailInfo())
			{ 
				//将该次查询的的结果保存于RMS中
				insertShipInfoToRMS();
				
				//显示地图
				elMapCanvas mapCanvas = new elMapCanvas(display.isColor(),this);
				// A false return means the map has no tile for that position; the ship's details
				// are shown in a form instead.
				if (mapCanvas.InitMapCanvas(shipDetail.nX,shipDetail.nY,shipDetail.nCog) )
					display.setCurrent(mapCanvas);	//显示地图				
				else
				{
					info = new Alert("通知","船舶所在的位置没有可用的地图数据！",elJmeUtility.getAlertImage(),AlertType.ALARM);
					info.setTimeout(ALERT_TIME_OUT);
					elShowDetail showDetail = new elShowDetail(mapCanvas); 
					display.setCurrent(info,showDetail.getShipInfoForm());
				}
			}
			else
			{//显示错误信息后返回船列表
				Alert infoShipDetialErr = new Alert("通知","请求船舶位置信息时错误！",elJmeUtility.getAlertImage(),AlertType.INFO);
				infoShipDetialErr.setTimeout(ALERT_TIME_OUT);
				display.setCurrent(infoShipDetialErr,shipList);
			}			
				
		} 
	}
	
	//将数据转为船详细信息并保存
	private boolean parseShipDetailInfo()
	{
		try{
			shipDetail = new elShipDetail();
			// Position reply layout: offset 3 reserved, name 4 to 23, call sign 24 to 31, MMSI 32
			// to 35, IMO 36 to 39, type 40, status 41, three shorts to 47, four ints to 63, course
			// and speed to 67, destination 68 to 87, arrival 88 to 91, update time 92 to 97.
			int nDataPosi = DATA_FRAME_HEADER_SIZE;
			int nMonth,nDay,nHour,nMinute,nSecond,nYear;
			
			byte[] name = new byte[20];
			int i=0;
			nDataPosi++;// reserve byte
			
			for (i=0;i<20;i++)
				shipName[i] = svrReplyData[nDataPosi++];
			shipDetail.strName = elJmeUtility.javaString(shipName, 20);
			
			for (i=0;i<8;i++)
				shipCallSign[i] = svrReplyData[nDataPosi++];
			shipDetail.strCallSign = elJmeUtility.javaString(shipCallSign, 8);
			
			for (i=0;i<4;i++)
				shipMMSI[i] = svrReplyData[nDataPosi++];
			shipDetail.strMMSI = ""+(elJmeUtility.getLongFromByteArray(shipMMSI,0));
			
			for (i=0;i<4;i++)
				shipIMO[i] = svrReplyData[nDataPosi++];			
			long lIMO = elJmeUtility.getLongFromByteArray(shipIMO,0);
			// An IMO of 0x7FFFFFFF marks a ship without an IMO, shown as empty.
			if (lIMO == 0x7FFFFFFF)
				shipDetail.strIMO = "";
			else
				shipDetail.strIMO = ""+lIMO;				
			
			shipDetail.bType = svrReplyData[nDataPosi++];
			shipDetail.bStatus = svrReplyData[nDataPosi++]; 
			shipDetail.nLength = elJmeUtility.getShortFromByteArray(svrReplyData,nDataPosi);
			nDataPosi+=2;
			shipDetail.nWidth = elJmeUtility.getShortFromByteArray(svrReplyData,nDataPosi);
			nDataPosi+=2;
			shipDetail.nDraught = elJmeUtility.getShortFromByteArray(svrReplyData,nDataPosi);	
			nDataPosi+=2;
			
			shipDetail.nX = elJmeUtility.getIntFromByteArray(svrReplyData,nDataPosi);
			nDataPosi+=4;
			shipDetail.nY = elJmeUtility.getIntFromByteArray(svrReplyData,nDataPosi);
			nDataPosi+=4;
			shipDetail.nLong = elJmeUtility.getIntFromByteArray(svrReplyData,nDataPosi);
			nDataPosi+=4;
			shipDetail.nLati = elJmeUtility.getIntFromByteArray(svrReplyData,nDataPosi);
			nDataPosi+=4; 
			shipDetail.nCog = elJmeUtility.getShortFromByteArray(svrReplyData,nDataPosi);
			nDataPosi+=2;
			shipDetail.nSpeed = elJmeUtility.getShortFromByteArray(svrReplyData,nDataPosi);
			nDataPosi+=2;

			for (int j=0;j<20;j++){
				name[j] = svrReplyData[nDataPosi++];
			}
			shipDetail.strDist = elJmeUtility.javaString(name, 20);
			
			// Bytes are signed, so out-of-range values come through negative; the checks below
			// then leave the time empty rather than show a bad date.
			nMonth = svrReplyData[nDataPosi++];
			nDay = svrReplyData[nDataPosi++];
			nHour = svrReplyData[nDataPosi++];
			nMinute = svrReplyData[nDataPosi++];
			
			if (nMonth>12||nMonth<=0||nDay>31||nDay<=0||nHour>=24||nHour<0||nMinute>=60||nMinute<0)
				shipDetail.strArriveTime = "";
			else
				shipDetail.strArriveTime = ""+(formatTime(nMonth))+"/"+(formatTime(nDay))+" "+(formatTime(nHour))+":"+(formatTime(nMinute))+"";
			
			nYear = svrReplyData[nDataPosi++];
			nMonth = svrReplyData[nDataPosi++];
			nDay = svrReplyData[nDataPosi++];
			nHour = svrReplyData[nDataPosi++];
			nMinute = svrReplyData[nDataPosi++];
			nSecond = svrReplyData[nDataPosi++];
			// Only years 0 to 30 are accepted and read as 2000 to 2030.
			if (nYear>30||nYear<0||nMonth>12||nMonth<=0||nDay>31||nDay<=0||nHour>=24||nHour<0
					||nMinute>=60||nMinute<0||nSecond>=60||nSecond<0)
				shipDetail.strLastTime = "";
			else
			{
				shipDetail.strLastTime = ""+("20"+(formatTime(nYear)))+"/"+(formatTime(nMonth))+"/"+(formatTime(nDay))+" "+(formatTime(nHour))+":"+(formatTime(nMinute))+":"+(formatTime(nSecond))+"";
			    // Rebuilds the update time in the phone's default time zone so it can be compared
			    // with the current clock.
			    Calendar cld = Calendar.getInstance(); 
			    cld.set(Calendar.YEAR,(2000+(nYear)));
			    cld.set(Calendar.MONTH,(nMonth-1));
			    cld.set(Calendar.DATE,(nDay));
			    cld.set(Calendar.HOUR_OF_DAY,(nHour));
			    cld.set(Calendar.MINUTE,(nMinute));
			    cld.set(Calendar.SECOND,(nSecond));
				Date d = cld.getTime();             
				
				shipDetail.nLastTimeOffset = d.getTime();//日期序列号 
			
				Date dNow = new Date();	
				// Milliseconds to minutes: an update 1,800,000 ms old gives 1800000 / 1000 / 60 =
				// 30.
				shipDetail.nLastTimeOffset = (dNow.getTime()-shipDetail.nLastTimeOffset)/1000/60; //相差的分钟数
			}
			
		}catch(Exception e){ return false; }
		return true;
	}
	
	private String formatTime(int nTime)
	{
		// Pads one-digit values: 7 becomes "07", while 12 stays "12".
		String strRet = ""+nTime;
		if (strRet.length()==1)
			strRet = "0"+nTime;
		return strRet;
	}
	
	//取得回答数据中的type
	private int parseTypeFromsvrDataString()
	{
		// A reply shorter than the header is treated as a server error.
		if (nReplyDataLen<DATA_FRAME_HEADER_SIZE){
			return REPLY_SVR_ERROR;
		} 
		return svrReplyData[0]; 
	}
	
	//取得回答数据中的length
	private int parseDataLengthFromsvrDataString()
	{
		// Falls back to 2 when there is no full header; otherwise reads the 16-bit length at
		// offset 1.
		if (nReplyDataLen<DATA_FRAME_HEADER_SIZE){
			return 2;
		} 
		return elJmeUtility.getShortFromByteArray(svrReplyData, 1);
	}
	
	private String createListItemFromShipInfo()
	{
		String strRet = "";
		// Builds "NAME(MMSI)" from the current contents of the shared buffers.
		strRet+=elJmeUtility.javaString(shipName,20)+"(";//船名
		strRet+=elJmeUtility.getLongFromByteArray(shipMMSI,0)+")";//MMSI
		return strRet;
	}
	 
	//通过输入的字符串设置shipinfo内容
	private void fillShipInfoFromString(int nType,String text)
	{
		//清空还去内容
		elJmeUtility.javaMemset(shipName, 20);
		elJmeUtility.javaMemset(shipCallSign, 8);
		elJmeUtility.javaMemset(shipMMSI, 4);
		elJmeUtility.javaMemset(shipIMO, 4);		
		 
		// All four buffers were zeroed above, so only the field for the chosen type carries data
		// and the rest read as empty or zero.
		int nLen = text.length();
		if (nType == QUERY_SHIP_NAME )
		{
			nLen = (nLen<20?nLen:20);
			for (int i=0;i<nLen;i++)
				shipName[i] = (byte)text.charAt(i);
		}
		else if (nType == QUERY_SHIP_CALLSIGN )
		{
			nLen = (nLen<8?nLen:8);
			for (int i=0;i<nLen;i++)
				shipCallSign[i] = (byte)text.charAt(i);
		}
		else if (nType == QUERY_SHIP_MMSI )
		{
			long nl;
			nLen = (nLen<10?nLen:10);
			
			// Up to ten digits are parsed; a value at or above 0xFFFFFFFF does not fit four bytes,
			// so the last digit is dropped, turning 9999999999 into 999999999.
			nl = Long.parseLong(text.substring(0,nLen));
			if (nl>=0xFFFFFFFFL)
				nl = Long.parseLong(text.substring(0,nLen-1));
			
			elJmeUtility.fillByteArrayFromLong(shipMMSI,nl);
		}
		else if (nType == QUERY_SHIP_IMO )
		{
			long nl;
			nLen = (nLen<10?nLen:10);
			
			nl = Long.parseLong(text.substring(0,nLen));
			if (nl>=0xFFFFFFFFL)
				nl = Long.parseLong(text.substring(0,nLen-1));
			
			elJmeUtility.fillByteArrayFromLong(shipIMO,nl);
		}
	}
	
	//通过RMS中的数据设置shipinfo内容
	private void fillShipInfoFromRmsRecord(byte[] data)
	{
		// Reverses the layout written by insertShipInfoToRMS; the 8-byte call sign is stored as
		// two 4-byte halves at offsets 20 and 24.
		for (int i=0;i<20;i++)
			shipName[i] = data[i];
		for (int i=0;i<4;i++)
		{
			shipCallSign[i] = data[i+20];
			shipCallSign[4+i] = data[i+24];
			shipMMSI[i] = data[i+28];
			shipIMO[i] = data[i+32];
		}
	}

	private boolean initialRMS()
	{
		int nRecordNum = 0;
		boolean isExist = true;
		boolean needDelete = false;
		
		//判断是否存在rms
		try{
			// Opens the store, creating it if absent; the first record is read as the history
			// buffer.
			rsStore = RecordStore.openRecordStore("comshipxyRMS", true);
			reEnm = rsStore.enumerateRecords(null, null, true);
			nRecordNum = reEnm.numRecords();
			
		}catch(RecordStoreNotFoundException e){
			isExist = false;
		}catch(Exception e){  
		}
		
		//clear rmsCopy
		elJmeUtility.javaMemset(rmsCopy, RMS_BUF_SIZE);
		// Marker bytes 1 to 3 are set to -1 so a freshly written buffer passes the check on the
		// next start.
		rmsCopy[1] = -1; //用于判断是否需要删除RMS;
		rmsCopy[2] = -1;
		rmsCopy[3] = -1;
		
		if (isExist && nRecordNum!=0)
		{//读出数据存到字节数据中
			try{
				byte[] data = reEnm.nextRecord();
				// Stored data is trusted only with the -1 marker in place and a count of at most
				// ten; otherwise the store is rebuilt.
				if (data[1] == -1 && data[2] == -1 && data[3] == -1 && data[0]<=RMS_RECORD_LIMIT)
					elJmeUtility.javaMemcpy(rmsCopy, 0, data, 0, RMS_BUF_SIZE);
				else
					needDelete = true;
			}catch(Exception e){} 
		}
		else
		{//否则初始化 
			try{
				// An empty store gets the blank buffer, so later rewrites always find one record
				// to replace.
				rsStore.addRecord(rmsCopy, 0, RMS_BUF_SIZE);
				
			}catch(Exception e){}			
		}
		
		//关闭rms
		try{
			rsStore.closeRecordStore();
		}catch(Exception e){}	
		
		//如果此时需要删除RMS
		if (needDelete)
		{
			try{
				// Deleting and recreating the store discards the bad record, then the blank buffer
				// is written as the only record.
				RecordStore.deleteRecordStore("comshipxyRMS");
			}catch(Exception e){}	
			//再次打开rms
			try{
				rsStore = RecordStore.openRecordStore("comshipxyRMS", true);
			}catch(Exception e){}		
			
			//add new one
			try{
				//更新rms
				rsStore.addRecord(rmsCopy, 0, RMS_BUF_SIZE);
				
			}catch(Exception e){}		
			//关闭rms
			try{
				rsStore.closeRecordStore();
			}catch(Exception e){}	
		}

		return true;
	}
	
	private boolean insertShipInfoToRMS()
	{
		byte[] data = new byte[RMS_RECORD_LEN];
		for (int i=0;i<20;i++)
			data[i] = shipName[i];	
		for (int i=0;i<4;i++)
		{
			data[i+20] = shipCallSign[i];
			data[i+24] = shipCallSign[4+i];
			data[i+28] = shipMMSI[i];
			data[i+32] = shipIMO[i];
		}
		
		// The count is read from the buffer header, not from the store.
		int nRecordNum = rmsCopy[0];
		
		byte[] dataItem = new byte[RMS_RECORD_LEN];
	
		boolean isSame = true;
		// A ship already in history is removed first, so it reappears only once, at the front.
		for (int i=0;i<nRecordNum;i++)
		{//判断是否已经存在该记录
			elJmeUtility.javaMemcpy(dataItem, 0, rmsCopy,i*RMS_RECORD_LEN+RMS_HEAD_SIZE , RMS_RECORD_LEN);
			isSame = true;
			for (int j=0;j<RMS_RECORD_LEN;j++){
				if (dataItem[j]!=data[j])
				{
					isSame = false;
					break;
				}
			}
			if (isSame)
			{ 
				// Shifts later entries left over the match; with three entries and a match at
				// index 1, entry 2 moves to slot 1 and the count drops to 2.
				for (int j=i;j<nRecordNum-1;j++){
					elJmeUtility.javaMemcpy(rmsCopy, j*RMS_RECORD_LEN+RMS_HEAD_SIZE, rmsCopy,(j+1)*RMS_RECORD_LEN+RMS_HEAD_SIZE , RMS_RECORD_LEN);
				}
				nRecordNum--;
				rmsCopy[0] = (byte)nRecordNum;
				break;
			}
		}	

		//更新rms copy中的内容
		if (nRecordNum==RMS_RECORD_LIMIT)
		{
			// With ten entries, each moves one slot right and the last falls off, keeping the
			// count at ten after the insert.
			for (int j=nRecordNum-2;j>=0;j--){
				elJmeUtility.javaMemcpy(rmsCopy, (j+1)*RMS_RECORD_LEN +RMS_HEAD_SIZE, rmsCopy,j*RMS_RECORD_LEN +RMS_HEAD_SIZE, RMS_RECORD_LEN);
			}
			nRecordNum--; 
		}
		else
		{
			for (int j=nRecordNum-1;j>=0;j--){
				elJmeUtility.javaMemcpy(rmsCopy, (j+1)*RMS_RECORD_LEN+RMS_HEAD_SIZE, rmsCopy,j*RMS_RECORD_LEN+RMS_HEAD_SIZE, RMS_RECORD_LEN);
			}
		}
		// The newest ship always goes into slot 0, so history runs from most to least recent.
		elJmeUtility.javaMemcpy(rmsCopy, RMS_HEAD_SIZE, data, 0, RMS_RECORD_LEN);
		nRecordNum++;
		rmsCopy[0] = (byte)nRecordNum;
		
		int nID = 0;
		//更新rms
		try{
			// The store is rewritten by deleting its first record and adding the whole buffer
			// again.
			rsStore = RecordStore.openRecordStore("comshipxyRMS", true);
			reEnm = rsStore.enumerateRecords(null, null, true);
			nRecordNum = reEnm.numRecords();
			if (nRecordNum>0)
			{
				nID = reEnm.nextRecordId();
				rsStore.deleteRecord(nID);
			}
			rsStore.addRecord(rmsCopy, 0, RMS_BUF_SIZE);
			
		}catch(Exception e){
			// A failed write still returns true; rmsCopy keeps the new order for this session
			// either way.
			return true;
		}finally{
			//关闭rms
			try{
				rsStore.closeRecordStore();
			}catch(Exception e){}
		}

		return true;
	}
	
	private boolean showShipListFromRMS()
	{
		Display display = Display.getDisplay(this);
		// History is shown from the in-memory copy, not re-read from the store.
		int nRecordNum = rmsCopy[0];
		if (nRecordNum==0)
		{
			Alert info = new Alert("通知","没有历史查询记录！",elJmeUtility.getAlertImage(),AlertType.INFO);
			info.setTimeout(ALERT_TIME_OUT);
			// With no next screen given, the alert returns to the list that was showing.
			display.setCurrent(info);
			return false;
		}
		
		shipList.setTitle("历史记录");
		shipList.deleteAll();
		//显示到列表中
		for (int i=0;i<nRecordNum;i++)
		{
			byte dataItem[] = new byte[RMS_RECORD_LEN];
			elJmeUtility.javaMemcpy(dataItem, 0, rmsCopy, i*RMS_RECORD_LEN +RMS_HEAD_SIZE, RMS_RECORD_LEN);
			fillShipInfoFromRmsRecord(dataItem);
			// Copying each MMSI into arrReplyShipMMSI lets the OK command request positions from
			// history exactly as from a search result.
			for (int j=0;j<4;j++)
				arrReplyShipMMSI[i][j] = shipMMSI[j];
			shipList.append(createListItemFromShipInfo(),null);
		}
		
		display.setCurrent(shipList);
		return true;
	}
	//通过查询后的返回数据显示船列表
	public boolean showShipListAfterQuery()
	{
		Display display = Display.getDisplay(this);
		
		// Search reply layout: offset 3 is a sub type, offset 4 the item count and items start at
		// offset 5.
		int nDataPosi = DATA_FRAME_HEADER_SIZE;
		nDataPosi++;//skip sub type
		int nItemNum = svrReplyData[nDataPosi];
		nDataPosi++;
		byte[] name = new byte[20];
		
		boolean haveError = false;
		
		shipList.setTitle("查询结果");
		shipList.deleteAll();
		try
		{
			
			if (QUERY_SHIP_NAME==nPushShipInfoType)
			{
				// Name results are 24 bytes each: 4 MMSI bytes then a 20-byte name.
				for (int i=0;i<nItemNum;i++)
				{ 
					for (int j=0;j<4;j++)
						arrReplyShipMMSI[i][j] = svrReplyData[nDataPosi++];
					for (int j=0;j<20;j++){
						name[j] = svrReplyData[nDataPosi++];
					}
					shipList.append(elJmeUtility.javaString(name, 20),null);
				}
				nReplyShipNum = nItemNum;
			}
			else if (QUERY_SHIP_CALLSIGN==nPushShipInfoType)
			{
				// Call-sign results are 12 bytes each: 4 MMSI bytes then an 8-byte call sign.
				for (int i=0;i<nItemNum;i++)
				{ 
					for (int j=0;j<4;j++)
						arrReplyShipMMSI[i][j] = svrReplyData[nDataPosi++];
					for (int j=0;j<8;j++){
						name[j] = svrReplyData[nDataPosi++];
					}
					shipList.append(elJmeUtility.javaString(name, 8),null);
				}
				nReplyShipNum = nItemNum;
			}
			else if (QUERY_SHIP_IMO==nPushShipInfoType)
			{
				// IMO results are 8 bytes each: 4 MMSI bytes then a 4-byte IMO shown as a number.
				for (int i=0;i<nItemNum;i++)
				{ 
					for (int j=0;j<4;j++)
						arrReplyShipMMSI[i][j] = svrReplyData[nDataPosi++];
					shipList.append(""+elJmeUtility.getLongFromByteArray(svrReplyData,nDataPosi),null);
					nDataPosi+=4;
				}
				nReplyShipNum = nItemNum;
			}
			else if (QUERY_SHIP_MMSI==nPushShipInfoType)
			{
				for (int i=0;i<nItemNum;i++)
				{ 
					for (int j=0;j<4;j++)
						arrReplyShipMMSI[i][j] = svrReplyData[nDataPosi++];
					// MMSI results are just the 4 MMSI bytes, and the label reuses those same four
					// bytes.
					shipList.append(""+elJmeUtility.getLongFromByteArray(svrReplyData,nDataPosi-4),null);
				}
				nReplyShipNum = nItemNum;
			}

		}
		catch(Exception e)
		{
			// Any read beyond the reply or beyond the ten MMSI rows lands here; the list is
			// cleared and an error alert is shown.
			nItemNum = 0;
			shipList.deleteAll();
			haveError = true;
		}

		//显示到列表中
		if (nItemNum>0){
			display.setCurrent(shipList);
		}
		else
		{
			Alert info = null;
			if (haveError)
				info = new Alert("通知","服务器返回数据错误！",elJmeUtility.getAlertImage(),AlertType.INFO);
			else
				info = new Alert("通知","没有查到相关记录！",elJmeUtility.getAlertImage(),AlertType.INFO);
			
			info.setTimeout(ALERT_TIME_OUT);
			// After the alert the user is returned to the search input so the text can be changed.
			display.setCurrent(info,nameInput);
		}
		return true;	
	}

	//检验字符串。。
	public boolean inputStringIsOk(String text)
	{
		String strMsg = "";
		boolean blRet=true;  
		
		if (text.length()==0 )
		{
			strMsg = "输入不能为空";
			blRet = false;
		}
		else if (QUERY_SHIP_NAME == nPushShipInfoType)
		{			
			for (int i=0;i<text.length();i++)
			{
				// The loop does not stop at the first bad character; the message stays the same
				// however many there are.
				if ((text.charAt(i)<'a'||text.charAt(i)>'z') && 
					(text.charAt(i)<'A'||text.charAt(i)>'Z') && 
					(text.charAt(i)<'0'||text.charAt(i)>'9') &&
					(text.charAt(i)!=' '))
				{
					strMsg = "请输入合法的船名!";
					blRet= false;
				}
			}
		}
		else if (QUERY_SHIP_CALLSIGN == nPushShipInfoType)
		{
			for (int i=0;i<text.length();i++)
			{
				if ((text.charAt(i)<'a'||text.charAt(i)>'z') && 
					(text.charAt(i)<'A'||text.charAt(i)>'Z') && 
					(text.charAt(i)<'0'||text.charAt(i)>'9') &&
					(text.charAt(i)!=' '))
				{
					strMsg = "请输入合法的呼号!";
					blRet= false;
				}
			}
		}
		else if (QUERY_SHIP_MMSI == nPushShipInfoType || QUERY_SHIP_IMO == nPushShipInfoType)
		{
			long nl=0;
			try{
				nl = Long.parseLong(text);
			}catch(Exception e){
				strMsg = "请输入合法的数字!";
				blRet= false;
			}
			// 0x7FFFFFFF (2147483647) is rejected for both MMSI and IMO searches, with the same
			// message.
			if (nl ==0x7FFFFFFFL)
			{
				strMsg = "该IMO编号不存在!";
				blRet= false;
			}
		}
		
		// The alert goes over the current screen, so a rejected entry leaves the user in the same
		// TextBox.
		if (strMsg.length()>0){
			Alert info = new Alert("通知",strMsg,elJmeUtility.getAlertImage(),AlertType.ERROR);
			info.setTimeout(ALERT_TIME_OUT);
			Display display = Display.getDisplay(this);
			display.setCurrent(info);
		}
		 
		return blRet;
	}
	
	// 回复命令的处理
	public void commandAction(Command command, Displayable displayable){
		String strTitle;
		Display display = Display.getDisplay(this);
		//查询方式列表
		if (displayable==typeList)
		{ 
			if (command == exitCommand)
			{//真正退出
				exitMIDlet(); 
			}		
			if (command == okCommand )
			{
				// The selected index doubles as the query type for indices 0 to 3.
				nPushShipInfoType = typeList.getSelectedIndex();
				if (nPushShipInfoType<4)
				{
					strTitle = "请输入"+typeNames[nPushShipInfoType]+"...";
					if (nPushShipInfoType<2)
					{
						// Name and call sign use an EMAILADDR TextBox so letters can be typed;
						// MMSI and IMO use NUMERIC.
						nameInput = new TextBox(strTitle,  "",  typeInputLen[nPushShipInfoType],  TextField.EMAILADDR);
						nameInput.setString("");
					}
					else if (nPushShipInfoType<4)
					{
						nameInput = new TextBox(strTitle,  "",  typeInputLen[nPushShipInfoType],  TextField.NUMERIC);
						nameInput.setString("");
					}
					
					// 添加命令
					nameInput.addCommand(getOkCommand());
					nameInput.addCommand(getCancelCommand());					
					
					nameInput.setCommandListener(this);
					display.setCurrent(nameInput);
				}
				else if (nPushShipInfoType==4)
				{
					showShipListFromRMS();
				}
				else if (nPushShipInfoType==5)
				{//帮助
			        //显示帮助信息
			        elHelpForm helpForm = new elHelpForm(display.getCurrent(),display);
			        helpForm.ShowHelpForm();
				}
			}
		}
		//名字输入
		else if (displayable==nameInput)
		{ 
			if (command == cancelCommand)
				display.setCurrent(typeList);
			if ( command == okCommand )
			{
				String text = nameInput.getString();
				text = text.trim();
				// On a failed check nothing is sent and the TextBox stays current.
				if (!inputStringIsOk(text))
					return;
				fillShipInfoFromString(nPushShipInfoType,text);
				
				nHttpDataType = HTTP_SHIP;
				display.setCurrent(new elHttpCanvas(this,getUrlByHttpDataType()));
			}
		}
		//船列表
		else if (displayable==shipList)
		{ 
			if (command == cancelCommand)
				display.setCurrent(typeList);
			if ( command == exitCommand )
				exitMIDlet(); 
			if ( command == okCommand )
			{
				//查询船发送船舶的最新位置信息。。。
				int nSelShip = shipList.getSelectedIndex();
				// Copies the chosen row's MMSI into shipMMSI, which getUrlByHttpDataType sends as
				// the position query key.
				for (int j=0;j<4;j++)
					shipMMSI[j] = arrReplyShipMMSI[nSelShip][j];
				
				nHttpDataType = HTTP_SHIP_POSI;
				display.setCurrent(new elHttpCanvas(this,getUrlByHttpDataType()));
			}
		}		
	} 
	
	//================关于界面======================
	public Command getExitCommand(){
		// Each command is created once and reused, because commandAction tells commands apart by
		// reference.
		if(exitCommand == null)
			exitCommand = new Command(elJmeUtility.UI_STR_EXIT, Command.EXIT, 3);

		return exitCommand;
	}
	public Command getOkCommand(){
		if(okCommand == null)
			okCommand = new Command(elJmeUtility.UI_STR_SELECT,Command.OK,1);
		return okCommand;
	}
	public Command getCancelCommand(){
		if(cancelCommand == null)
			cancelCommand = new Command(elJmeUtility.UI_STR_BACK,Command.BACK,2);
		return cancelCommand;
	}
	
	
	// 初始化为以前启动JME程序的初始状态
	public void startApp() {
		// The first call starts the app; after a pause, resumeMIDlet runs instead, so screens and
		// state are not rebuilt.
		if (midletPaused)
			resumeMIDlet();
		else
			startMIDlet();
		midletPaused = false;
	}
	
	// 应用程序暂停
	public void pauseApp() {
		midletPaused = true;
	}
	
	// 回收彻底结束时需要释放的资源
	public void destroyApp(boolean unconditional){
	} 
}
