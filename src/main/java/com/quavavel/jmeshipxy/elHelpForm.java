/*
 * Shows a form that lists the map's key controls and goes back to the screen that opened it when
 * the back command is chosen.
 */
package com.quavavel.jmeshipxy;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class elHelpForm implements CommandListener
{

	Form frmHelp = null;
	private Command cancelCommand; // 返回命令
	Displayable preDisplay = null;
	Display sysdisplay=null;
	
	public elHelpForm(Displayable displayable,Display display){
		this.preDisplay = displayable;
		sysdisplay = display;
	}
	public void ShowHelpForm()
	{
		// commandAction sets frmHelp to null, so every call builds a fresh form and the help items
		// are never added twice.
		if (frmHelp == null)
		{
			frmHelp = new Form("帮助信息");
		}
		frmHelp.addCommand(getCancelCommand());
		frmHelp.setCommandListener(this);
		StringItem strItm = new StringItem("1.查询"," 选择要查询类型，输入相应关键字即可查询");
		frmHelp.append(strItm);
		strItm = new StringItem("2.地图移动","使用方向键或数字键8、2、4、6可以实现地图上下左右移动");
		frmHelp.append(strItm);
		strItm = new StringItem("3.地图缩放","数字键3、1可以放大或缩小地图");
		frmHelp.append(strItm);
		strItm = new StringItem("4.地图回船舶位置","数字键5将地图中心点定位在船舶所在位置");
		frmHelp.append(strItm);
		strItm = new StringItem("5.固定距标圈控制","数字键0，可以显示和取消显示固定距标圈");
		frmHelp.append(strItm);
		strItm = new StringItem("6.更多帮助请登陆示例站点"," www.seachart.example");
		frmHelp.append(strItm);
		
		sysdisplay.setCurrent(frmHelp);

	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == cancelCommand)
		{
			// Dropping the form here is what makes the next ShowHelpForm call start from an empty
			// form.
			frmHelp = null;
			sysdisplay.setCurrent(preDisplay);
		}
	}
	
	public Command getCancelCommand()
	{
		// Created once and reused, because commandAction matches it by identity.
		if (cancelCommand == null)
		{
		    cancelCommand = new Command(elJmeUtility.UI_STR_BACK, 
		                                 Command.CANCEL, 3);
		}
		return cancelCommand;
	} 
}
