/*
 * Starts stubs/NestServer.java as a child process on a free local port and drives ImagenestVoter
 * against it, typing keys straight into keyTyped and reading the info panel's text fields as
 * label-value pairs. Image downloads first point at a missing path, so the window shows loading,
 * and then at the server. Votes, an ignored key, a skip and a zero vote are each checked on
 * screen. The test then polls getn.php until the server's tallies match the votes typed. The type
 * and shown helpers need find to have set field and image_panel first.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.TreeMap;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ImagenestVoterTest
{
	private String ratings_url;
	private ImagenestVoter voter;
	private JTextField field;
	private ImagePanel image_panel;

	@Test
	@Timeout(value=90,threadMode=Timeout.ThreadMode.SEPARATE_THREAD)
	void votes_skip_and_reach_the_ratings_server()throws Exception
	{
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so the child process
		// can bind it.
		try(ServerSocket socket=new ServerSocket(0))
		{
			port=socket.getLocalPort();
		}
		// Runs the same JDK's java launcher in source-file mode with the port and image folder as
		// arguments.
		Process server=new ProcessBuilder(new File(System.getProperty("java.home"),"bin/java").getPath(),"stubs/NestServer.java",""+port,"stubs/images").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// also when the test times out: the stand-in holds Maven's stderr open until it ends
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		try
		{
			ratings_url="http://localhost:"+port+"/nest";
			// Up to 60 tries 500 ms apart while the child compiles and starts; the lines come back
			// with zero votes, as "id,0,0.0".
			List<String>stand_in_lines=getn(60);
			System.setProperty("ratings.url",ratings_url);
			// the downloads fail at first: the window waits blank, and neither start nor keys wait for an image
			System.setProperty("images.url","http://localhost:"+port+"/missing");
			voter=new ImagenestVoter("thumb",false);
			for(Frame frame:Frame.getFrames())
			{
				if(frame.getTitle().equals("Imagenest Voter"))
				{
					find(frame);
				}
			}
			type('s');
			type('4');
			assertEquals("loading..............",shown().get("Image ID"));
			assertEquals("0",shown().get("Votes"));

			System.setProperty("images.url","http://localhost:"+port);
			// Waits at most 50 times 100 ms for the image to arrive after the URL changes.
			for(int tries=0;tries<50&&shown().get("Image ID").startsWith("loading");tries++)
			{
				Thread.sleep(100);
			}
			// The shown id must be one of the catalogue lines fetched before any vote.
			assertTrue(stand_in_lines.contains(shown().get("Image ID")+",0,0.0"));

			type('4');
			TreeMap<String,String>after_vote=shown();
			assertEquals("1",after_vote.get("Votes"));
			assertEquals("1",after_vote.get("Votes 4"));
			assertEquals("4.0000",after_vote.get("Average Vote"));

			BufferedImage image=image_panel.image;
			// '9' is not a vote key here: the fields and the image object must stay as they were.
			type('9');
			assertEquals(after_vote,shown());
			assertSame(image,image_panel.image);

			type('s');
			// 's' swaps in another image but keeps the total of one vote shown.
			assertNotSame(image,image_panel.image);
			assertEquals("1",shown().get("Votes"));

			// '`' counts as a vote of 0, so the average becomes (4+0)/2 = 2.0000.
			type('`');
			assertEquals("1",shown().get("Votes 0"));
			assertEquals("2.0000",shown().get("Average Vote"));

			// VoteSaver delivers the votes in the background: 4 and 0, two votes in all
			long votes=0;
			double sum=0;
			// Each line is id,count,average, so count times average restores the sum: 1*4.0 +
			// 1*0.0 = 4.0 over 2 votes, polled up to 50 times 100 ms apart.
			for(int tries=0;tries<50&&votes<2;tries++)
			{
				Thread.sleep(100);
				votes=0;
				sum=0;
				for(String line:getn(1))
				{
					String fields[]=line.split(",");
					votes+=Long.parseLong(fields[1]);
					sum+=Long.parseLong(fields[1])*Double.parseDouble(fields[2]);
				}
			}
			assertEquals(2,votes);
			assertEquals(4.0,sum,1e-9);
		}
		finally
		{
			// Stops the child even when an assertion fails.
			server.destroy();
		}
	}

	// the stand-in's getn.php for all its ids, asked until it answers (it compiles first) or tries run out
	private List<String>getn(int tries)throws Exception
	{
		for(int i=1;;i++)
		{
			// n=100 asks for up to 100 ids, enough for the whole catalogue under test.
			try(Scanner sc=new Scanner(new URL(ratings_url+"/getn.php?n=100").openStream()))
			{
				List<String>lines=new ArrayList<String>();
				while(sc.hasNextLine())
				{
					lines.add(sc.nextLine());
				}
				return lines;
			}
			catch(java.io.IOException e)
			{
				// After the last try the IOException goes to the caller; before that, the loop
				// sleeps and asks again.
				if(i>=tries)
				{
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/**
	 * Walks the component tree depth first, so when several JTextFields exist, the last one
	 * visited is kept.
	 */
	private void find(Container container)
	{
		for(Component component:container.getComponents())
		{
			if(component instanceof JTextField)
			{
				field=(JTextField)component;
			}
			if(component instanceof ImagePanel)
			{
				image_panel=(ImagePanel)component;
			}
			if(component instanceof Container)
			{
				find((Container)component);
			}
		}
	}

	// the info panel's fields, as label -> value, read under the lock that updateLabel holds while it sets one
	private TreeMap<String,String>shown()
	{
		TreeMap<String,String>labels=new TreeMap<String,String>();
		synchronized(voter)
		{
			for(Component component:field.getParent().getComponents())
			{
				// Splits at the first ": " only, so a value may itself hold ": "; every sibling of
				// field must be a JTextField with that separator.
				String text[]=((JTextField)component).getText().split(": ",2);
				labels.put(text[0],text[1]);
			}
		}
		return labels;
	}

	private void type(char key)
	{
		// Calls keyTyped on the test thread with a KEY_TYPED event whose key code is VK_UNDEFINED
		// and whose char is the key, as typed characters arrive.
		voter.keyTyped(new KeyEvent(field,KeyEvent.KEY_TYPED,System.currentTimeMillis(),0,KeyEvent.VK_UNDEFINED,key));
	}
}
