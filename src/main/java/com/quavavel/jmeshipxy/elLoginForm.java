/*
 * Login screen: showLoginForm builds a form with name and password fields. The login command
 * validates them, hands them to the MIDlet through its userName and userPwd fields, and calls
 * afterLoginForm. When both values arrive prefilled, a Timer runs autoLoginTask, which counts down
 * in strInfo and then calls afterLoginForm itself from the timer thread. Exit, manual login and
 * the task itself all cancel that timer, so the countdown cannot call afterLoginForm a second
 * time.
 */
package com.quavavel.jmeshipxy;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class elLoginForm implements CommandListener
{
	/**
	 * Counted in timer ticks; the ticks are scheduled 1 ms apart.
	 */
	final int nWaitTime = 5000;
	public Form loginF = null;
	MidletJmeQuavaVel m_clsMidlet = null;

    TextField userName = null;
    TextField userPwd = null;
	StringItem strInfo = null;
	String strName = null;
	String strPwd = null;
	autoLoginTask	autoTask = null;

    public elLoginForm(MidletJmeQuavaVel clsMidlet)
    {
    	m_clsMidlet = clsMidlet;
    }
	
	Timer autoLoginTimer = null;
//登录界面
   public void showLoginForm(Display display, String strName, String strPwd)
   {
		userName = new TextField("用户名",strName, 32, TextField.EMAILADDR);
		// The password is limited to 16 numeric characters; the name allows 32, matching the
		// 32-byte name slot of the saved record.
		userPwd = new TextField( "密   码", strPwd, 16,TextField.NUMERIC|TextField.PASSWORD);
		strInfo = new StringItem("    请输入船讯网注册用户名和密码，" +
				"点击登录按钮登入系统", "");
		loginF = new Form("您正在登陆...");
		loginF.append(userName);
		loginF.append(userPwd);
		// strInfo is added only when both values are prefilled, because it is the item the
		// countdown writes to.
		if(strName.length()>0 && strPwd.length()>0)
		{
			loginF.append(strInfo);
		}

		display.setCurrent(loginF);

        // Created once and reused each time the form is shown again.
        if( loginCommand == null )
        {
            loginCommand = new Command(elJmeUtility.UI_STR_LOGIN,
                                           Command.OK,
                                           0);
        }

		loginF.addCommand(loginCommand);
		exitCommand = m_clsMidlet.getExitCommand();
		loginF.addCommand(exitCommand);
		loginF.setCommandListener(this);	

		if(strName.length()>0 && strPwd.length()>0)
		{
			//每毫秒计数一次，约nWaitTime毫秒后自动登录
			autoTask = new autoLoginTask(this);
			autoLoginTimer = new Timer();
			autoLoginTimer.schedule(autoTask, 0, 1);
		}
	}
   
	private static class autoLoginTask extends TimerTask
	{
		private int nCount;
		private final elLoginForm owner;

		public autoLoginTask(elLoginForm form)
		{
			owner = form;
			// Starts at 5000. run() decrements before it checks, so the display shows 4999 down to
			// 0 and afterLoginForm fires on the 5001st run.
			nCount = form.nWaitTime;
		}

		public void run()
		{
			nCount--;
			if(nCount<0) 
			{
				// Cancels both the task and the whole timer so no further ticks run.
				cancel();
				owner.autoLoginTimer.cancel();
				owner.m_clsMidlet.afterLoginForm();
			} 
			else 
			{ 
				owner.strInfo.setText("" + nCount);
			}          
		}
    }

    /**
     * Accepts only ASCII digits, letters, '@' and '_'; an empty string passes because the loop
     * never runs.
     */
    private boolean userNameOk(String strName)
    {
    	for(int i = 0; i<strName.length(); i++)
    	{
    		int n = strName.charAt(i);
			if( 
				( n >= '0' && n <= '9') || //数字
				( n >= 'a' && n <= 'z') || //小写字母
				( n >= 'A' && n <= 'Z') || //大写字母
				(n=='@') || (n=='_') //特殊字符
			  )
			{
			}
			else
				return false;
   		}
    	return true;
    }

	private Command exitCommand;
	private Command loginCommand;

	public void commandAction(Command command, Displayable displayable)
	{
		if( command == exitCommand )
		{
			// The timer is stopped first so a pending countdown cannot call afterLoginForm after
			// exit.
			if(autoLoginTimer != null)
			{
				autoLoginTimer.cancel();
				autoLoginTimer = null;
				autoTask = null;
				loginF = null;
			}			
			m_clsMidlet.exitMIDlet();
	   }

		if(command == loginCommand)
		{
			strName = userName.getString();
			strPwd = userPwd.getString();
			String strMsg = null;
			if( strName.length() == 0 ||
			    strPwd.length() == 0 )
			{
				strMsg = "请完成输入！";
			}

			// Runs even after the empty check, so an invalid name replaces the earlier message; an
			// empty name passes this check and keeps the "complete input" message.
			if(userNameOk(strName)==false)
			{
				strMsg = "用户名只能包含字符、数字、_、@";
				userName.setString("");
			}

			if(strMsg != null)
			{
				Alert info = new Alert("通知",
				                 strMsg,
				                 elJmeUtility.getAlertImage(),
				                 AlertType.ERROR);
				info.setTimeout(MidletJmeQuavaVel.ALERT_TIME_OUT);
				Display display = Display.getDisplay(m_clsMidlet);
		        display.setCurrent(info);
			}
			else
			{
				// Cancelled here so the countdown cannot trigger a second afterLoginForm after
				// this manual login.
				if(autoLoginTimer != null)
				{
					autoLoginTimer.cancel();
					autoLoginTimer = null;
					autoTask = null;
					loginF = null;
				}

				m_clsMidlet.userName = strName;
				m_clsMidlet.userPwd = strPwd;
				m_clsMidlet.afterLoginForm();
			}
		}
	}
}
