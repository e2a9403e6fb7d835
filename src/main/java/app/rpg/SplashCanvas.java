/*
 * Shows an intro canvas whose constructor loads three images and starts a thread that repaints
 * every 100 ms until done is set, then calls the midlet's restart and ends. Each paint moves the
 * title image up one pixel; below -100 the credit text appears, and below -180, or on any key,
 * done is set.
 */
package app.rpg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable
{
	boolean done;

	Thread thread;

	nurturanceMID midlet;

	Image startImage;

	Image titleImage;

	int textY;

	int textX;

	Image topImage;

	private void loadImages() throws Exception
	{
		startImage = Image.createImage("/res/start.png");
		topImage = Image.createImage("/res/WinTop.png");
		titleImage = Image.createImage("/res/WinString.png");
		textX = ((176 - titleImage.getWidth()) / 2) + 1;
		textY = 200;
		done = false;
	}

	public SplashCanvas(nurturanceMID m)
	{
		midlet = m;
		try
		{
			loadImages();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		thread = new Thread(this);
		thread.start();
	}

	protected final void paint(Graphics g)
	{
		setFullScreenMode(true);
		g.drawImage(startImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(titleImage, textX, textY--, 0);

		if (textY < -100)
		{
			g.setColor(0x5087FF);
			g.drawString("示例工作室制作", 55, 130, 0);
			g.drawString("www.studio.example", 33, 150, 0);
		}
		if (textY < -180)
		{
			done = true;
		}

		// Drawn last so the top image covers the scrolling title.
		g.drawImage(topImage, 0, 0, 0);
	}

	public final void run()
	{
		for (;;)
		{
			if (done)
			{
				midlet.restart();
				return;
			}
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(100);
			} catch (InterruptedException ie)
			{
			}
		}
	}

	public final void keyPressed(int keyCode)
	{
		done = true;
	}
}
