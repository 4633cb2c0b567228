/*
 * Checks the query list after login: the four query kinds, an empty result, input checks, help and
 * exit. loggedIn waits for the login form, presses login and waits for the query list. query picks
 * a list index, fills the text box and presses select, then leaves whatever answer follows on the
 * screen for the caller. ChartTest and LoginTest reuse these helpers, so they all start from the
 * same login path.
 */
package com.quavavel.jmeshipxy;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The query list after login: the four queries against the stand-in, their checks, help and exit. */
public class QueryTest {

	/** Started and logged in as test01: the query list is on the screen. */
	static Phone loggedIn() throws Exception {
		// Runs against the shared stub, which is started once for all tests.
		return loggedIn(Phone.start());
	}

	/** Logged in from the login form as it opens. */
	static Phone loggedIn(Phone phone) throws Exception {
		phone.waitFor(Form.class, "您正在登陆...");
		phone.press(elJmeUtility.UI_STR_LOGIN);
		phone.waitFor(List.class, "查询方式");
		return phone;
	}

	/** From the query list, the query of this kind for key; leaves the answer on the screen. */
	static void query(Phone phone, int kind, String key) throws Exception {
		// kind is the list index: 0 to 3 are the query kinds, 4 is the history and 5 is help.
		phone.waitFor(List.class, "查询方式").setSelectedIndex(kind, true);
		phone.press(elJmeUtility.UI_STR_SELECT);
		// The title is matched only by its prefix, which each kind's text box shares.
		phone.waitFor(TextBox.class, "请输入").setString(key);
		phone.press(elJmeUtility.UI_STR_SELECT);
	}

	static java.util.List<String> items(List list) {
		java.util.List<String> items = new ArrayList<>();
		for (int i = 0; i < list.size(); i++)
			items.add(list.getString(i));
		return items;
	}

	@Test
	public void eachQueryKindListsTheStandInsShips() throws Exception {
		Phone phone = loggedIn();
		// The keys are for indexes 0 to 3: name, call sign, MMSI and IMO. TrackerStub matches name
		// and call sign by substring and the numbers exactly, so "cosco" finds two ships and "bq"
		// three.
		String[][] queries = {
				{"cosco", "[COSCO STAR, COSCO HOPE]"},
				{"bq", "[BQAB, BQCD, BQEF]"},
				{"412000004", "[412000004]"},
				{"9300002", "[9300002]"}};
		for (int kind = 0; kind < 4; kind++) {
			query(phone, kind, queries[kind][0]);
			assertEquals(queries[kind][1], items(phone.waitFor(List.class, "查询结果")).toString());
			// Back to the query list before the next kind.
			phone.press(elJmeUtility.UI_STR_BACK);
		}
	}

	@Test
	public void nothingFoundAlertsAndGoesBackToTheTextBox() throws Exception {
		Phone phone = loggedIn();
		query(phone, MidletJmeQuavaVel.QUERY_SHIP_NAME, "titanic");
		// No ship matches, and after the alert the text box still holds the key.
		phone.waitFor(Alert.class, "没有查到相关记录！");
		assertEquals("titanic", phone.waitFor(TextBox.class, "请输入船名...").getString());
	}

	@Test
	public void theInputChecksRefuseWhatTheServerCannotTake() throws Exception {
		Phone phone = loggedIn();
		// Each row gives a kind, an input and the expected alert prefix; 2147483647 equals the
		// value TrackerStub.imo gives a ship without an IMO.
		String[][] refused = {
				{"" + MidletJmeQuavaVel.QUERY_SHIP_NAME, "", "输入不能为空"},
				{"" + MidletJmeQuavaVel.QUERY_SHIP_NAME, "cosco-1", "请输入合法的船名!"},
				{"" + MidletJmeQuavaVel.QUERY_SHIP_CALLSIGN, "bq@1", "请输入合法的呼号!"},
				{"" + MidletJmeQuavaVel.QUERY_SHIP_MMSI, "-", "请输入合法的数字!"},
				{"" + MidletJmeQuavaVel.QUERY_SHIP_IMO, "2147483647", "该IMO编号不存在!"}};
		for (String[] input : refused) {
			query(phone, Integer.parseInt(input[0]), input[1]);
			phone.waitFor(Alert.class, input[2]);
			phone.waitFor(TextBox.class, "请输入");
			// Back from the text box to the query list for the next row.
			phone.press(elJmeUtility.UI_STR_BACK);
		}
	}

	@Test
	public void helpOpensItsFormAndBackReturnsToTheQueryList() throws Exception {
		Phone phone = loggedIn();
		((List) phone.current()).setSelectedIndex(5, true);
		phone.press(elJmeUtility.UI_STR_SELECT);
		assertEquals(6, phone.waitFor(Form.class, "帮助信息").size());
		phone.press(elJmeUtility.UI_STR_BACK);
		phone.waitFor(List.class, "查询方式");
	}

	@Test
	public void exitOnTheQueryListLeaves() throws Exception {
		Phone phone = loggedIn();
		phone.press(elJmeUtility.UI_STR_EXIT);
		phone.waitForExit(5);
	}
}
