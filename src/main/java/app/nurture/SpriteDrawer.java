/*
 * Draws an Image through a new MIDP Sprite on each call so that any Sprite transform can be
 * applied. The point (x, y) ends up as the bottom-centre of the drawn image on the Graphics given
 * at construction.
 */
package app.nurture;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite图片绘制设备，用来绘制各种旋转翻转的图片
 */
public final class SpriteDrawer {

	/**
	 * 绘制设备
	 */
	private Graphics graphics = null;

	public SpriteDrawer(Graphics g) {
		graphics = g;
	}

	/**
	 * 绘制指定旋转变换的图片
	 * @param image 图片
	 * @param x x坐标
	 * @param y y坐标
	 * @param transform 旋转变换
	 */
	public final void drawSprite(Image image, int x, int y, int transform) {
		Sprite sprite = new Sprite(image);
		sprite.defineReferencePixel(0, 0);
		// The reference pixel is the original top-left, and each branch puts it where that pixel
		// lands after the transform; for TRANS_ROT180 it becomes the bottom-right corner.
		// TRANS_NONE and transforms not listed use (x, y) as is.
		if (transform == Sprite.TRANS_ROT180) {
			sprite.setRefPixelPosition(x + image.getWidth() - 1, y
					+ image.getHeight() - 1);
		} else if (transform == Sprite.TRANS_ROT90) {
			sprite.setRefPixelPosition(x + image.getHeight() - 1, y);
		} else if (transform == Sprite.TRANS_ROT270) {
			sprite.setRefPixelPosition(x, y + image.getWidth() - 1);
		} else if (transform == Sprite.TRANS_MIRROR) {
			sprite.setRefPixelPosition(x + image.getWidth() - 1, y);
		} else if (transform == Sprite.TRANS_MIRROR_ROT180) {
			sprite.setRefPixelPosition(x, y + image.getHeight() - 1);
		} else {
			sprite.setRefPixelPosition(x, y);
		}
		sprite.setTransform(transform);
		// Unary minus binds before the shift, so a 15-pixel width moves by (-15)>>1 = -8. A 32x48
		// image at (100, 200) gets its top-left at (84, 152).
		sprite.move(-image.getWidth() >> 1, -image.getHeight());
		sprite.paint(graphics);
	}
}
