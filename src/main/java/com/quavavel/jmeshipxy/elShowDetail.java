/*
 * Builds a read-only LCDUI form of ship details from the midlet's current shipDetail record and
 * handles its Back command. The constructor turns raw fields into labelled strings: type and
 * status codes go through the shipTypes table, coordinates become degree-minute text, and draught
 * and speed become one-decimal figures. It then appends one StringItem per label. Back returns to
 * the map canvas when the draw parameters mark the position valid, otherwise to the midlet's ship
 * list.
 */
package com.quavavel.jmeshipxy;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class elShowDetail implements CommandListener
{
	elMapCanvas m_clsMapCanvas = null;
	/**
	 * Fills the value strings before building the items, because each StringItem is created from a
	 * label and value pair; the form is therefore a snapshot of shipDetail taken at construction.
	 */
	public elShowDetail(elMapCanvas  clsMapCanvas)
	{
		m_clsMapCanvas = clsMapCanvas;
		if(m_form == null)
		{
			m_form = new Form("船舶详细信息...");
		}
		
		m_form.addCommand(getCancelCommand());
		m_form.setCommandListener(this);
		
		convertShipInfo();
		for(int i = 0 ; i < nAllItemNum ; i++)
		{
			items[i] = new StringItem(strInfo[i], strInfoValue[i]);
			m_form.append(items[i]);
		}
	}
	public Form getShipInfoForm()
	{
		return m_form;
	}
	/**
	 * Shows whichever form is passed, usually the one from getShipInfoForm(), on the midlet's
	 * display.
	 */
	public void showShipInfoForm(Form form)
	{
		Display display = Display.getDisplay(m_clsMapCanvas.m_clsMidlet);
		display.setCurrent(form);
	
	}
	/**
	 * Only the cancel command is acted on; the same validity flag that decided whether coordinates
	 * were shown also picks the screen to return to.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if(command == cancelCommand)
		{
			Display display = Display.getDisplay(m_clsMapCanvas.m_clsMidlet);
			if(m_clsMapCanvas.m_drawParam.m_isValidPosi)
			{
				display.setCurrent(m_clsMapCanvas);
			}
			else
			{
				display.setCurrent(m_clsMapCanvas.m_clsMidlet.shipList);
			}
		
		}
	}

	private Command cancelCommand;
	private Command pageMoveCommand;
	
	/**
	 * Maps a two-digit type code by its tens digit: 5x picks one of ten entries from
	 * ELS_SHIPTYPE50, 3x with units 0 to 7 picks one of eight from ELS_SHIPTYPE30, and tens 2, 4,
	 * 6, 7, 8 or 9 pick one entry each; e.g. 52 gives shipTypes[11], 37 gives shipTypes[26], tens
	 * digit 1 gives an empty string.
	 */
	private String getNaviType(int type)
	{
		if(type < 10 && type >= 100)
			return "";
		int num_10 = (type/10);
		int num_1 = (type % 10);
		if(num_10 == 5)
			return shipTypes[ELS_SHIPTYPE50+num_1];
		
		if(num_10 == 3)//only 30 to 37 have a defined type
		{
			if(num_1 >= 0 && num_1 <= 7)
				return shipTypes[ELS_SHIPTYPE30+num_1];
			else
				return "";
		}
		
		switch(num_10)
		{
		
		case 2:
			return shipTypes[ELS_SHIPTYPE2];
		case 4:
			return shipTypes[ELS_SHIPTYPE4];
		case 6:
			return shipTypes[ELS_SHIPTYPE6];
		case 7:
			return shipTypes[ELS_SHIPTYPE7];
		case 8:
			return shipTypes[ELS_SHIPTYPE8];
		case 9:
			return shipTypes[ELS_SHIPTYPE9];
		default:
		}
		return "";
	}
	
	/**
	 * Offsets into shipTypes: nine navigation statuses at 0 to 8, the 5x block at 9 to 18, the 3x
	 * block at 19 to 26, then single entries 27 to 32, matching the array's 33 strings.
	 */
	final int ELS_NAVISTAT0 = 0;
	final int ELS_SHIPTYPE50 = (ELS_NAVISTAT0+9);
	final int ELS_SHIPTYPE30 = (ELS_SHIPTYPE50+10);
	final int ELS_SHIPTYPE2 = (ELS_SHIPTYPE30+8);
	final int ELS_SHIPTYPE4 = (ELS_SHIPTYPE2+1);
	final int ELS_SHIPTYPE6 = (ELS_SHIPTYPE4+1);
	final int ELS_SHIPTYPE7 = (ELS_SHIPTYPE6+1);
	final int ELS_SHIPTYPE8 = (ELS_SHIPTYPE7+1);
	final int ELS_SHIPTYPE9 = (ELS_SHIPTYPE8+1);
	
	private String getNaviStatus(int status)
	{
		if(status >= 0 && status <= 8)
			return shipTypes[ELS_NAVISTAT0+status];
		else
			return "";
	}
	
	/**
	 * Treats xy as millionths of a degree and returns degrees-minutes.thousandths of a minute;
	 * e.g. 31123456 gives 31 degrees, then 123456*60 = 7407360, so 7 minutes with remainder
	 * 407360, shown as "31-7.407".
	 */
	private String convertXY(int xy) 
	{
		final int LATI_LONG_SPAN = 1000000;
		String strRet = "";
		int nDu = 0;
		int nFen = 0;
		int nFen1 = 0;
		int nTmp = 0;

		nDu = xy / LATI_LONG_SPAN;
		nTmp = xy - nDu*LATI_LONG_SPAN;
		nTmp *= 60;
		nFen = nTmp / LATI_LONG_SPAN;
		nFen1 = nTmp % LATI_LONG_SPAN;
		
		String strFen1 = "" + nFen1;
		// Left-pads the remainder to six digits so the first three are thousandths of a minute,
		// e.g. 5000 becomes "005000" then "005".
		nFen1 = 6 - strFen1.length();
		for(int i = 0 ; i < nFen1 ; i++)
		{
			strFen1 = "0" + strFen1;
		}
		strFen1 = strFen1.substring(0, 3);
		
		strRet = "" + nDu + "-" + nFen + "." + strFen1;   
		return strRet;
	}
	
	/**
	 * Reads the value as thousandths and returns one decimal, rounded up when the hundredths digit
	 * is 5 or more: 12345 gives "12.3", 7050 gives "7.1", and 12960 carries to "13.0".
	 */
	private String convertDraught(int draught)
	{
		String strRet = "";
		String strTmp = "";
		int nInt = draught / 1000;
		int nFraction = draught % 1000;
		strTmp = "" + nFraction;
		nFraction = 3 - strTmp.length();
		for(int i = 0 ; i < nFraction ; i++)
		{
			strTmp = "0" + strTmp;
		}
		
		if(strTmp.charAt(1) >= '5')
		{
			if(strTmp.charAt(0) == '9')
			{
				nInt++;
				strRet = "" + nInt + ".0";
			}
			else
			{
				strRet = "" + nInt + "." + (char)(strTmp.charAt(0)+1);
			}
		}
		else
		{
			strRet = "" + nInt + "." + strTmp.charAt(0);
		}
		
		return strRet;
	}
	
	
	/**
	 * Must match the lengths of strInfo and strInfoValue, both 15.
	 */
	int nAllItemNum = 15;
	private Form m_form = null;
	StringItem[] items = new StringItem[nAllItemNum];
	
	/**
	 * Each value slot starts empty and receives two spaces plus the text; slots 6 to 10 stay empty
	 * when the source is not positive or the position is not valid.
	 */
	private void convertShipInfo()
	{
		MidletJmeQuavaVel.elShipDetail shipD = m_clsMapCanvas.m_clsMidlet.shipDetail;
		
		strInfoValue[0] =  strInfoValue[0] + "  " + shipD.strName;
		strInfoValue[1] =  strInfoValue[1] + "  " + shipD.strMMSI;
		strInfoValue[2] =  strInfoValue[2] + "  " + shipD.strCallSign;
		strInfoValue[3] =  strInfoValue[3] + "  " + shipD.strIMO;
		
		strInfoValue[4] =  strInfoValue[4] + "  " + getNaviType(shipD.bType);
		strInfoValue[5] =  strInfoValue[5] + "  " + getNaviStatus(shipD.bStatus);
		
		// Width and length are divided by ten and truncated, e.g. 325 shows as 32米.
		if(shipD.nWidth > 0)
			strInfoValue[6] =  strInfoValue[6] + "  " + (shipD.nWidth/10) + "米" ;
		if(shipD.nLength > 0)
			strInfoValue[7] =  strInfoValue[7] + "  " + (shipD.nLength/10) + "米";
		if(shipD.nDraught > 0)
			strInfoValue[8] =  strInfoValue[8] + "  " + convertDraught(shipD.nDraught) + "米";
		
		if(m_clsMapCanvas.m_drawParam.m_isValidPosi)
		{
			strInfoValue[9] =  strInfoValue[9] + "  " + convertXY(Math.abs(shipD.nLati)) + (shipD.nLati < 0 ? "S" : "N");
			strInfoValue[10] =  strInfoValue[10] + "  " + convertXY(Math.abs(shipD.nLong)) + (shipD.nLong < 0 ? "W" : "E");
		}
		
		// Scales by 3600/1852 and formats the result as thousandths, e.g. 5144 gives 9999, shown
		// as "10.0节".
		if(shipD.nSpeed > 0)
			strInfoValue[11] =  strInfoValue[11] + "  " + convertDraught((shipD.nSpeed*3600)/1852) + "节";//convert to knots
		else
			strInfoValue[11] =  strInfoValue[11] + "  " + "0.0节";
		strInfoValue[12] =  strInfoValue[12] + "  " + shipD.strDist;
		strInfoValue[13] =  strInfoValue[13] + "  " + shipD.strArriveTime;
		strInfoValue[14] =  strInfoValue[14] + "  " + shipD.strLastTime;
	}
	
	public Command getCancelCommand()
	{
		if(cancelCommand == null)
		{
			cancelCommand = new Command(elJmeUtility.UI_STR_BACK, Command.CANCEL, 2);
		}
		return cancelCommand;
	}
	
	String[] strInfo = {"船 名:",
						"MMSI:",
						"呼 号:",				
						"IMO编号:",
						"船舶类型:",
						"航行状态:",
						"船 宽:",
						"船 长:",
						"吃 水:",
						"纬 度:",
						"经 度:",
						"航 速:",
						"目的地:",
						"预到时间:",
						"最后时间:",
						};

	String[] strInfoValue = {"",
							"",
							"",
							"",
							"",
							"",
							"",
							"",
							"",
							"",
							"",
							"",
							"",
							"",
							"",
								};
	
	/**
	 * Indexed only through the ELS_ offsets, so the grouping and order of entries must stay in
	 * step with those constants.
	 */
	String[] shipTypes = 
		{"在航（主机推动）",
		 "锚泊",
		 "失控",
		 "操作受限",
		 "吃水受限",
		 "靠泊",
		 "搁浅",
		 "捕捞作业",
		 "靠船帆提供动力",
		 
		 "引航船",
		 "搜救船",
		 "拖轮",
		 "港口供应船",
		 "装有防污装置和设备的船舶",
		 "执法艇",
		 "备用-用于当地船舶的任务分配",
		 "备用-用于当地船舶的任务分配",
		 "医疗船",
		 "符合18号决议(Mob-83)的船舶",
		 
		 "捕捞",
		 "拖引",
		 "拖引并且船长>200m或船宽>25m",
		 "疏浚或水下作业",
		 "潜水作业",
		 "参与军事行动",
		 "帆船航行",
		 "娱乐船",
		 "地效应船",
		 "高速船",
		 "客船",
		 "货船",
		 "油轮",
		 "其他类型的船舶"
		};
}
