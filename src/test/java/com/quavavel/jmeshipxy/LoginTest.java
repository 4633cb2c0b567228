/*
 * Checks the login form: the default user, the automatic countdown login, exit, refused input,
 * cancel, fallback to the gateway, server errors and the timeout. Each test builds its own Phone,
 * with the server URL and gateway pointing at the shared stub, a new stub process, a free port
 * with nothing listening, or a ServerSocket that accepts connections but never replies.
 * savedIdentity reads what elJmeUtility stored after a login.
 */
package com.quavavel.jmeshipxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Start, the login form and its countdown, login against the stand-in, the connection kinds. */
public class LoginTest {

	static String[] savedIdentity() {
		// getSavedUserIdentity fills the first slots, and its return value goes into slot 3 as
		// text; after the automatic login this gives [test01, 123456, 20, 1].
		String[] saved = new String[4];
		saved[3] = "" + elJmeUtility.getSavedUserIdentity(saved);
		return saved;
	}

	@Test
	public void startOpensTheLoginFormWithTheDemoUser() throws Exception {
		Phone phone = Phone.start();
		Form form = phone.waitFor(Form.class, "您正在登陆...");
		assertEquals("test01", ((TextField) form.get(0)).getString());
	}

	@Test
	public void theFormCountsDownAndLogsInByItself() throws Exception {
		Phone phone = Phone.start();
		Form form = phone.waitFor(Form.class, "您正在登陆...");
		// After one second the countdown must have started, so the count lies between 1 and 4999.
		Thread.sleep(1000);
		int count = Integer.parseInt(((StringItem) form.get(2)).getText());
		assertTrue("counting down: " + count, count > 0 && count < 5000);
		// Waits up to 20 seconds because login only happens when the countdown ends.
		phone.waitFor(List.class, "查询方式", 20);
		assertEquals("[test01, 123456, 20, 1]", Arrays.toString(savedIdentity()));
	}

	@Test
	public void exitOnTheLoginFormLeaves() throws Exception {
		Phone phone = Phone.start();
		phone.waitFor(Form.class, "您正在登陆...");
		phone.press(elJmeUtility.UI_STR_EXIT);
		phone.waitForExit(5);
	}

	@Test
	public void loginWithAWrongPasswordAlertsAndExits() throws Exception {
		Phone phone = Phone.start();
		Form form = phone.waitFor(Form.class, "您正在登陆...");
		((TextField) form.get(1)).setString("999");
		phone.press(elJmeUtility.UI_STR_LOGIN);
		phone.waitFor(Alert.class, "非法用户");
		phone.waitForExit(5);
		// A failed login leaves no saved user.
		assertEquals("", savedIdentity()[0]);
	}

	@Test
	public void theFormRefusesAnEmptyFieldAndABadUserName() throws Exception {
		Phone phone = Phone.start();
		Form form = phone.waitFor(Form.class, "您正在登陆...");
		((TextField) form.get(1)).setString("");
		phone.press(elJmeUtility.UI_STR_LOGIN);
		phone.waitFor(Alert.class, "请完成输入！");
		phone.waitFor(Form.class, "您正在登陆...");
		((TextField) form.get(1)).setString("123456");
		((TextField) form.get(0)).setString("te.st01");
		phone.press(elJmeUtility.UI_STR_LOGIN);
		phone.waitFor(Alert.class, "用户名只能包含字符、数字、_、@");
		assertEquals("", ((TextField) form.get(0)).getString());
		phone.waitFor(Form.class, "您正在登陆...");
		phone.press(elJmeUtility.UI_STR_EXIT);
		phone.waitForExit(5);
	}

	@Test
	public void cancelOnTheProgressCanvasEndsInOperationCancelled() throws Exception {
		// Server-URL goes silent, then away; the gateway answers, or there is none: the request ends, cancelled
		for (String gateway : new String[] {Phone.stub(), Phone.url(Phone.freePort())}) {
			Phone phone;
			try (ServerSocket silent = new ServerSocket(0)) {
				phone = new Phone(Phone.url(silent.getLocalPort()) + "dll/nmp.dll", gateway);
				phone.waitFor(Form.class, "您正在登陆...");
				phone.press(elJmeUtility.UI_STR_LOGIN);
				phone.waitFor(elHttpCanvas.class, null);
				phone.press(elJmeUtility.UI_STR_CANCEL);
			}
			phone.waitFor(Alert.class, "操作取消！");
			phone.waitForExit(5);
		}
	}

	@Test
	public void theGatewayServesWhenServerUrlDoesNotAnswerAndAServerErrorSetsItBack() throws Exception {
		// The server URL points at a free port with nothing on it, so login succeeds through the
		// new gateway stub, and slot 3 records connection kind 2.
		int gatewayPort = Phone.freePort();
		Process gateway = Phone.stubProcess(gatewayPort, "stubs/ships.txt");
		Phone phone = new Phone(Phone.url(Phone.freePort()) + "dll/nmp.dll", Phone.url(gatewayPort));
		phone.waitFor(Form.class, "您正在登陆...");
		phone.press(elJmeUtility.UI_STR_LOGIN);
		phone.waitFor(List.class, "查询方式");
		assertEquals("2", savedIdentity()[3]);

		// With the gateway process gone, the next query fails with a server error, and the
		// connection kind goes back to 1.
		gateway.destroy();
		gateway.waitFor();
		QueryTest.query(phone, MidletJmeQuavaVel.QUERY_SHIP_NAME, "cosco");
		phone.waitFor(Alert.class, "服务器出错，请过后重试！");
		phone.waitFor(List.class, "查询方式");
		assertEquals("1", savedIdentity()[3]);
	}

	@Test
	public void anUnreachableServerAlertsAndExits() throws Exception {
		// Neither the server URL nor the gateway port has a listener.
		Phone phone = new Phone(Phone.url(Phone.freePort()) + "dll/nmp.dll", Phone.url(Phone.freePort()));
		phone.waitFor(Form.class, "您正在登陆...");
		phone.press(elJmeUtility.UI_STR_LOGIN);
		phone.waitFor(Alert.class, "服务器出错，请过后重试！");
		phone.waitForExit(5);
	}

	@Test
	public void noAnswerIn60SecondsIsATimeout() throws Exception {
		// The silent socket serves as both server and gateway; the alert is awaited for 75
		// seconds, past the 60 seconds the test name gives.
		try (ServerSocket silent = new ServerSocket(0)) {
			String url = Phone.url(silent.getLocalPort());
			Phone phone = new Phone(url + "dll/nmp.dll", url);
			phone.waitFor(Form.class, "您正在登陆...");
			phone.press(elJmeUtility.UI_STR_LOGIN);
			phone.waitFor(Alert.class, "传输超时，登陆失败！", 75);
			phone.waitForExit(5);
		}
	}
}
