/*
 * Pairs a decoded image with its id for the download queue.
 */
import java.awt.image.BufferedImage;

public class ImageData
{
	public String image_id;
	public BufferedImage image;
}
