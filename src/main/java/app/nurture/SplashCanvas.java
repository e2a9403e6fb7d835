/*
 * Plays the closing story crawl. A thread lowers scrollY by one every 100 ms, from 130 down to
 * -145, and then calls midlet.restart(). paint draws the logo on a fixed 128x128 area, plus the
 * credit lines spaced 15 pixels apart whose y lies between 42 and 108. Once scrollY is below -122,
 * it also draws a studio caption.
 */
package app.nurture;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
	Thread scrollThread;
	nurturanceMID midlet;

	int scrollY;
	int textX;

	Image logo;

	static final String[] credits = {"经过无数场恶战", "，尼古拉终于击", "败了黑暗之龙的", "军队，闯过了黑", "暗之月，但他能", "否打败黑暗之龙", "，能否顺利的解", "救白金龙，解救", "苦难的普兰尼特", "大陆？请您继续", "关注龙与魔法城"};

	public SplashCanvas(nurturanceMID owner) {
		midlet = owner;
		try {

			this.loadLogo();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		scrollThread = new Thread(this);
		scrollThread.start();
	}

	private void loadLogo() throws Exception {
		logo = Image.createImage("/image/start.png");
		textX = 18;
		scrollY = 130;
	}

	public void keyPressed(int key) {
		// The first key press jumps to -125 so the caption shows. A press at or below -125 sets
		// -160, which ends the loop at its next check.
		if (scrollY <= -125) {
			scrollY = -160;
			return;
		}
		scrollY = -125;
	}

	protected void paint(Graphics g) {
		this.setFullScreenMode(true);

		g.setColor(60, 92, 145);
		g.fillRect(0, 0, 128, 128);
		g.drawImage(logo, 7, 3, Graphics.TOP | Graphics.LEFT);

		g.setColor(80, 135, 255);
		for (int i = 0; i < credits.length; i++) {
			if (scrollY + 15 * i > 42 && scrollY + 15 * i < 108) {
				g.drawString(credits[i], textX, scrollY + 15 * i, 0);
			}
		}
		if (scrollY < -122) {
			g.setColor(80, 135, 255);
			g.drawString("星火工作室制作", 32, 70, 0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawString("www.studio.example", 15, 90, 0);
		}
	}

	public void run() {
		while (scrollY > -145) {
			scrollY--;
			this.repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(100);
			} catch (java.lang.InterruptedException ex) {
			}
		}
		midlet.restart();
	}

}
