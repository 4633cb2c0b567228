/*
 * Shows a waiting screen while a background thread fetches a URL over HTTP, then hands the result
 * to the midlet. The constructor starts the fetch thread and a timer task that ticks every 500 ms.
 * The thread writes the reply bytes, their length and any error text into fields on the midlet,
 * then sets isFinishGet. On its next tick the timer task sees that flag, stops the timer and calls
 * afterHttp with no timeout; if its counter reaches zero first, it reports a timeout instead. A
 * direct connection is tried when connType is 1 and a gateway connection when it is 2, and a
 * failure switches connType to the other value.
 */
package com.quavavel.jmeshipxy;

import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class elHttpCanvas extends Canvas implements Runnable, CommandListener {
			
	MidletJmeQuavaVel m_clsMidlet=null;
	private Command cancelCommand; 	//取消
	HttpConnection	httpConn=null;
	String getUrl=null;
	boolean isFinishGet=false;//是否已经结束http传输
	boolean isUserCancel=false;
	long m_lFreeMemory = 0;    		//空闲内存
	/**
	 * 120 ticks of 500 ms allow 60 seconds of on-screen waiting before a timeout.
	 */
	private final static int  HTTP_WAIT_COUNT=120;//等待计数，每次500ms
	HttpConnTask httpTask=null;  
	Timer httpTimer=null;
	String strShowTitle =null;
	
//***************************************************************************************
	//等待http任务	
	private static class HttpConnTask extends TimerTask {
		/**
		 * Remaining ticks before timeout; paint reads it to size the progress bar and to blink the
		 * icon.
		 */
		public int nCount;
		private final elHttpCanvas owner;
	
		public HttpConnTask(elHttpCanvas canvas,int aStart)  {
			this.owner=canvas;
			this.nCount = aStart;
		}
		
		/**
		 * Completion is checked before the countdown, so a fetch that finishes on the same tick as
		 * the last count is reported as success. Both exits cancel this task and the whole Timer,
		 * so afterHttp is called once per canvas.
		 */
		public void run(){
			Display display = Display.getDisplay(owner.m_clsMidlet);
			boolean isCurShow = (display.getCurrent() == owner); //判断当前屏幕是不是http等待屏幕
		
			if(owner.isFinishGet){ //http读取结束
				this.cancel();
				owner.httpTimer.cancel();
				owner.httpTimer=null;
				owner.httpTask=null;
				
				//通知midlet处理结果
				owner.m_clsMidlet.afterHttp(false,owner.isUserCancel);
				return;
			}
			
			//初始化完毕,可以显示http进度条，///当前屏幕不是http等待屏幕，不进入 
			if(isCurShow)
			   nCount--;

			if(nCount==0) {
				owner.httpConn=null;
				this.cancel();
				owner.httpTimer.cancel();
				owner.httpTimer=null;
				owner.httpTask=null;
				
				//通知midlet超时
				owner.m_clsMidlet.afterHttp(true,owner.isUserCancel);
			}
			else
			     owner.repaint();
		}
	}
	
//***************************************************************************************	
	public void keyReleased(int keyCode){
	}
	public void printFreeMemory(Graphics g) {
		// Runs garbage collection first so the free figure includes memory that can be reclaimed;
		// for example 524288 bytes is drawn as "FreeMemory = 512k" on the seventh text row.
		System.gc();
		m_lFreeMemory=Runtime.getRuntime().freeMemory();//获取内存使用情况
		g.setColor(128,128,128);
		g.drawString("FreeMemory = " + m_lFreeMemory/1024 +"k", 7, 0 + 6 * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
	}
//***************************************************************************************

	public elHttpCanvas(MidletJmeQuavaVel clsMidlet, String url) {
			
		m_clsMidlet = clsMidlet;
		
		this.getUrl=url;
		
		this.addCommand(getCancelCommand());
        this.setCommandListener(this);
        
        // The midlet's nHttpDataType must already be set, because the title is chosen from it
        // here.
        strShowTitle=getTitlesMessageString();
		
		isFinishGet=false;
				
		// The fetch thread starts before the timer task exists, so the thread may finish before
		// the first tick; the flag it sets is then seen on that first tick.
		Thread t = new Thread(this);
        t.start();
     
//		时钟,提示界面用
		httpTask = new HttpConnTask(this,HTTP_WAIT_COUNT);
		
		httpTimer = new Timer();
		httpTimer.schedule(httpTask, 0,500);//0 延时，500ms,http计数周期500ms
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////

	
	boolean getStringOk(String strReply){
		// The first 3 reply chars form a header: a status byte from 0 to 5 and a size from
		// elJmeUtility read at offset 1 that must not exceed 512; a fourth char, if present, must
		// not exceed 100. Each failure appends its reason to errString.
		byte[] arrTmp = new byte[3];
		
		int i=0;
		if(strReply.length()<3) {
			m_clsMidlet.errString += "数据长度小区3，";
			return false;
		}
		
		for(i=0;i<3;i++) {
			arrTmp[i]=(byte)strReply.charAt(i);
		}		
		//判断数据包状态字
		if(arrTmp[0]<0||arrTmp[0]>5) {
			m_clsMidlet.errString += "数据包状态字非法，";
			return false;
		}
		//判断数据区大小
		if(elJmeUtility.getShortFromByteArray(arrTmp,1)>512) {
			m_clsMidlet.errString += "数据区大小非法，";
			return false;
		}	
		//判断数据区内容
		if ((strReply.length()>3)&&((strReply.charAt(3)<0) || (strReply.charAt(3)>100))) {
			m_clsMidlet.errString += "数据区状态字非法，";
			return false;
		}	
		return true;
	}
	
		
	public void run() {
		
		// Cleared first so that any failure path leaves svrReplyData null and the length 0.
		m_clsMidlet.svrReplyData=null;
		m_clsMidlet.nReplyDataLen=0;
		m_clsMidlet.errString="";
		
    	String  strReply="";
    	DataInputStream dis=null;
    	
		isFinishGet=false;
    	
    //连接CMNET		
	    	if(m_clsMidlet.connType==1) {
				try {
					httpConn = (HttpConnection)Connector.open(getUrl);
					dis=new DataInputStream(httpConn.openDataInputStream());
					int ch;
					m_clsMidlet.nReplyDataLen=0;
					// Each byte is stored as a char from 0 to 255, so the later byte cast gives
					// back the original value; nReplyDataLen counts the bytes read.
					while ((ch = dis.read()) != -1) {
						strReply+=((char)ch);
						m_clsMidlet.nReplyDataLen++;
					}
										
					//正确性再判断
					if(!getStringOk(strReply)) { //错误，
			    		m_clsMidlet.svrReplyData=null;
			    		m_clsMidlet.nReplyDataLen=0;
			    		// Setting connType to 2 here makes the gateway block below run in this
			    		// same call.
			    		m_clsMidlet.connType=2;
			    		m_clsMidlet.errString += "GPRS链接，";			    		
					}
				}
				catch (SecurityException	 e) {
					e.printStackTrace();
					// Denied network permission is not retried; the midlet exits.
					m_clsMidlet.exitMIDlet();
				}  
				catch (Exception e){
					e.printStackTrace();
		    		m_clsMidlet.svrReplyData=null;
		    		m_clsMidlet.nReplyDataLen=0;
		    		m_clsMidlet.connType=2;
		    		m_clsMidlet.errString += "GPRS链接异常，";
				} 
				finally {
					try {
						if(httpConn!=null)
							httpConn.close();
						if(dis!=null)
						   dis.close();
					} catch (Exception e) { 
						e.printStackTrace();
					}
				}
			    	
	    	} //CMNET end
	    	
    //连接CNWAP
	    	if(m_clsMidlet.connType==2) {
				try {
					String newUrl=getUrl.substring(getUrl.indexOf('/', 7)+1);	//主机名之后的路径
		    		httpConn = (HttpConnection)Connector.open(m_clsMidlet.getAppProperty("WAP-Gateway") + newUrl, Connector.READ,true);
		    		httpConn.setRequestProperty("X-Online-Host", "www.tracker-host.example");
		    		httpConn.setRequestProperty("Accept", "*/*");
		    		dis=new DataInputStream(httpConn.openDataInputStream());
		    		int ch;
		    		m_clsMidlet.nReplyDataLen=0;
		    		strReply="";
		    		while ((ch = dis.read()) != -1) {
		    			strReply+=((char)ch);
		    			m_clsMidlet.nReplyDataLen++;
		    		}
	    			
					//通用onlinehost方式成功?
		    		if((strReply.indexOf(newUrl,0)>0))//需要再握手
		    		{
			    		strReply="";
			    		dis.close();
			    		httpConn.close();
			    		httpConn = (HttpConnection)Connector.open(m_clsMidlet.getAppProperty("WAP-Gateway") + newUrl, Connector.READ,true);
			    		httpConn.setRequestProperty("X-Online-Host", "www.tracker-host.example");
			    		httpConn.setRequestProperty("Accept", "*/*");
			    		dis=new DataInputStream(httpConn.openDataInputStream());
			    		
			    		m_clsMidlet.nReplyDataLen=0;
			    		while ((ch = dis.read()) != -1) {
			    			strReply+=((char)ch);
			    			m_clsMidlet.nReplyDataLen++;
				    	}
		    		}
		    		
		    		//正确性再判断
					if(!getStringOk(strReply)) { //错误，
			    		m_clsMidlet.svrReplyData=null;
			    		m_clsMidlet.nReplyDataLen=0;
			    		// Only switches back for the next request; the direct block above is not
			    		// run again in this call.
			    		m_clsMidlet.connType=1;
			    		m_clsMidlet.errString += "CNWAP链接，";
					}
				}
				catch (SecurityException	 e) {
					e.printStackTrace();
					m_clsMidlet.exitMIDlet();	
				}  
				catch (Exception e){
					e.printStackTrace();
		    		m_clsMidlet.svrReplyData=null;
		    		m_clsMidlet.nReplyDataLen=0;
		    		m_clsMidlet.connType=1;
		    		m_clsMidlet.errString += "CNWAP链接异常，";
				} 
				finally {
					try {
						if(httpConn!=null)
							httpConn.close();
						if(dis!=null)
						  dis.close();
					} catch (Exception e) { 
						e.printStackTrace();
					}
				}
		    	}		
		    							
				
			//获取成功			
			if(m_clsMidlet.nReplyDataLen>0 && (m_clsMidlet.nReplyDataLen==strReply.length()))  {	
		    		m_clsMidlet.svrReplyData=new byte[m_clsMidlet.nReplyDataLen];					    		
		    		for (int i=0;i<m_clsMidlet.nReplyDataLen;i++) {
		    	           m_clsMidlet.svrReplyData[i]=(byte)strReply.charAt(i);
		    		}
			}
		
			strReply=null;
		// Set after the result fields are written, because the timer task treats it as the signal
		// to report to the midlet.
		isFinishGet=true;
		
	}

	
	public void commandAction(Command command, Displayable displayable) {
		
		if (command == cancelCommand){
			// The flag reaches the midlet only when the timer task calls afterHttp, after
			// completion or timeout.
			isUserCancel = true;
			httpConn=null;
		}
	}
	
	public String getTitlesMessageString(){
		// Stays null when nHttpDataType matches none of the three request types.
		String strRet = null;
								
		if(m_clsMidlet.nHttpDataType==MidletJmeQuavaVel.HTTP_LOGIN){
    		strRet="正在登陆...";
     	}     
		if(m_clsMidlet.nHttpDataType==MidletJmeQuavaVel.HTTP_SHIP){
    		strRet="正在查询...";
     	}
		if(m_clsMidlet.nHttpDataType==MidletJmeQuavaVel.HTTP_SHIP_POSI){
    		strRet="请求位置...";
     	} 
		return strRet;		
	}
	
	public void paint(Graphics g) {
		HttpConnTask httpTask = this.httpTask;	//计时任务可能同时结束并清空该字段
		if(httpTask==null)	//计时任务已结束，等待屏幕即将切换
			return;
			
		//画布
		g.setColor(0xfafafa);
		g.fillRect(0,0,this.getWidth(),this.getHeight());
		
		Image img=null;
		int nFontHeight=g.getFont().getHeight();
		int x,y,width,height,width1;
		
		//画图像
		 y = this.getHeight()/2-nFontHeight*5/4;
		 // Loaded from the resource on every repaint; if loading fails, the icon is skipped.
		 img=getHttpImage();
	     if(img!=null) {
	    	 g.drawImage(img, this.getWidth()*4/5-img.getWidth(), y-img.getHeight(), Graphics.LEFT|Graphics.TOP);
	    	 // On even counts a 16x16 white square covers part of the icon, so it blinks once per
	    	 // 500 ms tick.
	    	 if((httpTask.nCount)%2==0) {
	    		 g.setColor(255,255,255);
	    		 g.fillRect(this.getWidth()*4/5-8,y-img.getHeight(),16,16);
	    	 }
	     }
		
		//显示文字
		x = this.getWidth()/5;
		y = this.getHeight()/2-nFontHeight*5/4;
		g.setColor(0, 0, 250);	
		Font ft = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		g.setFont(ft);
		g.drawString(strShowTitle, x, y ,Graphics.LEFT|Graphics.TOP);
		
		//画长框
		width = this.getWidth()*3/5;
		height=nFontHeight;
		y = this.getHeight()/2;	
		g.setColor(255, 200, 255);
		g.fillRect(x, y, width, height); 
		//画长框(黑色边框)
		g.setColor(0, 0, 0);
		g.drawRect(x, y, width, height);
			
		//填充			  
		width1=width*(HTTP_WAIT_COUNT-httpTask.nCount)/HTTP_WAIT_COUNT;
		g.setColor(128, 128, 255);
		g.fillRect(x, y, width1, height);
		
		//显示文字
		g.setColor(0, 0, 250);
		// Each tick is half a second, so 30 elapsed ticks show "15s".
		g.drawString(""+(HTTP_WAIT_COUNT-httpTask.nCount)/2+"s", x+width/2-8, y ,Graphics.LEFT|Graphics.TOP);
		
		//边框
		g.setColor(0, 0, 0);
		g.drawRect(x, y, width, height); 
		
	}

	private Image getHttpImage() {
		Image img=null;
	     try {
				img = Image.createImage("/image/http.png");
			} catch (Exception e) {
			}
			return img;
	}

	/**
	 * Created once, because commandAction matches the command by reference.
	 */
	public Command getCancelCommand() {
        if (cancelCommand == null) {
        	cancelCommand = new Command(elJmeUtility.UI_STR_CANCEL,Command.CANCEL, 1);
        }
        return cancelCommand;
    }
}
