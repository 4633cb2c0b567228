/*
 * Loads one chart region from a bundled resource and draws it onto a Graphics. The constructor
 * reads only the header (region id, bounding rectangle, data scale and level count) and closes the
 * stream. drawRegion reopens the resource, skips that header and makes three passes in file order:
 * filled areas, then lines, then point symbols with text labels. All coordinate conversion goes
 * through MapXYtoScreenXY, which writes its result into the shared fields m_nX and m_nY and reads
 * the map centre that drawRegion stores first. Label rectangles are kept in drawParam so that
 * labels from different regions do not overlap.
 */
package com.quavavel.jmeshipxy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 电子海图的一个Region
 */
public class elGeoRegion
{

	// 图幅范围
	elIntRect m_rcRegion = new elIntRect();

	// 当前画在屏幕上可见的图幅范围
	elIntRect m_rcClip = new elIntRect();

	/**
	 * Copies of the rectangle's lower-left corner, used as the origin when the clip rectangle is
	 * turned into region-relative units.
	 */
	int m_nLBX = 0; // 图幅左下角X坐标
	int m_nLBY = 0; // 图幅左下角Y坐标
	/**
	 * Power-of-two exponent: one region unit spans 2^m_nDataScale absolute units.
	 */
	int m_nDataScale = 0; // 图幅数据的比例尺
	/**
	 * Number of detail levels stored in each of the three passes (area, line, point).
	 */
	int m_nSignNum = 0; // 图幅的符号数量

	/**
	 * Scratch buffer shared by the readLE* methods; only its first four bytes are used.
	 */
	byte[] m_buf = new byte[16];// 读取文件的临时缓冲

	int m_nRegionID = 0; // 该图幅的REGION ID

	/**
	 * Output of MapXYtoScreenXY, overwritten on every call, so callers copy it out right away.
	 */
	int m_nX = 0;
	int m_nY = 0;
	/**
	 * Set at the start of drawRegion; MapXYtoScreenXY depends on these being current.
	 */
	int m_nMapCenterXRelRgn = 0; // 地图中心的图幅相对坐标
	int m_nMapCenterYRelRgn = 0; // 地图中心的图幅相对坐标

	/**
	 * Works out to 22 bytes, the same as the header the constructor reads: a 4-byte id, four
	 * 4-byte rectangle values, then one byte each for scale and level count.
	 */
	int m_nFileIdxLen = 0; // 图幅文件的文件索引的长度(B)

	String m_url = null; // 图幅文件的URL地址

	DataInputStream m_is = null;

	Image m_img = null;

	/**
	 * 构造一个图幅
	 * 
	 * @param url
	 */
	public elGeoRegion(String url)
	{

		m_is = null;

		m_url = url;

		// If the resource is missing, the region keeps an empty rectangle and a level count of
		// zero.
		InputStream is = this.getClass().getResourceAsStream(url);
		if (is == null)
			return;
		m_is = new DataInputStream(is);
		try
		{
			// region id
			m_nRegionID = readLEInt();

			// rect
			m_rcRegion.xmin = readLEInt();
			m_rcRegion.ymin = readLEInt();
			m_rcRegion.xmax = readLEInt();
			m_rcRegion.ymax = readLEInt();

			m_nLBX = m_rcRegion.xmin;
			m_nLBY = m_rcRegion.ymin;

			// scale
			m_nDataScale = readLEByte();

			// sign num
			m_nSignNum = readLEByte();

			m_nFileIdxLen = 0 + (1 + 4 + 16) + 1;

		}
		finally
		{
			// The stream is closed here and set back to null, and drawRegion opens it again, so
			// each draw reads the file from the start.
			try
			{
				if (m_is != null)
				{
					m_is.close();
					m_is = null;
				}
			}
			catch (Exception e)
			{

			}
		}

	}

