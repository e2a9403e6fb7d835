/*
 * Shows a full-screen text prompt for an in-game purchase made by SMS and sends the message on a
 * background thread. setState moves the screen through menu, sending, success and fail, each with
 * its own text and soft commands, and commandAction drives those moves. On leaving, commandAction
 * stores the outcome in the public state field (1 success, 2 cancelled) before calling the
 * MIDlet's finishDialog. run serves two threads told apart by identity: an optional animation loop
 * that advances the dots and repaints, and the send thread, which reports back through setState.
 */
package app.rpg;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsCanvas extends Canvas implements CommandListener, Runnable {

	/**
	 * 父MIDlet
	 */
	nurturanceMID midlet;

	protected static final byte STATE_MENU = 0;
	protected static final byte STATE_FAIL = 1;
	protected static final byte STATE_SUCCESS = 2;
	protected static final byte STATE_SENDING = 3;

	// Command
	Command okCommand, cancelCommand;

	/**
	 * 短信内容
	 */
	String payload = "YX";

	/**
	 * 目标号码
	 */
	String phoneNumber = "558899";
	
	/**
	 * 当前状态
	 */
	public byte state = 0;
	
	/**
	 * 短信发送状态描述
	 */
	private String statusText = "";

	/**
	 * 短信发送线程
	 */
	Thread sendThread;
	
	/**
	 * 动画线程
	 */
	Thread animThread;
	
	/**
	 * 动画线程是否运行
	 */
	private volatile boolean running;
	
	/**
	 * 动画帧计数
	 */
	private int tick;
	
	Font font ;
	
	private int textY;
	
	public SmsCanvas(nurturanceMID midlet, String payload, String pn) {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		font.getHeight();
		textY = 1;
		// running is set here, but the animation loop starts only when startAnimation is called.
		running = true;
		this.midlet = midlet;
		this.payload = payload;
		this.phoneNumber = pn;
		setCommandListener(this);

		setState(STATE_MENU);
	}

	private byte currentState = 0;

	/**
	 * Resets scrolling and repaints at once. For a menuAction other than 0 or 1, STATE_MENU keeps
	 * the previous statusText.
	 */
	public final void setState(byte state) {
		currentState = state;
		textY = 1;
		switch (currentState) {
		case STATE_MENU:
			switch (midlet.menuAction) {
			case 0:
				statusText = "发送短信原地复活并胜出战斗(资费1.5元)，按确认后发送换取";
				break;
			case 1:
				statusText = "发送短信增加金钱500魂魄50(资费1.5元)，按确认后发送换取";
				break;
			}
			setCommands("确认", "退出");
			break;
		case STATE_FAIL:
			statusText = "短信没有发送成功，扣除失败";
			setCommands("重试", "返回");
			break;
		case STATE_SUCCESS:
			if (midlet.menuAction == 0) {
				statusText = "续费成功，请核实，按确定后您可以继续玩游戏.";
			} else {
				statusText = "费用支付成功，按确定后您可以继续玩游戏";
			}
			
			
			setCommands("确定", "");
			break;
		case STATE_SENDING:
			tick = 0;
			statusText = "正在发送短信，进行扣费，如果当中提示是否允许发送请选择是， 请等候";
			// No commands exist while sending, so no second send can start until the thread
			// reports back.
			setCommands("", "");
			break;
		}

		repaint();
		serviceRepaints();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			// ok
			switch (currentState) {
			case STATE_MENU:
			case STATE_FAIL:
				// 显示发送中
				setState(STATE_SENDING);
				// 开始发送短信
				sendThread = new Thread(this);
				sendThread.start();
				break;

			case STATE_SUCCESS:
				// state holds the outcome for the MIDlet, while currentState holds which screen is
				// shown.
				state = 1;
				midlet.finishDialog();
				break;
			}
		} else if (c == cancelCommand) {
			// cancel
			switch (currentState) {
			case STATE_MENU:
				state = 2;
				midlet.finishDialog();
			
				break;

			case STATE_FAIL:
				setState(STATE_MENU);
				break;
			}
		}
	}

	private static void drawWrapped( Graphics g, String str, int x, int y, int width, int anchor, int color )
    {
        g.setColor(color);

        Vector lines = wrapText( str, g.getFont(), width, " ,?!" );  

        for ( int i = 0; i < lines.size(); i++ ) {
            g.drawString( (String) lines.elementAt( i ),
                          x, 
                          y + g.getFont().getHeight() * i,
                          anchor );
        }
    }
	
	/**
	 * Splits text into lines no wider than w pixels, each the longest prefix that fits, pulled
	 * back to end just after a delimiter when it contains one. With 10-pixel characters, w = 30
	 * and no delimiter, "abcdefg" gives "abc", "def", "g". index carries the last line's length as
	 * the start of the next width search.
	 */
	private static Vector wrapText( String text, Font f, int w, String delimiter ) {
        Vector strs = new Vector();

        // 上一行的长度，作为下一行查找的起点
        int index = 1;
        int last;
        int subEnd, c;
        int cInc;

        try {
	        while( !text.equals("")) {
	            // 换行符之前的内容放得下时在换行处断开
	            subEnd = text.indexOf("\n");
	            // A newline serves as the break unless the text before it is too wide. A newline
	            // at position 0 gives subEnd 0 and so an empty line.
	            if (subEnd > 0 && f.stringWidth(text.substring(0, subEnd - 1)) >= w) {
	            	subEnd = -1;
	            }
	            if (subEnd == -1){
		            if (index > text.length()) {
		                subEnd = text.length();
		            } else {
		                subEnd = index;

		                if ( f.stringWidth( text.substring( 0, subEnd ) ) > w ) {
		                    cInc = -1; 
		                } else {
		                    cInc = 1;
		                }                

		                if ( subEnd < text.length() ) {
		                    // Steps one character at a time in the chosen direction until the
		                    // prefix fits and one more character would not, or the text end is
		                    // reached.
		                    while ( f.stringWidth( text.substring( 0, subEnd ) ) > w ||
		                            f.stringWidth( text.substring( 0, subEnd + 1 ) ) <= w ) {
		                        subEnd += cInc;

		                        if ( subEnd == text.length() ) {
		                            break;
		                        }
		                    }
		                }
		            }
		            if ( !delimiter.equals("")) {  
		                c = subEnd;  
		                if ( subEnd < text.length() ) {
		                    // Backs up to just after the nearest delimiter. If none exists, the
		                    // width break c is restored, so text without spaces or these ASCII
		                    // marks, such as Chinese, breaks on width alone.
		                    for (;;) {
		                        if (delimiter.indexOf(text.substring(subEnd - 1, subEnd)) != -1) {
		                            break;
		                        }
		                        subEnd--;
		                        if (subEnd == 0) {
		                            subEnd = c;
		                            break;
		                        }
		                    }
		                }
		            }
	            }
	            last = subEnd;
	            index = last;
	            strs.addElement( text.substring( 0, last ) );

	            if ( last == text.length() ) {
	                text = "";
	            } else { 
	            	text = text.substring( last );
	            	// The newline that ended this line is dropped so it does not start the next
	            	// one.
	            	if (text.substring(0, 1).equals("\n")) {
	            		text = text.substring(1);
	            	}
	            }
	        }
        } catch(Exception e) {
        	// Any exception ends wrapping, and the lines collected so far are returned.
        	System.out.println("getSubsection:" + e);
        }
        return strs;
    }
	
	public final void keyPressed(int keyCode) {
    	if (keyCode == KEY_NUM2 || getGameAction(keyCode) == UP) {
    		// Keys only move textY by 10 pixels, and up shifts the text down to bring earlier
    		// lines back. The change appears on the next repaint, such as the animation loop's.
    		textY += 10;
    	} else if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
    		textY -= 10;
    	}
	}
	
    protected final void paint(Graphics  g ){
        g.setColor(0x0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        
        String str = "";
        if (currentState == STATE_SENDING) {
	        // tick cycles 0 to 59, so the sending text gets 0 to 5 trailing dots, one more every
	        // ten ticks.
	        int ti = tick / 10;
	        for (int i = 0; i < ti; i++) {
	        	str += '.';
	        }
        }
        
        drawWrapped(g, statusText + str, 2, textY, getWidth() - 4, Graphics.TOP | Graphics.LEFT, 0xEEDDFF);

    }

	private void clearCommands() {
		if (okCommand != null) {
			removeCommand(okCommand);
		}
		okCommand = null;
		if (cancelCommand != null) {
			removeCommand(cancelCommand);
		}
		cancelCommand = null;
	}

	public final void run() {
		Thread t = Thread.currentThread();

		if (t == animThread) {
			while (running == true) {
				tick++;
				// At 80 ms per tick a dot is added about every 800 ms.
				tick %= 60;

				try {
					Thread.sleep(80);
				} catch (InterruptedException ie) {
				}
				
				repaint();
				serviceRepaints();
			}

			return;
		}

		if (t == sendThread) {

			// 发送短信
			MessageConnection smsconn = null;
			// ret keeps this same empty literal unless an error replaces it, which the identity
			// check below relies on.
			String ret = "";
			try {
				smsconn = (MessageConnection) Connector.open("sms://"
						+ phoneNumber);
			} catch (IOException iox) {
				ret = "发送短信出错1" + iox.getMessage();
			} catch (SecurityException sex) {
				ret = "发送短信出错2";
			} catch (NullPointerException sex) {
				ret = "发送短信出错3";
			}
			try {
				TextMessage sms = (TextMessage) smsconn
						.newMessage(MessageConnection.TEXT_MESSAGE);
				sms.setPayloadText(payload);
				sms.setAddress("sms://" + phoneNumber);
				smsconn.send(sms);
			
				
				// 关闭Connection
				smsconn.close();
				
			} catch (IOException iox) {
				ret = "发送短信出错4";
			} catch (SecurityException sex) {
				ret = "发送短信出错5";
			} catch (NullPointerException sex) {
				ret = "发送短信出错6";
			} finally {
				try {
					if (smsconn != null) {
						smsconn.close();
					}
				} catch (IOException iox1) {
				}
			}
			if (ret == "") ret = "success";
			if (ret.equals("success") || ret.equals("ordered")) {
				// 扣除成功
				setState(STATE_SUCCESS);
			} else {
				// 设定失败状态
				setState(STATE_FAIL);
				// This is appended after setState has already set the fail text and repainted, so
				// the error code shows on the next repaint.
				statusText += " " + ret;
			}
		}
	}
	
	private void setCommands(String cmd1, String cmd2) {
		// The previous state's commands are removed first, and an empty label adds no command.
		clearCommands();
		// ok
		if (cmd1 != null && cmd1 != "") {
			okCommand = new Command(cmd1, Command.OK, 1);
			addCommand(okCommand);
		}
		
		// cancel
		if (cmd2 != null && cmd2 != "") {
			cancelCommand = new Command(cmd2, Command.BACK, 2);
			addCommand(cancelCommand);
		}
	}
	
	/**
	 * 启动动画线程
	 */
	public final void startAnimation() {
		animThread = new Thread(this);
		animThread.start();
	}
	
	/**
	 * 停止动画线程
	 */
	public final void stopAnimation() {
		// The loop sees this at its next check, after its current sleep and repaint.
		running = false;
	}
	
}
