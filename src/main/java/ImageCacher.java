/*
 * Background thread that keeps the shared image queue filled up to IMAGES_TO_CACHE entries. Each
 * pass asks the ratings service for a batch of image ids, downloads each image at the configured
 * size, puts it on the queue, then has the voter refresh its cache count and show an image if it
 * has none. The voter starts two of these threads on the same queue.
 */
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

public class ImageCacher extends Thread
{

	public static final int IMAGES_TO_CACHE=20;
	private LinkedBlockingQueue<ImageData>image_cache;
	private ImagenestVoter iv;
	private String size;

	public ImageCacher(LinkedBlockingQueue<ImageData>image_cache,ImagenestVoter iv,String size)
	{
		this.size=size;
		this.image_cache=image_cache;
		this.iv=iv;

	}

	public void run()
	{
		// The outer loop restarts the download loop after any failure, so a bad request or image
		// only logs a stack trace instead of ending the thread.
		while(true)
		{
			try
			{
				while(true)
				{
					tryDownload();
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	private void tryDownload()throws Exception
	{
		int to_download;

		if(image_cache.size()>=IMAGES_TO_CACHE)
		{
			sleep(100);
			return;
		}
		else
		{
			// Batches hold at most five: with 17 cached, min(5, 3) fetches 3; with 10 cached, 5.
			to_download=Math.min(5,(IMAGES_TO_CACHE-image_cache.size()));
		}


		String url=System.getProperty("ratings.url","https://ratings.example/nest")+"/getn.php?n="+to_download;	
		LinkedList<String>imagenest_image_ids=new LinkedList<String>();

		// each line starts with an image id, followed by comma separated fields
		InputStream urlstream=new URL(url).openStream();
		Scanner sc=new Scanner(urlstream);
		while(sc.hasNextLine())
		{
			String s=sc.nextLine();
			StringTokenizer st=new StringTokenizer(s,",");
			imagenest_image_ids.add(st.nextToken());
		}

		urlstream.close();


		for(String image_id:imagenest_image_ids)
		{
			ImageData idata=new ImageData();
			idata.image_id=image_id;
			String download_url=System.getProperty("images.url","http://image-bucket.example")+"/"+size+"/"+image_id+"_"+size+".png";

			idata.image=ImageIO.read(new URL(download_url));

			image_cache.put(idata);

			iv.updateLabel("Download Cache",""+image_cache.size());
			iv.setNewImageIfNone();
		}

	}
}