	/**
	 * 将图幅坐标转换为屏幕坐标，结果存入m_nX、m_nY
	 * 
	 * @param drawParam
	 * @param x
	 * @param y
	 */
	private final void MapXYtoScreenXY(elDrawParam drawParam, int x, int y)
	{
		// Scales by the power of two between map scale and data scale. Example: map scale 5, data
		// scale 3, x 100, centre 60, width 240 gives (40)/4 + 120 = 130. The y term is subtracted
		// so that region y, which grows upward, grows downward on screen.
		if (drawParam.m_nMapScale >= m_nDataScale)
		{

			m_nX = (x - m_nMapCenterXRelRgn)
					/ (1 << (drawParam.m_nMapScale - m_nDataScale))
					+ (drawParam.m_nSreenWidth >> 1);
			m_nY = (drawParam.m_nSreenHeight >> 1)
					- (y - m_nMapCenterYRelRgn)
					/ (1 << (drawParam.m_nMapScale - m_nDataScale));
		}
		else
		{
			m_nX = (x - m_nMapCenterXRelRgn)
					* (1 << (m_nDataScale - drawParam.m_nMapScale))
					+ (drawParam.m_nSreenWidth >> 1);
			m_nY = (drawParam.m_nSreenHeight >> 1)
					- (y - m_nMapCenterYRelRgn)
					* (1 << (m_nDataScale - drawParam.m_nMapScale));

		}

	}

