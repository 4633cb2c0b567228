/*
 * Keeps the state of a moving-map view and draws it with MIDP Graphics. MapInit must run first: it
 * reads the index resource /mapdata/d0.map into region bounds, per-region minimum scales, file
 * numbers and three color tables, then places the ship and view centre and picks a starting scale.
 * drawMap uses the current centre and scale to choose which region files to load and which region
 * outlines to draw. It then adds the ship, optional range rings and a scale label, while the key
 * methods change only the centre and scale.
 */
package com.quavavel.jmeshipxy;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class elDrawParam {
    
    private static boolean _DEBUG = false;
    
    /**
     * m_nMapScale is a left shift: one screen pixel covers 2^m_nMapScale map units, so
     * MIN_MAP_SCALE 13 is the widest view zoomOut allows.
     */
    public static final short  MAX_MAP_SCALE        = 0 ;
    public static final short  MIN_MAP_SCALE        = 13;
    
    /**
     * Limits for the move methods; MapInit overwrites the header rectangle with the first region's
     * bounds, so region 0 serves as the whole-map extent.
     */
    private elIntRect m_rcMapBound     = new elIntRect();
    /**
     * Reused by getMapViewRect, which overwrites and returns this same object.
     */
    private elIntRect m_rcMapView      = new elIntRect();

    private byte[] m_buf = new byte[4];
    
    public int     m_nSreenWidth    = 0; 
    public int     m_nSreenHeight   = 0;   // Display Screen Size
    public int     m_nMapCenterX    = 0;
    public int     m_nMapCenterY    = 0;   // Map Center Coordinate
    public int     m_nMapScale      = 0;   // Map Scale Value;
    public int     m_nShipX         = 0;
    public int     m_nShipY         = 0;   // Ship Coordinate
    public int     m_nShipCog       = 0;
    /**
     * Starts true; MapInit clears it on a read error or when the ship lies outside region 0, and
     * drawMap then shows only an error message.
     */
    boolean        m_isValidPosi    = true; // if location in the map bound;
    public int[]   m_nAreaColorIdx  = null;
    public int[]   m_nLineColorIdx  = null;
    public int[]   m_nPointColorIdx = null;
    
    private int     m_nL1RgnNum     = 0;
    /**
     * Region tables indexed by region number; m_nL1RgnBound stores four ints per region in the
     * order xmin, ymin, xmax, ymax.
     */
    private short[] m_nL1FileIdx    = null;
    private short[] m_nL1RgnMinScale= null;
    private int[]   m_nL1RgnBound   = null;

    /**
     * Per-frame lists: m_nNeedDrawBound holds region indices to outline, m_nNeedDrawRegion holds
     * file numbers to load.
     */
    private short   m_nDrawBoundNum = 0;
    private short   m_nDrawRegionNum= 0;
    private short[] m_nNeedDrawBound = null;
    private short[] m_nNeedDrawRegion = null;
    
    short    m_nLabelNum = 0;
    short[]  m_arrLabelRect = new short[80];
    
    int      m_nDrawAreaNum  = 0;
    int      m_nDrawLineNum  = 0;
    int      m_nDrawPointNum = 0;

    private long    m_lFreeMemory   = 0;
    
    /**
     * Returns false if the index fails to read or the ship lies outside region 0; -1 in either
     * ship coordinate centres the view on region 0 instead.
     */
    public boolean MapInit(int nWidth,int nHeight,int nShipX,int nShipY,int nCog){
        m_nMapScale = MIN_MAP_SCALE;
        m_nSreenWidth  = nWidth;
        m_nSreenHeight = nHeight;
        DataInputStream is = null;
        String url = "/mapdata/d0.map";
        try{
            is = new DataInputStream(this.getClass().getResourceAsStream(url));
            m_rcMapBound.xmin = readLEInt(is);
            m_rcMapBound.ymin = readLEInt(is);
            m_rcMapBound.xmax = readLEInt(is);
            m_rcMapBound.ymax = readLEInt(is);
            
            // After the 16-byte header come the region count and, per region, six little-endian
            // ints: file number, minimum scale, then the four bounds.
            m_nL1RgnNum = readLEInt(is);
            m_nL1FileIdx = new short[m_nL1RgnNum];
            m_nL1RgnMinScale = new short[m_nL1RgnNum];
            m_nL1RgnBound = new int [m_nL1RgnNum * 4];
            for(int i = 0; i < m_nL1RgnNum; ++i){
                m_nL1FileIdx[i] = (short)readLEInt(is);
                m_nL1RgnMinScale[i] = (short)readLEInt(is);
                for(int j = 0; j < 4; ++j){
                    m_nL1RgnBound[i * 4 + j] = readLEInt(is);
                }
            }
            m_rcMapBound.xmin = m_nL1RgnBound[0];
            m_rcMapBound.ymin = m_nL1RgnBound[1];
            m_rcMapBound.xmax = m_nL1RgnBound[2];
            m_rcMapBound.ymax = m_nL1RgnBound[3];
            
            m_nNeedDrawBound  = new short[m_nL1RgnNum];
            m_nNeedDrawRegion = new short[m_nL1RgnNum];
            
            // Three color tables follow in point, line, area order, each a count followed by that
            // many ints.
            int nColorNum = readLEInt(is);
            m_nPointColorIdx = new int[nColorNum];
            for(int i = 0;i < nColorNum;++i){
                m_nPointColorIdx[i] = readLEInt(is);
            }
            
            nColorNum = readLEInt(is);
            m_nLineColorIdx = new int[nColorNum];
            for(int i = 0;i < nColorNum;++i){
                m_nLineColorIdx[i] = readLEInt(is);
            }
            nColorNum = readLEInt(is);
            m_nAreaColorIdx = new int[nColorNum];
            for(int i = 0;i < nColorNum;++i){
                m_nAreaColorIdx[i] = readLEInt(is);
            }
        }catch(IOException ex){
            m_isValidPosi   = false;
            return false;
        }finally{
            try{
                if(is != null){
                    is.close();
                    is = null;
                }
            }catch(IOException ex2){
            }
        }       
        
        if(nShipX != -1 && nShipY != -1){
            m_nMapCenterX  = nShipX;
            m_nMapCenterY  = nShipY;
        }else{
            m_nMapCenterX  = (m_nL1RgnBound[0] + m_nL1RgnBound[2]) >> 1;
            m_nMapCenterY  = (m_nL1RgnBound[1] + m_nL1RgnBound[3]) >> 1;
        }

        m_nShipX    = m_nMapCenterX;
        m_nShipY    = m_nMapCenterY;
        m_nShipCog  = nCog;
        if(m_nShipX < m_nL1RgnBound[0] || m_nShipX > m_nL1RgnBound[2] || m_nShipY < m_nL1RgnBound[1] || m_nShipY > m_nL1RgnBound[3]){
            m_isValidPosi   = false;
            return false;
        }
        // Takes the last region whose box holds the ship (top edge excluded) and sets the scale to
        // 14 minus its minimum scale: minimum scale 9 gives 5, and 6 gives 8, which the next step
        // lowers to 6. With no match, MIN_MAP_SCALE stays.
        for(int i = 0; i < m_nL1RgnNum; ++i){
            if(m_nShipX >= m_nL1RgnBound[i*4] && m_nShipX <= m_nL1RgnBound[i*4 + 2] && m_nShipY >= m_nL1RgnBound[i*4 + 1] && m_nShipY < m_nL1RgnBound[i*4 + 3]){
                m_nMapScale = 14 - m_nL1RgnMinScale[i];
            }
        }
        if(m_nMapScale == 8){
            m_nMapScale -= 2;
        }

        // With a 240-pixel width at scale 6, the view spans 120<<6 = 7680 units on each side of
        // the centre.
        m_rcMapView.xmin    = m_nMapCenterX - ((m_nSreenWidth >> 1)  << m_nMapScale);
        m_rcMapView.xmax    = m_nMapCenterX + ((m_nSreenWidth >> 1)  << m_nMapScale);       
        m_rcMapView.ymin    = m_nMapCenterY - ((m_nSreenHeight >> 1) << m_nMapScale);
        m_rcMapView.ymax    = m_nMapCenterY + ((m_nSreenHeight >> 1) << m_nMapScale);
        return true;
    }
    
    /**
     * Forces a collection before sampling free memory; the value is drawn only when _DEBUG is set,
     * but the grey color is set either way.
     */
    public void printFreeMemory(Graphics g){
        System.gc();
        m_lFreeMemory = Runtime.getRuntime().freeMemory();
        g.setColor(128,128,128);
        if(_DEBUG){
            String strMsg = "FreeMemory = " + (m_lFreeMemory / 1024) + "k";    
            g.drawString(strMsg,7, 20 + 6 * g.getFont().getHeight(),Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /**
     * Returns false after drawing a two-line message when the position is invalid, otherwise true;
     * nTimeOffset and showFixedCircle go straight to drawShipShape.
     */
    public boolean drawMap(Graphics g,long nTimeOffset,boolean showFixedCircle){
        g.setColor(0xd8,0xf4,0xe1);
        g.fillRect(0, 0, m_nSreenWidth, m_nSreenHeight);
        String   strMsg      = "";
        Font     ft;
        if(!m_isValidPosi){
            ft = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            g.setFont(ft);
            g.setColor(0xff,0,0);
            strMsg = "  无可用地图数据!";
            g.drawString(strMsg, 5, m_nSreenHeight/2 - ft.getHeight()*2, Graphics.LEFT | Graphics.TOP);
            strMsg = "  请查看船舶信息";
            g.drawString(strMsg, 5, m_nSreenHeight/2 - ft.getHeight(), Graphics.LEFT | Graphics.TOP);
            return false;
        }else{
            if(g.getFont().getHeight() >= 20){
                ft = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(ft);
            }
        }
        m_nLabelNum = 0;
        m_nDrawAreaNum = 0;
        m_nDrawLineNum = 0;
        m_nDrawPointNum = 0;
        
        m_nDrawBoundNum  = 0;
        m_nDrawRegionNum = 0;
        elIntRect rcMapView = this.getMapViewRect();
        for(int i = 0;i < m_nL1RgnNum; ++i){
            elIntRect rc = new elIntRect(m_nL1RgnBound[i*4],m_nL1RgnBound[i*4+1],m_nL1RgnBound[i*4+2],m_nL1RgnBound[i*4+3]);
            if(rcMapView.IsIntersection(rc)){
                /*-
                 * 1 Draw Level1 Bound if m_nL1RgnMinScale[i] - 4 < currentScaleValue;
                 * 2 Draw Level1 Region if m_nL1RgnMinScale[i] - 1 <= currentScaleValue;
                 * 3 Draw no Level1 Bound if the region contains the whole MapView;
                 */
               if(m_nL1RgnMinScale[i] - 4 < MIN_MAP_SCALE - m_nMapScale){
                   m_nNeedDrawBound[m_nDrawBoundNum] = (short)i;
                   ++m_nDrawBoundNum;
               }
                // At scale 8, MIN_MAP_SCALE minus the scale is 5, so a region with minimum scale 6
                // gets an outline (2 < 5) and its file queued (5 <= 5). At scale 10 the value is
                // 3, and the same region gets only the outline.
                if(m_nL1RgnMinScale[i] - 1 <= MIN_MAP_SCALE - m_nMapScale){
                  if(rc.containRect(rcMapView)){
                     m_nDrawBoundNum = 0;//if one of the region contain the whole MapView then no bound should be drawn!!!
                     // When a region covers the whole view and the first queued file equals region
                     // 0's file number, that entry is dropped by shifting the rest down one place.
                     if(m_nDrawRegionNum > 0 && m_nNeedDrawRegion[0] == m_nL1FileIdx[0]){
                         --m_nDrawRegionNum;
                         for(int nTmp = 0;nTmp < m_nDrawRegionNum; ++nTmp){
                            m_nNeedDrawRegion[nTmp] = m_nNeedDrawRegion[nTmp+1];
                         }
                     }
                  }
                  m_nNeedDrawRegion[m_nDrawRegionNum] = m_nL1FileIdx[i];
                  ++m_nDrawRegionNum;
               }
            }
        }
        elGeoRegion curRgn = null;
        for(int i = 0; i < m_nDrawRegionNum; ++i){
            strMsg  = "/mapdata/d" + m_nNeedDrawRegion[i] + ".map";
            curRgn  = new elGeoRegion(strMsg);
            curRgn.drawRegion(g,this);
        }
        this.printFreeMemory(g);
        g.setColor(0x81,0x81,0x81);
        g.setStrokeStyle(Graphics.SOLID);
        for(int i = 0; i < m_nDrawBoundNum; ++i){
            int x1 = m_nL1RgnBound[(m_nNeedDrawBound[i])*4];
            int y1 = m_nL1RgnBound[(m_nNeedDrawBound[i])*4 + 1];
            int x2 = m_nL1RgnBound[(m_nNeedDrawBound[i])*4 + 2];
            int y2 = m_nL1RgnBound[(m_nNeedDrawBound[i])*4 + 3];
            // The offset from the centre is divided by 2^scale and half the screen is added, with
            // y subtracted because map y grows upward. At scale 4, centre x 1000 and width 240,
            // map x 1320 lands at 320/16 + 120 = 140.
            x1 = (x1 - m_nMapCenterX) / (1 << m_nMapScale) + (m_nSreenWidth >> 1);
            y1 = (m_nSreenHeight >> 1) - (y1 - m_nMapCenterY) / (1 << m_nMapScale);
            x2 = (x2 - m_nMapCenterX) / (1 << m_nMapScale) + (m_nSreenWidth >> 1);
            y2 = (m_nSreenHeight >> 1) - (y2 - m_nMapCenterY) / (1 << m_nMapScale);
            g.drawRect(x1, y2, x2 - x1, y1 - y2);
        }
        this.drawShipShape(g,nTimeOffset,showFixedCircle);
        // From scale 4 up, the label reads 2^(scale-4) nautical miles (scale 6 gives 4); below 4
        // it reads 1000 / 2^(4-scale) metres (scale 2 gives 250).
        if(m_nMapScale >= 4){
             int nScaleValue = (1 << (m_nMapScale - 4));
             strMsg = nScaleValue + "海里";
        }else{
            int nScaleValue = (1 << (4 - m_nMapScale));
            nScaleValue = 1000 / nScaleValue;
            strMsg = nScaleValue  + " 米";
        }
        g.setColor(0x80,0x80,0x80);
        g.drawString(strMsg,7, 0, Graphics.LEFT | Graphics.TOP);
        g.fillRect(5, g.getFont().getHeight(), 20, 4);
        g.drawRect(25,g.getFont().getHeight(), 20, 3);
        if(_DEBUG){
            g.setColor(0x80,0x80,0x80);
            strMsg = "Area =" + m_nDrawAreaNum;
            g.drawString(strMsg,7, 20 + 1 * g.getFont().getHeight(),Graphics.LEFT | Graphics.TOP);
            strMsg = "Line = " + m_nDrawLineNum;    
            g.drawString(strMsg,7, 20 + 2 * g.getFont().getHeight(),Graphics.LEFT | Graphics.TOP);
            strMsg = "Point=" + m_nDrawPointNum;    
            g.drawString(strMsg,7, 20 + 3 * g.getFont().getHeight(),Graphics.LEFT | Graphics.TOP);
            strMsg = "Draw =" + m_nDrawRegionNum + " " + m_nDrawBoundNum;    
            g.drawString(strMsg,7, 20 + 4 * g.getFont().getHeight(),Graphics.LEFT | Graphics.TOP);
            strMsg = "Font Height =" + m_nSreenWidth + " " + m_nSreenHeight + " " + g.getFont().getHeight();    
            g.drawString(strMsg,7, 20 + 5 * g.getFont().getHeight(),Graphics.LEFT | Graphics.TOP);
        }
        return true;
    }
    /**
     * Uses the same map-to-screen transform as the outlines. The course is bucketed in steps of
     * 300 into 120 indices, and only rows 0 to 29 of elJmeUtility.shipShape are read. The other
     * quarters reverse the row index and flip the sign of x, y or both; course 10800 gives index
     * 36 and row 59 - 36 = 23.
     */
    private void drawShipShape(Graphics g,long nTimeOffset,boolean showFixedCircle){
        int[]   vect = new int[8];
        int x = (m_nShipX - m_nMapCenterX) / (1 << m_nMapScale) + (m_nSreenWidth >> 1);
        int y = (m_nSreenHeight >> 1) - (m_nShipY - m_nMapCenterY) / (1 << m_nMapScale);
        int nCog = m_nShipCog / 300;
        while(nCog >= 120){
           nCog -= 120;
        }
        if(nCog < 30){
            for(int i = 0; i < 8; i+=2){
                vect[i]   = elJmeUtility.shipShape[nCog][i] + x;
                vect[i+1] = -elJmeUtility.shipShape[nCog][i+1] + y;
            }
        }else if(nCog < 60){
            nCog = 59 - nCog;
            for(int i = 0; i < 8; i+=2){
                vect[i]   = elJmeUtility.shipShape[nCog][i] + x;
                vect[i+1] = elJmeUtility.shipShape[nCog][i+1] + y;
            }
        }else if(nCog < 90){
            nCog -= 60;
            for(int i = 0; i < 8; i+=2){
                vect[i]   = -elJmeUtility.shipShape[nCog][i] + x;
                vect[i+1] = elJmeUtility.shipShape[nCog][i+1] + y;
            }
        }else if(nCog < 120){
            nCog = 119 - nCog;
            for(int i = 0; i < 8; i+=2){
                vect[i]   = -elJmeUtility.shipShape[nCog][i] + x;
                vect[i+1] = -elJmeUtility.shipShape[nCog][i+1] + y;
            }
        }
        // range circles around the ship
        if(showFixedCircle){
            // Rings alternate every 20 pixels between dotted and solid, and the size test runs
            // only before each dotted ring. On a 160-pixel-high, wide screen, dotted rings fall at
            // 20, 60, 100 and 140 and solid rings at 40, 80, 120 and 160.
            int     nRadii = 20;
            while(nRadii < m_nSreenHeight && nRadii < m_nSreenWidth){
                g.setColor(180, 177, 255);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawArc(x-nRadii, y-nRadii, 2 * nRadii, 2 * nRadii, 0, 360);
                nRadii += 20;
                g.setColor(95,106,255);
                g.setStrokeStyle(Graphics.SOLID);
                g.drawArc(x-nRadii, y-nRadii, 2 * nRadii, 2 * nRadii, 0, 360);
                nRadii += 20;
            }
        }
        // ship color depends on how old the position is
        g.setColor(255, 255, 0);
        // Yellow up to 30, green above 30 and grey above 120; the later test overrides the earlier
        // one.
        if(nTimeOffset >  30){
            g.setColor(0, 255, 0);
        }
        if(nTimeOffset > 120){
            g.setColor(180, 180, 180);
        }
        // The last three points form the filled hull and its outline; the first point is joined
        // only to the second.
        g.fillTriangle(vect[2], vect[3], vect[4], vect[5],vect[6], vect[7]);
        g.setColor(0, 0, 0);
        g.drawLine(vect[0], vect[1], vect[2], vect[3]);
        g.drawLine(vect[2], vect[3], vect[4], vect[5]);
        g.drawLine(vect[4], vect[5], vect[6], vect[7]);
        g.drawLine(vect[6], vect[7], vect[2], vect[3]);
    }

//  For Key Event    
    public boolean  zoomIn(){
        if(m_nMapScale > 4){
            --m_nMapScale;
            return true;
        }
        return false;
    }
    public boolean zoomOut(){
        if(m_nMapScale < MIN_MAP_SCALE){
            ++m_nMapScale;
            return true;
        }
        return false;
    }
    public boolean moveLeft(){
        // Each move shifts the centre by an eighth of the screen in map units, so 240 pixels at
        // scale 6 gives 30<<6 = 1920. The bound is tested before moving, so the centre can end one
        // step past it.
        if(m_nMapCenterX > m_rcMapBound.xmin){
            m_nMapCenterX -= ((m_nSreenWidth >> 3) << m_nMapScale);
            return true;
        }
        return false;
    }
    public boolean moveRight(){
        if(m_nMapCenterX < m_rcMapBound.xmax){
            m_nMapCenterX += ((m_nSreenWidth >> 3) << m_nMapScale);
            return true;
        }
        return false;
    }
    public boolean moveUp(){
        if(m_nMapCenterY > m_rcMapBound.ymin){
            m_nMapCenterY -= ((m_nSreenHeight>> 3) << m_nMapScale);
            return true;
        }
        return false;
    }
    public boolean moveDown(){
        if(m_nMapCenterY < m_rcMapBound.ymax){
            m_nMapCenterY += ((m_nSreenHeight >> 3) << m_nMapScale);
            return true;
        }
        return false;
    }
    
    public boolean moveToShip(){
        m_nMapCenterX = m_nShipX;
        m_nMapCenterY = m_nShipY;
        return true;
    }
    
    /**
     * The view reaches half a screen, shifted by the scale, in each direction from the centre; the
     * shared rectangle is returned, not a copy.
     */
    public elIntRect getMapViewRect(){
        m_rcMapView.xmin    = m_nMapCenterX - ((m_nSreenWidth >> 1)  << m_nMapScale);
        m_rcMapView.xmax    = m_nMapCenterX + ((m_nSreenWidth >> 1)  << m_nMapScale);       
        m_rcMapView.ymin    = m_nMapCenterY - ((m_nSreenHeight >> 1) << m_nMapScale);
        m_rcMapView.ymax    = m_nMapCenterY + ((m_nSreenHeight >> 1) << m_nMapScale);
        return m_rcMapView;
    }    
    
    /**
     * Assembles the four bytes low byte first, so 0x10 0x27 0x00 0x00 gives 10000. An IOException,
     * including a short read, is printed and rethrown, and MapInit turns it into a false result.
     */
    public final int readLEInt(DataInputStream is) throws IOException{
        try{
            is.readFully(m_buf,0,4);
        }catch(IOException ex){
            ex.printStackTrace();
            throw ex;
        }
        return (m_buf[3] & 0xff) << 24 | (m_buf[2] & 0xff) << 16 | (m_buf[1] & 0xff) << 8 | m_buf[0] & 0xff;
    }    
    
    
    
}
