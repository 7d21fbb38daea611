/*
 * Swing panel that paints one image at a fixed size, optionally turned 90 degrees clockwise. Its
 * minimum, preferred and maximum sizes all return the stored dimension, so layouts cannot stretch
 * it.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

class ImagePanel extends JPanel
{
	BufferedImage image;
	Dimension dimension;
	boolean rotate=false;


	public ImagePanel(Dimension dimension,boolean rotate)
	{
		this.rotate=rotate;
		// a rotated image swaps width and height
		if(rotate)
		{
			this.dimension=new Dimension((int)dimension.getHeight(),(int)dimension.getWidth());
		}
		else
		{
			this.dimension=dimension;
		}
	}

	public void loadImage(BufferedImage image)
	{
		this.image=image;

	}

	protected synchronized void paintComponent(Graphics g)
	{

		if(!rotate)
		{
			Graphics2D g2d=(Graphics2D)g;
			AffineTransform tr = new AffineTransform();
			g2d.drawImage(image,tr,this);
		}
		else
		{
			Graphics2D g2d=(Graphics2D)g;
			AffineTransform tr = new AffineTransform();
			tr.setToTranslation(dimension.getWidth(), 0);  // top/left corner of rotated image is at the right edge
			// Rotating about the origin alone would put the image left of the panel, so the
			// translation comes first; for example, a 575x875 image in the swapped 875-wide panel
			// then spans x from 0 to 875.
			tr.rotate(Math.toRadians(90));
			g2d.drawImage(image,tr,this);
		}

	}

	public Dimension getMaximumSize()
	{
		return dimension;
	}

	public Dimension getMinimumSize()
	{
		return dimension;
	}

	public Dimension getPreferredSize()
	{
		return dimension;
	}


}