	/**
	 * DrawRegion 画图幅
	 * 
	 * @param g
	 * @param drawParam
	 */
	public void drawRegion(Graphics g, elDrawParam drawParam)
	{
		int i, j, k;
		int nSchemeNum = 0;
		int nScheme1 = 0, nScheme2 = 0;
		int nFtrNum = 0; // 图形数量
		int nPointNum = 0; // 图形的点的数量
		int nSkipByte = 0; // 符号级跳过的字节数

		// 初始化
		m_nMapCenterXRelRgn = (drawParam.m_nMapCenterX - m_rcRegion.xmin)
				/ (1 << m_nDataScale); // 地图中心点，在区域坐标系中的坐标
		// Converts the absolute map centre into region units by subtracting the region's
		// lower-left corner and dividing by 2^m_nDataScale.
		m_nMapCenterYRelRgn = (drawParam.m_nMapCenterY - m_rcRegion.ymin)
				/ (1 << m_nDataScale); // 地图中心点，在区域坐标系中的坐标

		// 准备数据
		MapXYtoScreenXY(drawParam, 0, 0);
		// The screen positions of the region's corners (0,0) and (width,height) in region units;
		// because y is flipped, y2 is the top edge and y1 the bottom edge.
		int x1 = m_nX;
		int y1 = m_nY;
		int x = (m_rcRegion.xmax - m_rcRegion.xmin) / (1 << m_nDataScale);
		int y = (m_rcRegion.ymax - m_rcRegion.ymin) / (1 << m_nDataScale);
		MapXYtoScreenXY(drawParam, x, y);
		int x2 = m_nX;
		int y2 = m_nY;

		// 判断有无裁减区域（裁减区域是绝对坐标系的图屏坐标）
		// 任意一点，要在其中才绘制
		m_rcClip = drawParam.getMapViewRect().intersection(m_rcRegion);
		// Nothing is read from the file when the view misses this region, and the label list is
		// left unchanged.
		if (m_rcClip.IsEmpty())
		{
			return;
		}
		// 只保留与本图幅不相交的已有标签
		int nLabelNum = 0;
		// Holds four shorts per kept label (xmin, ymin, xmax, ymax), room for 20 labels.
		short[] arrLabelRect = new short[80];	//这里假定最多有20个标签
		elIntRect rcLabel = new elIntRect();

		for (int nLbl = 0; nLbl < drawParam.m_nLabelNum; nLbl++)
		{
			// Labels that overlap this region's screen rectangle are dropped so it can place its
			// own labels again, and labels elsewhere are kept in their original order.
			rcLabel.xmin = x1;
			rcLabel.ymin = y2;
			rcLabel.xmax = x2;
			rcLabel.ymax = y1;

			if (rcLabel.IsIntersection(drawParam.m_arrLabelRect[nLbl * 4],
					drawParam.m_arrLabelRect[nLbl * 4 + 1],
					drawParam.m_arrLabelRect[nLbl * 4 + 2],
					drawParam.m_arrLabelRect[nLbl * 4 + 3]))
			{
				continue;
			}
			for (j = 0; j < 4; j++)
			{
				arrLabelRect[nLabelNum * 4 + j] = drawParam.m_arrLabelRect[nLbl * 4
						+ j];
			}
			nLabelNum++;

		}
		drawParam.m_nLabelNum = (short)nLabelNum;
		for (j = 0; j < 4 * nLabelNum; j++)
		{
			drawParam.m_arrLabelRect[j] = arrLabelRect[j];
		}
		nLabelNum = 0;
		arrLabelRect = null;
		rcLabel = null;

		// 裁减区域转为图幅相对坐标
		m_rcClip.xmin = (m_rcClip.xmin - m_nLBX) / (1 << m_nDataScale);
		// The clip rectangle is turned into the same region units as the feature boxes stored in
		// the file, so they can be tested against each other directly.
		m_rcClip.xmax = (m_rcClip.xmax - m_nLBX) / (1 << m_nDataScale);
		m_rcClip.ymin = (m_rcClip.ymin - m_nLBY) / (1 << m_nDataScale);
		m_rcClip.ymax = (m_rcClip.ymax - m_nLBY) / (1 << m_nDataScale);

		m_is = null;
		InputStream is = this.getClass().getResourceAsStream(m_url);
		if (is == null)
			return;
		m_is = new DataInputStream(is);
		try
		{
			// Moves the stream past the header so the first level record is read next.
			m_is.skip(m_nFileIdxLen);
		}
		catch (IOException e)
		{

			e.printStackTrace();
		}

		int nC = 0;

		// Picks small or medium system font from the current font height; label widths and heights
		// below are measured with this font.
		if (g.getFont().getHeight() < 16)
		{
			Font ft = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			g.setFont(ft);
		}
		else
		{
			Font ft = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
			g.setFont(ft);
		}
		// 画面状
		for (k = 0; k < m_nSignNum; k++)
		{
			// Each level begins with a one-byte scheme count and a four-byte byte count.
			nSchemeNum = readLEByte(); // SchemeNum
			nSkipByte = readLEInt(); // skip byte
			// Levels above MIN_MAP_SCALE minus the current map scale are not drawn. Example: if
			// that difference is 2, levels 0 to 2 are drawn and at level 3 the stored byte count
			// is skipped, which the next pass relies on to start at its own data.
			if (k > elDrawParam.MIN_MAP_SCALE - drawParam.m_nMapScale)
			{
				// skip all.
				skipLEbyte(nSkipByte);
				break;
			}
			for (j = 0; j < nSchemeNum; j++)
			{

				nScheme1 = readLEByte(); // Scheme1

				// The scheme byte indexes the area colour table, so it must be below that table's
				// length.
				nC = drawParam.m_nAreaColorIdx[nScheme1];

				g.setColor(nC);
				// Num
				nFtrNum = readLEShort();
				for (i = 0; i < nFtrNum; i++)
				{
					// rect
					int xmin = readLEShort();
					int ymin = readLEShort();
					int xmax = readLEShort();
					int ymax = readLEShort();
					nPointNum = readLEShort();
					// Bounding boxes are unsigned 16-bit region units; a feature outside the clip
					// rectangle has its points skipped, at four bytes per point (two shorts).
					if (m_rcClip.IsIntersection(xmin, ymin, xmax, ymax) == false)
					{
						try
						{
							m_is.skip(nPointNum * 4);
						}
						catch (IOException e)
						{

							e.printStackTrace();
						}
					}
					else
					{
						// to m_arrPoint
						int[] nXList = new int[nPointNum];
						// Each point is converted to screen coordinates right away, since m_nX and
						// m_nY are overwritten by the next call.
						int[] nYList = new int[nPointNum];

						int nn;
						for (nn = 0; nn < nPointNum; nn++)
						{
							x = readLEShort();
							y = readLEShort();
							MapXYtoScreenXY(drawParam, x, y);
							nXList[nn] = m_nX;
							nYList[nn] = m_nY;
						}

						// 画图形
						
						for (nn=0;nn<nPointNum-2;nn++){
							// Points are filled as a triangle strip: n points make n-2 triangles,
							// so fewer than three points draw nothing.
							drawParam.m_nDrawAreaNum++;

							g.fillTriangle(nXList[nn],nYList[nn], nXList[nn+1],nYList[nn+1], nXList[nn+2],nYList[nn+2]);
						}
						
						nXList = null;
						nYList = null;
					}
				}

			}

		}// for k
		// 画线状
		for (k = 0; k < m_nSignNum; k++)
		{

			nSchemeNum = readLEByte(); // SchemeNum
			nSkipByte = readLEInt(); // skip byte
			if (k > elDrawParam.MIN_MAP_SCALE - drawParam.m_nMapScale)
			{
				// skip all.
				skipLEbyte(nSkipByte);
				break;
			}
			for (j = 0; j < nSchemeNum; j++)
			{

				nScheme1 = readLEByte(); // Scheme1
				nScheme2 = readLEByte(); // Scheme2
				g.setColor(drawParam.m_nLineColorIdx[nScheme1]);
				// A second scheme byte of 1 selects a dotted stroke; any other value selects a
				// solid one.
				if (nScheme2 == 1)
				{
					g.setStrokeStyle(Graphics.DOTTED);
				}
				else
				{
					g.setStrokeStyle(Graphics.SOLID);
				}

				// Num
				nFtrNum = readLEShort();
				for (i = 0; i < nFtrNum; i++)
				{
					// rect
					int xmin = readLEShort();
					int ymin = readLEShort();
					int xmax = readLEShort();
					int ymax = readLEShort();
					nPointNum = readLEShort();
					// Line features use the same box test and the same four bytes per point as
					// areas.
					if (m_rcClip.IsIntersection(xmin, ymin, xmax, ymax) == false)
					{
						try
						{
							m_is.skip(nPointNum * 4);
						}
						catch (IOException e)
						{

							e.printStackTrace();
						}
					}
					else
					{
						// to m_arrPoint
						int[] nXList = new int[nPointNum];
						int[] nYList = new int[nPointNum];

						int nn;
						for (nn = 0; nn < nPointNum; nn++)
						{
							x = readLEShort();
							y = readLEShort();
							MapXYtoScreenXY(drawParam, x, y);
							nXList[nn] = m_nX;
							nYList[nn] = m_nY;
						}
						// 画图形
						
						for (nn=0;nn<nPointNum-1;nn++){
							// n points give n-1 connected segments; a single point draws nothing.
							drawParam.m_nDrawLineNum++;
							g.drawLine(nXList[nn],nYList[nn], nXList[nn+1],nYList[nn+1]);
						}
						
						nXList = null;
						nYList = null;
					}
				}

			}

		}
		// 画点状及标注
		rcLabel = new elIntRect();
		int nCharNum = 0, nWCharNum = 0;

		int nXOff = 0;
		for (k = 0; k < m_nSignNum; k++)
		{

			nSchemeNum = readLEByte(); // SchemeNum
			nSkipByte = readLEInt(); // skip byte
			if (k > elDrawParam.MIN_MAP_SCALE - drawParam.m_nMapScale)
			{
				// skip all.
				skipLEbyte(nSkipByte);
				break;
			}
			for (j = 0; j < nSchemeNum; j++)
			{

				nScheme1 = readLEByte(); // Scheme1
				nScheme2 = readLEByte(); // Scheme2

				// 加载点符号图片
				try
				{
					// The symbol image is chosen by the second scheme byte; if loading fails the
					// error is ignored and m_img stays null, so only text is drawn.
					m_img = null;
					 if (nScheme2 >= 0){
					String strImage = "/image/p"
							+ nScheme2 +".png";
					m_img = Image.createImage(strImage);
					 }
				}
				catch (Exception e)
				{

				}
				// The image width is used as the horizontal space between the symbol and the label
				// text.
				nXOff = 0;
				if (m_img != null)
				{
					nXOff = m_img.getWidth();
				}
				// Num
				nFtrNum = readLEShort();
				for (i = 0; i < nFtrNum; i++)
				{
					// rect
					x = readLEShort();
					y = readLEShort();
					nCharNum = readLEByte();
					nWCharNum = readLEByte();

					// A point feature is tested as a zero-size box; each one carries nCharNum
					// single bytes and nWCharNum two-byte characters to skip or read.
					if (m_rcClip.IsIntersection(x, y, x, y) == false)
					{
						try
						{
							m_is.skip(nCharNum + 2 * nWCharNum);
						}
						catch (IOException e)
						{

							e.printStackTrace();
						}
					}
					else
					{
						byte[] chName = new byte[nCharNum];
						char[] acName = new char[nWCharNum];

						int nn;
						// The single-byte name is read only to move the stream forward; only the
						// two-byte characters are shown.
						for (nn = 0; nn < nCharNum; nn++)
						{
							chName[nn] = (byte) readLEByte();
						}

						for (nn = 0; nn < nWCharNum; nn++)
						{
							acName[nn] = (char) readLEShort();
						}

						// 图幅坐标转为图屏坐标
						MapXYtoScreenXY(drawParam, x, y);
						x = m_nX;
						y = m_nY;
						// A feature with no two-byte characters is drawn as a symbol only, offset
						// up and to the left of the point, and is never entered in the label list.
						if (nWCharNum == 0)
						{
							// Symbol
							if (m_img != null)
							{
								// 定位图片的中心
								g.drawImage(m_img, x - 3, y - 11,
										Graphics.TOP | Graphics.LEFT);

								drawParam.m_nDrawPointNum++;
							}
						}
						else
						{
							String strMsg = new String(acName);
							rcLabel.xmin = x;
							rcLabel.ymin = y;
							// The label box covers the symbol width plus the text width and one
							// font height, measured from the point down and to the right in screen
							// pixels.
							rcLabel.xmax = nXOff + rcLabel.xmin
									+ g.getFont().stringWidth(strMsg);
							rcLabel.ymax = rcLabel.ymin
									+ g.getFont().getHeight();

							boolean isFilled = false;

							// A label is dropped when 20 are already placed or when its box
							// overlaps any placed label.
							if (drawParam.m_nLabelNum == 20)
								isFilled = true;
							else
							{
								for (int nLbl = 0; nLbl < drawParam.m_nLabelNum; nLbl++)
								{
									if (rcLabel.IsIntersection(
											drawParam.m_arrLabelRect[nLbl * 4],
											drawParam.m_arrLabelRect[nLbl * 4 + 1],
											drawParam.m_arrLabelRect[nLbl * 4 + 2],
											drawParam.m_arrLabelRect[nLbl * 4 + 3]))
									{
										isFilled=true;
										break;
									}

								}
							}
							if (isFilled==false)
							{
								// Screen coordinates are stored as shorts in the shared list,
								// which later regions check against.
								drawParam.m_arrLabelRect[drawParam.m_nLabelNum * 4] = (short) rcLabel.xmin;
								drawParam.m_arrLabelRect[drawParam.m_nLabelNum * 4 + 1] = (short) rcLabel.ymin;
								drawParam.m_arrLabelRect[drawParam.m_nLabelNum * 4 + 2] = (short) rcLabel.xmax;
								drawParam.m_arrLabelRect[drawParam.m_nLabelNum * 4 + 3] = (short) rcLabel.ymax;
								drawParam.m_nLabelNum++;

								// Centres the image vertically against the text; for example a
								// font height of 16 and an image height of 10 puts the image 3
								// pixels below y.
								if (m_img != null)
								{
									// 图片与文字垂直居中对齐
									g.drawImage(m_img, x,
											y
													+ (g.getFont().getHeight() - m_img
															.getHeight()) / 2,
											Graphics.TOP | Graphics.LEFT);
								}
								x += nXOff;
								// 白色描边
								g.setColor(0xffffff);
								// White text is drawn one pixel up and to the left before the
								// coloured text, so the label stands out from the chart behind it.
								g.drawString(strMsg, x - 1, y - 1,
										Graphics.TOP | Graphics.LEFT);
								g.setColor(drawParam.m_nPointColorIdx[nScheme1]);
								
								g.drawString(strMsg, x, y, Graphics.TOP
										| Graphics.LEFT);
								// Point
								drawParam.m_nDrawPointNum++;
							}
							chName = null;
							acName = null;
							strMsg = null;
						}

					}
				}

			}

		}

		try
		{
			if (m_is != null)
			{
				m_is.close();

			}
		}
		catch (Exception e)
		{

		}
		
	}

