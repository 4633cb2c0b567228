/*
 * Map view around a ship. InitMapCanvas creates an elDrawParam from the canvas size, the ship
 * coordinates and nCog. After that, paint and keyPressed hand drawing, panning and zooming to it,
 * so InitMapCanvas must run before the canvas is shown or receives keys. The Back command returns
 * to the MIDlet's ship list, and the ship info command opens an elShowDetail form.
 */
package com.quavavel.jmeshipxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class elMapCanvas extends Canvas implements CommandListener
{
	boolean m_isColor;
	elDrawParam m_drawParam = null;
	MidletJmeQuavaVel m_clsMidlet = null;
	public boolean showFixedCircle = false;
	public elMapCanvas( boolean _isColor,
					MidletJmeQuavaVel clsMidlet)
    {
		m_isColor = _isColor;
		m_clsMidlet = clsMidlet;
		addCommand(getCancelCommand());
		addCommand(getShipInfoCommand());
		setCommandListener(this);
    }

    public boolean InitMapCanvas(int nShipX, int nShipY, int nCog)
    {
        int width = getWidth();
        int height = getHeight();
		m_drawParam = new elDrawParam();
        // Each call replaces m_drawParam and returns whatever MapInit reports.
        return m_drawParam.MapInit(width, height, nShipX, nShipY, nCog);
	}

    public void commandAction( Command command, Displayable displayable )
	{
        Display display = Display.getDisplay(m_clsMidlet);

        if( command == cancelCommand )
		{
			display.setCurrent(m_clsMidlet.shipList);
		}

	   if( command == exitCommand )
		{
            m_clsMidlet.exitMIDlet();
	   }
	   if( command == shipInfoCommand )
		{
            elShowDetail showDetail = new elShowDetail(this);
			showDetail.showShipInfoForm(showDetail.getShipInfoForm());
	   }
	}

    //处理用户按键
	public void keyPressed(int keycode)
	{
		// Number keys get action 0, so a device that also maps 2, 4, 6 and 8 to game actions does
		// not pan twice for one press.
		int action = (keycode >= KEY_NUM0 && keycode <= KEY_NUM9) ? 0 : getGameAction(keycode);	//数字键由下面处理
		switch (action)
		{
			case Canvas.LEFT:
				if(m_drawParam.moveLeft())
					repaint();
				break;
			case Canvas.RIGHT:
				if(m_drawParam.moveRight())
					repaint();
				break;
			// Up pans with moveDown and Down with moveUp, matching keys 2 and 8 below.
			case Canvas.UP:
				if(m_drawParam.moveDown())
					repaint();
				break;
			case Canvas.DOWN:
				if(m_drawParam.moveUp())
					repaint();
				break;
			default:
				break;
		}

		// Keys 1 and 3 zoom, 2/4/6/8 pan, 5 calls moveToShip and 0 toggles the fixed circle. The
		// other keys repaint only when the draw call returns true, but 5 and 0 always repaint.
		switch (keycode)
		{
			case KEY_NUM1:
				if(m_drawParam.zoomOut())
					repaint();
				break;
			case KEY_NUM2:
				if(m_drawParam.moveDown())
					repaint();
				break;
				
			case KEY_NUM3:
				if(m_drawParam.zoomIn())
					repaint();
				break;
				
			case KEY_NUM4:
				if(m_drawParam.moveLeft())
					repaint();
				break;
				
			case KEY_NUM6:
				if(m_drawParam.moveRight())
					repaint();
				break;

			case KEY_NUM5:
				m_drawParam.moveToShip();
				repaint();
				break;	
				
			case KEY_NUM8:
				if(m_drawParam.moveUp())
					repaint();
				break;

			case KEY_NUM0:
				showFixedCircle = !showFixedCircle;
				repaint();
				break;			
				
			default:
				break;
		}
	}

    public void paint( Graphics g )
    {
    	// Reads shipDetail from the MIDlet on every repaint, so it must be set before the first
    	// paint.
    	m_drawParam.drawMap(g
    			, m_clsMidlet.shipDetail.nLastTimeOffset
    			, showFixedCircle);    	
	}

    private Command cancelCommand;
	private Command shipInfoCommand;
    private Command exitCommand;

    public Command getCancelCommand()
    {
        // Created lazily so that the constructor's addCommand and commandAction's comparison use
        // the same instance.
        if (cancelCommand == null)
		{
            cancelCommand = new Command( elJmeUtility.UI_STR_BACK,
                                            Command.BACK,
											2);
        }
        return cancelCommand;
    }

	public Command getShipInfoCommand()
	{
		if(shipInfoCommand == null)
		{
			shipInfoCommand = new Command( elJmeUtility.UI_STR_SHIPINFO,
								                Command.OK,
                                              1);
		}
		return shipInfoCommand;
	}

	public int m_nClickCount = 0;
}
