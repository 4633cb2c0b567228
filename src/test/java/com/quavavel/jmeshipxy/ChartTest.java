/*
 * Drives the MIDlet in MicroEmulator from a ship query to its chart canvas, then checks the
 * chart's draw parameters, its painted pixels, its keys, the details form and the query history.
 * Each test starts its own Phone and logs in through QueryTest. position then picks a result and
 * waits for elMapCanvas. paint renders the canvas off screen into RGB values, and shows searches
 * them for a colour. withShips and withShipLines write a ship file and start a separate stub
 * tracker that reads only that file. details and history read the texts of the form and list they
 * open.
 */
package com.quavavel.jmeshipxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** A ship's position: the chart, its keys, the ship's details, the history. */
public class ChartTest {

	/**
	 * Expected 24-bit colours, compared with pixels whose alpha byte paint has already masked off.
	 */
	static final int AREA = 0xc8b478, LINE = 0x0000ff, BOUND = 0x818181, CIRCLE = 0x5f6aff;

	/** Chooses result i of the list on the screen; waits for the chart. */
	static elMapCanvas position(Phone phone, int i) throws Exception {
		// With null text, waitFor accepts any List, so this relies on the result list being
		// current; the index is chosen before the select command is pressed.
		phone.waitFor(List.class, null).setSelectedIndex(i, true);
		phone.press(elJmeUtility.UI_STR_SELECT);
		// Uses the ten-second default of waitFor and fails with an AssertionError if no chart
		// canvas appears.
		return phone.waitFor(elMapCanvas.class, null);
	}

	/** The chart as it paints itself, pixel by pixel. */
	static int[] paint(Phone phone, elMapCanvas map) throws Exception {
		Image image = Image.createImage(map.getWidth(), map.getHeight());
		// The paint call goes through callSerially on the display's event thread, and
		// onEventThread blocks until it returns, so the image is complete before it is read.
		phone.onEventThread(() -> map.paint(image.getGraphics()));
		int[] rgb = new int[map.getWidth() * map.getHeight()];
		// The scan length equals the width, so pixel (x, y) lands at y * width + x, the index used
		// in the colour test.
		image.getRGB(rgb, 0, map.getWidth(), 0, 0, map.getWidth(), map.getHeight());
		// Drops the alpha byte so pixels equal the constants, for example 0xff0000ff becomes
		// 0x0000ff.
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xffffff;
		return rgb;
	}

	/**
	 * True as soon as one pixel matches exactly; an empty array gives false.
	 */
	static boolean shows(int[] rgb, int colour) {
		for (int pixel : rgb) {
			if (pixel == colour)
				return true;
		}
		return false;
	}