	/**
	 * Returns one unsigned byte, 0 to 255.
	 */
	public final int readLEByte()
	{
		try
		{
			m_is.read(m_buf, 0, 1);
		}
		catch (IOException e)
		{

			e.printStackTrace();
		}
		return (m_buf[0] & 0xff);
	}

	public final int readLEShort()
	{
		try
		{
			// On a read error the trace is printed and the value comes from whatever is left in
			// m_buf.
			m_is.readFully(m_buf, 0, 2);
		}
		catch (IOException e)
		{

			e.printStackTrace();
		}
		// Unsigned little-endian 16-bit value; for example bytes 0x34, 0x12 give 0x1234.
		return ((m_buf[1] & 0xff) << 8 | (m_buf[0] & 0xff));
	}

	public final int readLEInt()
	{
		try
		{
			m_is.readFully(m_buf, 0, 4);
		}
		catch (IOException e)
		{

			e.printStackTrace();
		}
		// Little-endian 32-bit value; the top byte sets the sign.
		return ((m_buf[3] & 0xff) << 24 | (m_buf[2] & 0xff) << 16
				| (m_buf[1] & 0xff) << 8 | (m_buf[0] & 0xff));
	}

	public final void skipLEbyte(int num)
	{
		try
		{
			m_is.skip(num);
		}
		catch (IOException e)
		{

			e.printStackTrace();
		}
	}
}
