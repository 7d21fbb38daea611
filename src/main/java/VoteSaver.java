/*
 * Background thread that sends queued votes to the ratings service one at a time, blocking until a
 * vote arrives and printing each reply line.
 */
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;

public class VoteSaver extends Thread
{
	private LinkedBlockingQueue<VoteData>vote_queue;

	public VoteSaver(LinkedBlockingQueue<VoteData>vote_queue)
	{
		this.vote_queue=vote_queue;
	}

	public void run()
	{
		// Any failure is logged and the loop resumes; the vote taken for that request is not put
		// back.
		while(true)
		{
			try{
			while(true)
			{
				saveVote();
			}
			}
			catch(Throwable t){t.printStackTrace();}
		}
	}

	private void saveVote()throws Exception
	{
		VoteData vd=vote_queue.take();
		String url=System.getProperty("ratings.url","https://ratings.example/nest")+"/vote.php?a="+vd.image_id+"&v="+vd.vote;
		InputStream urlstream=new URL(url).openStream();
		Scanner s=new Scanner(urlstream);
		while(s.hasNextLine())
		{
			System.out.println(s.nextLine());
		}
		urlstream.close();
	}
}
