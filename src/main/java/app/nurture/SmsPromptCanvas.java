/*
 * Shows a purchase prompt, sends a text message when the user confirms, and reports the outcome to
 * the midlet. screenState sets both the text and the two soft commands: 0 is the offer, 3 is
 * sending, 1 is failure and 2 is success. Confirming in state 0 or 1 shows state 3 and starts
 * sendThread, which sends payload and then switches to 2 or 1. A separate animation thread
 * advances tick so that paint appends growing dots in state 3. commandAction sets state to 1 when
 * success is acknowledged and to 2 when the user quits the offer, then calls finishPurchase.
 */
package app.nurture;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPromptCanvas extends Canvas implements CommandListener, Runnable {
	public byte state = 0;
	nurturanceMID midlet;

	byte screenState = 0;
	private String payload = "YX", text;
	Command cancelCommand;
	Command okCommand;

	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int textY = font.getHeight();
	private int tick;
	private volatile boolean running;
	private String phoneNumber = "558899";

	Thread animThread;
	Thread sendThread;

	public SmsPromptCanvas(nurturanceMID midlet, String counts, String phoneNumber) {
		running = true;
		this.text = "";
		this.textY = 1;
		this.midlet = midlet;
		this.payload = counts;
		this.phoneNumber = phoneNumber;
		this.setCommandListener(this);

		showState((byte)0);
	}

	private void clearCommands() {
		if (okCommand != null) this.removeCommand(okCommand);
		okCommand = null;
		if (cancelCommand != null) this.removeCommand(cancelCommand);
		cancelCommand = null;
	}

	private void setCommands(String leftCmd, String rightCmd) {
		clearCommands();
		// A null or empty label leaves that side without a command. State 3 uses this so the user
		// has nothing to press while the message is being sent.
		if (leftCmd != null && leftCmd != "") {
			okCommand = new Command(leftCmd, Command.SCREEN, 1);
			this.addCommand(okCommand);
		}
		if (rightCmd != null && rightCmd != "") {
			cancelCommand = new Command(rightCmd, Command.BACK, 2);
			this.addCommand(cancelCommand);
		}
	}

	public void showState(byte state) {
		screenState = state;
		// Every state change scrolls the text back to the top.
		textY = 1;
		switch (screenState) {
			case 0:
				switch (midlet.purchaseOption) {
					case 0:
						text = "发送短信原地复活并胜出战斗(资费1.5元)，按确认后发送换取";
						break;

					case 1:
						text = "发送短信增加金钱500魂魄50(资费1.5元)，按确认后发送换取";
						break;

				}
				setCommands("确认", "退出");
				break;
			case 1:
				text = "短信没有发送成功，扣除失败";
				setCommands("重试", "返回");
				break;
			case 2:
				if (midlet.purchaseOption == 0) {
					text = "续费成功，按确定后您可以继续玩游戏.";
				}
				setCommands("确定", "");
				break;
			case 3:
				tick = 0;
				text = "正在发送短信，进行扣费，如果当中提示是否允许发送请选择是， 请等候";
				setCommands("", "");
				break;
		}
		this.repaint();
		this.serviceRepaints();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			switch (screenState) {
				case 0:
				case 1:
					// State 3 is shown before the thread starts. That clears okCommand, so a
					// second confirm cannot start another send.
					showState((byte)3);
					sendThread = new Thread(this);
					sendThread.start();
					break;

				case 2:
					state = 1;
					midlet.finishPurchase();
					break;

			}
		} else if (c == cancelCommand) {
			switch (screenState) {
				case 0:
					state = 2;
					midlet.finishPurchase();
					break;

				case 1:
					showState((byte)0);
					break;

			}
		}
	}

	public void keyPressed(int iKeyCode) {
		if (iKeyCode == Canvas.KEY_NUM2 || this.getGameAction(iKeyCode) == Canvas.UP) {
			// Up moves the text down by 10 pixels and down moves it up, with no bound. The
			// animation thread's repaint then shows the new position.
			textY += 10;
		} else if (iKeyCode == Canvas.KEY_NUM8 || this.getGameAction(iKeyCode) == Canvas.DOWN) {
			textY -= 10;
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(font);
		String dots = "";
		if (screenState == 3) {
			// tick counts 0 to 59, one step every 80 ms, so 0 to 5 dots are drawn and the cycle
			// repeats about every 4.8 s. For example, tick 37 gives 3 dots.
			int t = tick / 10;
			for (int x = 0; x < t; x++) {
				dots += '.';
			}
		}
		DrawUtil.drawWrappedText(g, text + dots, 2, textY, getWidth() - 4, Graphics.TOP|Graphics.LEFT, 0xEEDDFF);
	}

	public void run() {
		// Both threads share this run method, and the current thread decides whether it animates
		// or sends.
		Thread cur = Thread.currentThread();
		if (cur == animThread) {
			while (running) {
				tick = (tick + 1) % 60;
				try {
					Thread.sleep(80);
				} catch (java.lang.InterruptedException ie) {
				}
				this.repaint();
				this.serviceRepaints();
			}
		} else if (cur == sendThread) {
			String smsResponse = "";
			String dest = "sms://" + phoneNumber;
			MessageConnection messageConnection = null;
			try {
				messageConnection = (MessageConnection)Connector.open(dest);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			try {
				TextMessage message = (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(payload);
				message.setAddress(dest);
				messageConnection.send(message);
				messageConnection.close();
			} catch (Exception e) {
				smsResponse = e.toString();
			} finally {
				try {
					if (messageConnection != null) messageConnection.close();
				} catch (IOException ex) {
				}
			}

			// No exception counts as success. On failure, the error text is appended after
			// showState so that showState does not overwrite it.
			if (smsResponse == "") smsResponse = "success";

			if (smsResponse.equals("success") || smsResponse.equals("ordered")) {
				showState((byte)2);
			} else {
				showState((byte)1);
				text = text + " " + smsResponse;
			}
		}
	}

	public void startAnimation() {
		animThread = new Thread(this);
		animThread.start();
	}

	public void stopAnimation() {
		// This only ends the animation loop after its current sleep. The send thread keeps
		// running.
		running = false;
	}

}