	/** The stand-in with ships SHIP 01 to SHIP 11 on the chart, SHIP nn last seen minutes[nn - 1] ago. */
	static Phone withShips(int... minutes) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.List<String> lines = new ArrayList<>();
		for (int n = 1; n <= 11; n++) {
			// Ships past the given minutes default to 1440; withShips(10, 60, 1440) makes SHIP 01
			// ten minutes old, SHIP 02 sixty, and SHIP 03 to 11 a day old.
			Date last = new Date(System.currentTimeMillis() - 60000L * (n <= minutes.length ? minutes[n - 1] : 1440));
			// Fields follow TrackerStub's order: name, call sign, MMSI 4120001nn, IMO 93001nn,
			// then x = 131072 + 1000n and y = 131072. For example, n = 3 gives MMSI 412000103 and
			// x 134072.
			lines.add(String.format("SHIP %02d,S%02d,4120001%02d,93001%02d,70,0,100,20,5,%d,131072,122.5,32.5,0,10,SHANGHAI,12-20 08:30,%s",
					n, n, n, n, 131072 + 1000 * n, format.format(last)));
		}
		return withShipLines(lines);
	}

	/** The stand-in with these ship lines; logged in. */
	static Phone withShipLines(java.util.List<String> lines) throws Exception {
		// The target directory must already exist, or createTempFile throws an IOException.
		File file = File.createTempFile("ships", ".txt", new File("target"));
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		// Each call starts a new stub process on a free port, and its URL serves both as the
		// server base and as the gateway.
		String stub = Phone.startStub(file.getPath());
		return QueryTest.loggedIn(new Phone(stub + "dll/nmp.dll", stub));
	}

	static java.util.List<String> details(Phone phone) throws Exception {
		// Needs the ship info command on the current screen, which is the chart; otherwise press
		// fails.
		phone.press(elJmeUtility.UI_STR_SHIPINFO);
		Form details = phone.waitFor(Form.class, "船舶详细信息...");
		java.util.List<String> lines = new ArrayList<>();
		for (int i = 0; i < details.size(); i++)
			lines.add(((StringItem) details.get(i)).getText().trim());
		return lines;
	}

	static java.util.List<String> history(Phone phone) throws Exception {
		// Index 4 of the query list opens the history, past the four query kinds that query uses.
		phone.waitFor(List.class, "查询方式").setSelectedIndex(4, true);
		phone.press(elJmeUtility.UI_STR_SELECT);
		return QueryTest.items(phone.waitFor(List.class, "历史记录"));
	}

	@Test
	public void aChosenShipOpensTheChartOnIt() throws Exception {
		Phone phone = QueryTest.loggedIn();
		QueryTest.query(phone, MidletJmeQuavaVel.QUERY_SHIP_NAME, "cosco star");
		elMapCanvas map = position(phone, 0);
		// The first "cosco star" result opens centred on 131072, 131072 at scale 10.
		assertEquals(131072, map.m_drawParam.m_nMapCenterX);
		assertEquals(131072, map.m_drawParam.m_nMapCenterY);
		assertEquals(10, map.m_drawParam.m_nMapScale);
		phone.press(elJmeUtility.UI_STR_BACK);
		phone.waitFor(List.class, "查询结果");
	}

	@Test
	public void theChartDrawsItsRegionAndFromFarOutOnlyTheRegionsBound() throws Exception {
		Phone phone = QueryTest.loggedIn();
		QueryTest.query(phone, MidletJmeQuavaVel.QUERY_SHIP_NAME, "cosco star");
		elMapCanvas map = position(phone, 0);
		int[] near = paint(phone, map);
		assertTrue(shows(near, AREA));
		assertTrue(shows(near, LINE));
		assertFalse(shows(near, BOUND));
		// One point is drawn for the ship's symbol and one for its label, with a single label
		// counted.
		assertEquals("symbol and label", 2, map.m_drawParam.m_nDrawPointNum);
		assertEquals(1, map.m_drawParam.m_nLabelNum);
		// KEY_NUM1 raises the scale (see the zoom test), and from that far out only the bound
		// colour remains.
		phone.key(Canvas.KEY_NUM1);
		int[] far = paint(phone, map);
		assertFalse(shows(far, AREA));
		assertTrue(shows(far, BOUND));
	}

	@Test
	public void theKeysMoveZoomCentreAndShowTheRangeCircles() throws Exception {
		Phone phone = QueryTest.loggedIn();
		QueryTest.query(phone, MidletJmeQuavaVel.QUERY_SHIP_NAME, "cosco star");
		elMapCanvas map = position(phone, 0);
		elDrawParam chart = map.m_drawParam;
		// One eighth of the canvas, shifted left by 10 bits; a 240-wide canvas gives (240 >> 3) <<
		// 10 = 30 * 1024 = 30720.
		int dx = (map.getWidth() >> 3) << 10, dy = (map.getHeight() >> 3) << 10;
		// Each row holds a key and the expected centre offsets after it, cumulative over the rows:
		// 6 and 4 move x by dx and back, 2 and 8 move y by dy and back, and the arrow keys repeat
		// these moves through game actions.
		int[][] moves = {
				{Canvas.KEY_NUM6, dx, 0}, {Canvas.KEY_NUM4, 0, 0}, {Canvas.KEY_NUM2, 0, dy}, {Canvas.KEY_NUM8, 0, 0},
				{map.getKeyCode(Canvas.RIGHT), dx, 0}, {map.getKeyCode(Canvas.UP), dx, dy},
				{map.getKeyCode(Canvas.LEFT), 0, dy}, {map.getKeyCode(Canvas.DOWN), 0, 0}};
		for (int[] move : moves) {
			phone.key(move[0]);
			assertEquals(131072 + move[1], chart.m_nMapCenterX);
			assertEquals(131072 + move[2], chart.m_nMapCenterY);
		}
		// NUM3 lowers the scale from 10 to 9 and NUM1 raises it back.
		phone.key(Canvas.KEY_NUM3);
		assertEquals(9, chart.m_nMapScale);
		phone.key(Canvas.KEY_NUM1);
		assertEquals(10, chart.m_nMapScale);
		phone.key(Canvas.KEY_NUM6);
		phone.key(Canvas.KEY_NUM2);
		// After moving east and north, NUM5 puts the centre back on 131072, 131072.
		phone.key(Canvas.KEY_NUM5);
		assertEquals(131072, chart.m_nMapCenterX);
		assertEquals(131072, chart.m_nMapCenterY);
		assertFalse(shows(paint(phone, map), CIRCLE));
		// NUM0 toggles the range circles: the first press shows them and the second hides them.
		phone.key(Canvas.KEY_NUM0);
		assertTrue(shows(paint(phone, map), CIRCLE));
		phone.key(Canvas.KEY_NUM0);
		assertFalse(shows(paint(phone, map), CIRCLE));
	}

	@Test
	public void theShipIsColouredByTheAgeOfItsLastReport() throws Exception {
		// The "ship" query lists the file's ships in order, so results 0 to 2 are SHIP 01 to 03,
		// aged 10, 60 and 1440 minutes.
		Phone phone = withShips(10, 60, 1440);
		QueryTest.query(phone, MidletJmeQuavaVel.QUERY_SHIP_NAME, "ship");
		int[] colours = {0xffff00, 0x00ff00, 0xb4b4b4};
		for (int i = 0; i < 3; i++) {
			elMapCanvas map = position(phone, i);
			int[] rgb = paint(phone, map);
			// inside the triangle of a ship heading north, in the middle of the screen
			assertEquals(colours[i], rgb[(map.getHeight() / 2 + 3) * map.getWidth() + map.getWidth() / 2]);
			// Back to the result list so the next result can be picked.
			phone.press(elJmeUtility.UI_STR_BACK);
		}
	}

	@Test
	public void theShipsDetailsShowFifteenLinesAndBackReturnsToTheChart() throws Exception {
		Phone phone = QueryTest.loggedIn();
		QueryTest.query(phone, MidletJmeQuavaVel.QUERY_SHIP_NAME, "cosco star");
		elMapCanvas map = position(phone, 0);
		assertEquals("[COSCO STAR, 412000001, BQAB, 9300001, 货船, 在航（主机推动）, 32米, 225米, 12.5米, 32-30.000N, 122-30.000E,"
				+ " 12.3节, SHANGHAI, 12/20 08:30, 2026/12/01 10:00:00]", details(phone).toString());
		phone.press(elJmeUtility.UI_STR_BACK);
		// The same canvas instance comes back, not a new chart.
		assertEquals(map, phone.waitFor(elMapCanvas.class, null));

		// south and west of the equator and Greenwich
		phone = withShipLines(java.util.Arrays.asList(
				"SOUTH WIND,SW01,710000001,9700001,70,0,200,30,10,131072,131072,-43.1525,-22.9,0,10,SANTOS,12-20 08:30,2026-12-01 10:00:00"));
		QueryTest.query(phone, MidletJmeQuavaVel.QUERY_SHIP_NAME, "south");
		position(phone, 0);
		assertEquals("[22-54.000S, 43-9.150W]", details(phone).subList(9, 11).toString());
	}

	@Test
	public void aShipOffTheChartAlertsAndShowsItsDetails() throws Exception {
		Phone phone = QueryTest.loggedIn();
		QueryTest.query(phone, MidletJmeQuavaVel.QUERY_SHIP_NAME, "far");
		phone.waitFor(List.class, "查询结果");
		phone.press(elJmeUtility.UI_STR_SELECT);
		// With no map data where the ship is, an alert comes first and then the details form opens
		// without a chart.
		phone.waitFor(Alert.class, "船舶所在的位置没有可用的地图数据！");
		Form details = phone.waitFor(Form.class, "船舶详细信息...");
		assertEquals("FAR HORIZON", ((StringItem) details.get(0)).getText().trim());
		// Item 9, the latitude line in the previous test, is empty for this ship.
		assertEquals("", ((StringItem) details.get(9)).getText());
		phone.press(elJmeUtility.UI_STR_BACK);
		phone.waitFor(List.class, "查询结果");
		phone.press(elJmeUtility.UI_STR_BACK);
		// The ship enters the history even though its chart never opened.
		assertEquals("[FAR HORIZON(563000006)]", history(phone).toString());
	}

	@Test
	public void theHistoryListsTheLastShipsNewestFirstAlsoAfterARestart() throws Exception {
		// The suite-null directory is emptied first so the history starts empty; the second start
		// with the same arguments must read what the first stored.
		String[] rmsFile = {"--rms", "file"};
		File suite = new File(System.getProperty("user.home"), ".microemulator/suite-null");
		for (File f : suite.exists() ? suite.listFiles() : new File[0])
			f.delete();
		Phone phone = QueryTest.loggedIn(Phone.start(rmsFile));
		QueryTest.query(phone, MidletJmeQuavaVel.QUERY_SHIP_NAME, "cosco");
		position(phone, 0);
		phone.press(elJmeUtility.UI_STR_BACK);
		position(phone, 1);

		phone = QueryTest.loggedIn(Phone.start(rmsFile));
		assertEquals("[COSCO HOPE(412000002), COSCO STAR(412000001)]", history(phone).toString());
		// Picking the newest entry reopens COSCO HOPE's chart with ship x 146801.
		assertEquals(146801, position(phone, 0).m_drawParam.m_nShipX);
	}

	@Test
	public void theHistoryMovesARepeatToTheTopAndKeepsTenShips() throws Exception {
		// All eleven ships exist, and with an empty history, choosing it only raises an alert.
		Phone phone = withShips();
		phone.waitFor(List.class, "查询方式").setSelectedIndex(4, true);
		phone.press(elJmeUtility.UI_STR_SELECT);
		phone.waitFor(Alert.class, "没有历史查询记录！");
		QueryTest.query(phone, MidletJmeQuavaVel.QUERY_SHIP_NAME, "ship");
		// Visits SHIP 01 to 10, so each one goes to the top in turn.
		for (int i = 0; i < 10; i++) {
			position(phone, i);
			phone.press(elJmeUtility.UI_STR_BACK);
		}
		// Revisiting SHIP 03 moves it to the top without a second entry.
		position(phone, 2);
		phone.press(elJmeUtility.UI_STR_BACK);
		phone.press(elJmeUtility.UI_STR_BACK);
		// SHIP 11 is the eleventh distinct ship and pushes out the oldest, SHIP 01.
		QueryTest.query(phone, MidletJmeQuavaVel.QUERY_SHIP_NAME, "ship 11");
		position(phone, 0);
		phone.press(elJmeUtility.UI_STR_BACK);
		phone.press(elJmeUtility.UI_STR_BACK);
		java.util.List<String> expected = new ArrayList<>();
		// Newest first: 11, then 3, then 10 down to 4, then 2, which is ten entries with SHIP 01
		// gone.
		for (int n : new int[] {11, 3, 10, 9, 8, 7, 6, 5, 4, 2})
			expected.add(String.format("SHIP %02d(4120001%02d)", n, n));
		assertEquals(expected, history(phone));
	}
}
