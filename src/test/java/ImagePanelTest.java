/*
 * Paints a 4x6 image whose top-left pixel holds MARK through an ImagePanel, once plain and once
 * with rotation, onto a canvas sized from the panel's preferred size. The test then checks where
 * the mark lands: plain keeps it at (0,0), while rotated swaps the canvas to 6x4 and puts it at
 * (5,0), a quarter turn clockwise.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImagePanelTest
{
	private static final int MARK=0xFFFF0000;

	private BufferedImage paint(boolean rotate)
	{
		BufferedImage image=new BufferedImage(4,6,BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0,0,MARK);
		ImagePanel panel=new ImagePanel(new Dimension(4,6),rotate);
		panel.loadImage(image);
		Dimension size=panel.getPreferredSize();
		BufferedImage canvas=new BufferedImage(size.width,size.height,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g=canvas.createGraphics();
		panel.paintComponent(g);
		g.dispose();
		return canvas;
	}

	@Test
	void marked_corner_lands_top_left_or_rotated_to_top_right()
	{
		BufferedImage plain=paint(false);
		assertEquals(4,plain.getWidth());
		assertEquals(6,plain.getHeight());
		assertEquals(MARK,plain.getRGB(0,0));

		BufferedImage rotated=paint(true);
		assertEquals(6,rotated.getWidth());
		assertEquals(4,rotated.getHeight());
		assertEquals(MARK,rotated.getRGB(5,0));
		// Rotated, (0,0) shows the image's bottom-left pixel, which was never set and so is 0 in a
		// new ARGB image; MARK here would mean no turn.
		assertEquals(0,rotated.getRGB(0,0));
	}
}
