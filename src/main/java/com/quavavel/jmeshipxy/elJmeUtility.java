/*
 * Static helpers for the MIDlet: little-endian conversion between byte arrays and numbers, C-style
 * fill, copy and zero-terminated string helpers, the alert icon, and storage of one 70-byte login
 * record in the "comshipxyPSPT" record store. savedUserIdentity builds that record with javaMemset
 * and fillByteArrayFromLong, and getSavedUserIdentity reads it back with getLongFromByteArray, so
 * both must agree on the layout set by PSPT_RECORD_LENGHT. The UI_STR_* labels are shared static
 * state that the constructor may switch to English.
 */
package com.quavavel.jmeshipxy;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class elJmeUtility
{
	//船形数据
	public static final byte shipShape[][] = 
        {
          {
            0, 16, 0, 8, -5, -8, 5, -8
          },

          {
            0, 15, 0, 7, -5, -7, 4, -8
          },

          {
            1, 15, 0, 7, -5, -7, 4, -8
          },

          {
            2, 15, 1, 7, -6, -7, 3, -8
          },

          {
            3, 15, 1, 7, -6, -6, 3, -8
          },

          {
            4, 15, 2, 7, -6, -6, 2, -9
          },

          {
            4, 15, 2, 7, -7, -6, 2, -9
          },

          {
            5, 14, 2, 7, -7, -5, 1, -9
          },

          {
            6, 14, 3, 7, -7, -5, 1, -9
          },

          {
            7, 14, 3, 7, -8, -4, 0, -9
          },

          {
            7, 13, 3, 6, -8, -4, 0, -9
          },

          {
            8, 13, 4, 6, -8, -3, 0, -9
          },

          {
            9, 12, 4, 6, -8, -3, 0, -9
          },

          {
            10, 12, 5, 6, -8, -3,  -1, -9
          },

          {
            10, 11, 5, 5, -9, -2, -1, -9
          },

          {
            11, 11, 5, 5, -9, -2, -2, -9
          },

          {
            11, 10, 5, 5, -9, -1, -2, -9
          },

          {
            12, 10, 6, 5, -9, -1, -3, -8
          },

          {
            12, 9, 6, 4, -9, 0, -3, -8
          },

          {
            13, 8, 6, 4, -9, 0, -3, -8
          },

          {
            13, 8, 6, 4, -9, 0, -4, -8
          },

          {
            14, 7, 7, 3, -9, 0, -4, -8
          },

          {
            14, 6, 7, 3, -9, 1, -5, -7
          },

          {
            14, 5, 7, 2, -9, 1, -5, -7
          },

          {
            15, 4, 7, 2, -9, 2, -6, -7
          },

          {
            15, 4, 7, 2, -9, 2, -6, -6
          },

          {
            15, 3, 7, 1, -8, 3, -6, -6
          },

          {
            15, 2, 7, 1, -8, 3, -7, -6
          },

          {
            15, 1, 7, 0, -8, 4, -7, -5
          },

          {
            15, 0, 7, 0, -8, 4, -7, -5
          }
        };

    /**
     * Other classes read these labels when they create their commands, and a Command keeps the
     * label it was built with, so the language must be chosen before those commands are created.
     */
    static String UI_STR_LOGIN = "登陆";
    static String UI_STR_EXIT = "退出程序";
    static String UI_STR_SELECT = "确定";
    static String UI_STR_CANCEL = "取消";
    static String UI_STR_BACK  = "返回";
    static String UI_STR_SHIPINFO  = "船舶信息";
	/**
	 * Constructing an instance rewrites the shared static labels: with isChinese false all six
	 * become English, and nothing here switches them back.
	 */
	elJmeUtility(boolean isChinese)
	{
		if(isChinese == false)
		{
		    UI_STR_LOGIN = "Login";
    		UI_STR_EXIT = "Exit System";
    		UI_STR_SELECT = "Select";
    		UI_STR_CANCEL = "Cancel";
    		UI_STR_BACK  = "Back";
	    	UI_STR_SHIPINFO  = "ShipInfo";
		}
		
	}
	
    /**
     * Reads two bytes little-endian as an unsigned value from 0 to 65535; bytes {0x34, 0x12} give
     * 0x1234 = 4660.
     */
    public static final int getShortFromByteArray(byte[] buf, int nStart)
    {
    	int nRet = ((0x000000FF&buf[nStart + 1])<<8)|(0x000000FF&buf[nStart +0]);
    	return nRet;
    }

    /**
     * Reads four bytes little-endian, and a top byte of 0x80 or more makes the int negative, e.g.
     * {0, 0, 0, 0x80} gives -2147483648.
     */
    public static final int getIntFromByteArray(byte[] buf, int nStart)
    {
    	int nRet = ((0x000000FF&buf[nStart + 3])<<24)
    		|((0x000000FF&buf[nStart + 2])<<16)
    		|((0x000000FF&buf[nStart + 1])<<8)
    		|(0x000000FF&buf[nStart + 0]);
    	return nRet;
    }

    /**
     * Reads the same four little-endian bytes as getIntFromByteArray but keeps them unsigned in a
     * long, so {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295 rather than -1.
     */
    public static final long getLongFromByteArray(byte[] buf, int nStart)
    {
    	long lRet = ((0x000000FF&(long)buf[nStart + 3])<<24)
    		|((0x000000FF&(long)buf[nStart + 2])<<16)
    		|((0x000000FF&(long)buf[nStart + 1])<<8)
    		|(0x000000FF&(long)buf[nStart + 0]);
    	lRet &= 0x00000000FFFFFFFFL;
    	return lRet;
    }

    /**
     * Inverse of getLongFromByteArray: writes the low 32 bits of l into buf[0..3], lowest byte
     * first, and drops any higher bits; 300 becomes {44, 1, 0, 0}. buf needs at least four bytes.
     */
    public static void fillByteArrayFromLong(byte[] buf, long l)
    {    	
    	buf[3] = (byte)((l>>24)&0x00000000000000FFL);
    	buf[2] = (byte)((l>>16)&0x00000000000000FFL);
    	buf[1] = (byte)((l>>8)&0x00000000000000FFL);
    	buf[0] = (byte)((l)&0x00000000000000FFL);
    }

    //获取提示图片
    public static Image getAlertImage()
    {
    	// Stays null when the resource cannot be loaded, because every exception is swallowed; the
    	// login form passes the result straight to Alert.
    	Image img = null;
    	try
    	{
    		img = Image.createImage("/image/alert.png");
    	}
    	catch(Exception e) {}
    	return img;
    }


	/**
	 * Zeroes only the first len bytes.
	 */
	public static void javaMemset(byte[] arr, int len)
	{
		for(int i = 0; i<len; i++)
		{
			arr[i] = 0;
		}
	}

	/**
	 * Copies forward one byte at a time; only the VM's array bounds checks limit the ranges.
	 */
	public static void javaMemcpy(byte[] dst, int nDstStart, byte[] src, int nSrcStart, int nLen)
	{
		for(int i = 0; i<nLen; i++)
		{
			dst[nDstStart+i] = src[nSrcStart+i];
		}
	}

	/**
	 * The length stops at the first zero byte or at len, whichever comes first, and the bytes are
	 * decoded with the platform default encoding; {'a','b',0,'c'} with len 4 gives "ab".
	 */
	public static String javaString(byte[] arr, int len)
	{
		int charLen = 0;
		for(charLen = 0; charLen<len; charLen++)
		{
			if(arr[charLen] == 0)
				break;
		}
		String strRet = new String(arr, 0, charLen);
		return strRet;
	}

	//用户登录信息记录长度
	static final int PSPT_RECORD_LENGHT = 70;
	//获取存储的用户信息
	//strValue[0]:用户名
	//strValue[1]:密码
	//strValue[2]:用户编号
	//返回值：连接方式
	public static byte getSavedUserIdentity(String[] strValue)
	{
		// strValue needs at least three slots; each is reset first, so the caller gets empty
		// strings when nothing is stored.
		strValue[0] = "";
		strValue[1] = "";
		strValue[2] = "";
		// Connection type returned when the store is missing or empty, or when reading fails
		// before byte 68 is reached.
		byte bRet = 1;

		RecordStore rsStore = null;
		RecordEnumeration reEnm = null; 		
		int nRecordNum = 0;
		boolean isExist = true; 
		try
		{
			// Opened without the create flag, so a missing store raises
			// RecordStoreNotFoundException and reading never creates the store.
			rsStore = RecordStore.openRecordStore("comshipxyPSPT", 
					false);
			reEnm = rsStore.enumerateRecords(null, null, true);
			nRecordNum = reEnm.numRecords();
		}
		catch(RecordStoreNotFoundException e1)
		{
			isExist = false;
		}
		catch(Exception e2){}

		if(isExist == false || nRecordNum == 0)
		{
			try{reEnm.destroy();}catch(Exception e3){}
			try{rsStore.closeRecordStore();}catch(Exception e3){}
			return bRet;
		}
		
		try
		{
			// Only the first enumerated record is read. Layout: bytes 0-31 user name, 32-63
			// password, 64-67 user number little-endian, 68 connection type.
			byte[] data = reEnm.nextRecord();
			for(int i = 0; i<32; i++)
			{
				// Only positive bytes are appended, so the zero padding is skipped; bytes of 128
				// or more are negative as Java bytes and are dropped as well.
				if(data[i]>0)
				{
					strValue[0] += (char)data[i];
				}
			
				if(data[32+i]>0)
				{
					strValue[1] += (char)data[32+i];
				}
			}

			// Offset 70-6 = 64. The user number is appended as decimal text, so bytes {44, 1, 0,
			// 0} give "300".
			long pspt = getLongFromByteArray(data, PSPT_RECORD_LENGHT-6);
			strValue[2] += pspt;
			// Offset 70-2 = 68.
			bRet = data[PSPT_RECORD_LENGHT-2];
		}
		catch(Exception e){}
		finally
		{
			try{reEnm.destroy();}catch(Exception e3){}
			try{rsStore.closeRecordStore();}catch(Exception e3){}
		}
		return bRet;
	}

	/**
	 * name and pwd are expected to fit 32 characters each, and each char keeps only its low 8
	 * bits. pspt is parsed outside the try, so a non-numeric value throws NumberFormatException to
	 * the caller. Byte 69 stays zero.
	 */
	public static void savedUserIdentity(String name, String pwd, String pspt,byte connType)
	{
		RecordStore rsStore = null;
		RecordEnumeration reEnm = null; 
		byte[] data = new byte[PSPT_RECORD_LENGHT];
		javaMemset(data, PSPT_RECORD_LENGHT);
		for(int i = 0; i<name.length(); i++)
		{
			data[i] = (byte)name.charAt(i);
		}
		for(int i = 0; i<pwd.length(); i++)
		{
			data[32+i] = (byte)pwd.charAt(i);
		}

		byte[] psptBytes = new byte[4];
		elJmeUtility.fillByteArrayFromLong(psptBytes, Long.parseLong(pspt));
		for(int i = 0; i<4; i++)
		{
			data[PSPT_RECORD_LENGHT-6+i] = psptBytes[i];
		}

		data[PSPT_RECORD_LENGHT-2] = connType;
		
		int nRecordNum = 0;
		int nID = 0;
		try
		{
			rsStore = RecordStore.openRecordStore("comshipxyPSPT", 
				true);
			reEnm = rsStore.enumerateRecords(null, null, true);
			nRecordNum = reEnm.numRecords();

			// Deletes the first existing record before adding the new one, so a store written only
			// here holds a single record.
			if(nRecordNum > 0)
			{
				nID = reEnm.nextRecordId();
				rsStore.deleteRecord(nID);
			}
			rsStore.addRecord(data, 0, PSPT_RECORD_LENGHT);
		}
		catch(Exception e) {}
		finally
		{
			try{reEnm.destroy();}catch(Exception e3){}
			try{rsStore.closeRecordStore();}catch(Exception e3){}
		}
	}
}
