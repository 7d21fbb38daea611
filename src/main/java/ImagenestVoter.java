/*
 * Swing front end for rating images from 0 to 5 by keyboard. The constructor builds the frame with
 * an image panel and a column of read-only info fields, then starts one vote-saving thread and two
 * caching threads that share the queues held here. Key presses take the current image's id, queue
 * a vote, update the tallies and move to the next cached image, while caching threads call back to
 * fill the panel when it has no image. Label updates and image changes are synchronized on this
 * object because they arrive from both the Swing thread and the caching threads.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ImagenestVoter implements KeyListener
{

	private Dimension image_dimension;
	private boolean rotate;


	public static final Color BG_COLOR=new Color(15,15,15);
	public static final Color FG_COLOR=new Color(120,120,120);


	/**
	 * Maps the size name, which also appears in image download paths, to the unrotated panel size
	 * in pixels; an unknown name gives a null dimension, and construction throws a
	 * NullPointerException when the blank image is made.
	 */
	public static final TreeMap<String,Dimension>SIZE_MAP=new TreeMap<String,Dimension>();
	static
	{
		SIZE_MAP.put("thumb",new Dimension(575,875));
		SIZE_MAP.put("large",new Dimension(1150,1750));
	}


	private JFrame main_frame;
	private JPanel info_panel;
	private ImagePanel image_panel;

	/**
	 * Volatile because keyTyped reads it without the lock while setNewImage writes it; null means
	 * nothing is shown and votes are ignored.
	 */
	private volatile ImageData current_image;

	private TreeMap<String,InfoLabel>info_labels;
	private LinkedBlockingQueue<ImageData>cached_images;
	private LinkedBlockingQueue<VoteData>votes_to_save;

	/**
	 * Running totals for the average, kept as numbers rather than read back from label text.
	 */
	private long vote_count=0;
	private long vote_sum=0;
	

	public static void main(String args[])throws Exception
	{
		new ImagenestVoter("thumb",false);
	}

	public ImagenestVoter(String size,boolean rotate)throws Exception
	{
		this.rotate=rotate;
		image_dimension=SIZE_MAP.get(size);

		cached_images=new LinkedBlockingQueue<ImageData>();
		votes_to_save=new LinkedBlockingQueue<VoteData>();
		info_labels=new TreeMap<String,InfoLabel>();


		main_frame=new JFrame("Imagenest Voter");
		main_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		main_frame.setSize(300,300);
		main_frame.setBackground(BG_COLOR);
		main_frame.setContentPane(new JPanel(new GridBagLayout()));
		main_frame.getContentPane().setBackground(BG_COLOR);

	
		// Listening on the frame and on every display field keeps keys working whichever of them
		// has focus.
		main_frame.addKeyListener(this);
	
		addImage();

		addInfoPanel();

		// Each name is the key later passed to updateLabel and incLabel, so the strings must match
		// exactly; "Votes 0" to "Votes 5" are rebuilt from the typed digit.
		addLabel("Image ID","loading..............");
		addLabel("Download Cache","0");
		addLabel("Votes","0");
		addLabel("Average Vote","eggs");
		addLabel("Votes 0","0");
		addLabel("Votes 1","0");
		addLabel("Votes 2","0");
		addLabel("Votes 3","0");
		addLabel("Votes 4","0");
		addLabel("Votes 5","0");
	


		main_frame.pack();
		main_frame.setVisible(true);

		// Workers start only after the frame is visible, since the cachers call back into the
		// labels and panel built above.
		new VoteSaver(votes_to_save).start();
		new ImageCacher(cached_images,this,size).start();
		new ImageCacher(cached_images,this,size).start();

		// Shows an image if one is already cached; otherwise the first cacher to store one does
		// it.
		setNewImageIfNone();
	}

	private void addInfoPanel()
	{
		// Thirty rows leave room beyond the ten labels added in the constructor.
		info_panel=new JPanel(new GridLayout(30,1,15,5));
		info_panel.setBackground(BG_COLOR);
		GridBagConstraints c=new GridBagConstraints();
		c.gridheight=0;
		c.gridwidth=1;
		c.fill=GridBagConstraints.NONE;
		c.insets=new Insets(5,5,5,5);
		c.anchor=GridBagConstraints.FIRST_LINE_START;

		main_frame.getContentPane().add(info_panel,c);
	}

	private JTextField newDisplayField()
	{
		JTextField field=new JTextField();
		field.setForeground(FG_COLOR);
		field.setEditable(false);
		field.setBorder(null);
		field.setBackground(BG_COLOR);
		field.addKeyListener(this);
		field.setFont(new JLabel().getFont());
		return field;
	}

	private void addLabel(String label,String value)
	{
		
		info_labels.put(label,new InfoLabel(label,value));
		info_panel.add(info_labels.get(label).field);
	}

	public synchronized void updateLabel(String label,String value)
	{
		// An unregistered label name gives null here and a NullPointerException.
		info_labels.get(label).update(value);
	}

	public synchronized void incLabel(String label)
	{
		// The count is read back from the label's text value, so the label must hold a whole
		// number; "Votes 3" at 7 becomes 8.
		long v=Long.parseLong(info_labels.get(label).value);
		v++;
		updateLabel(label,""+v);		
	}

	private BufferedImage getBlankImage()
	{
		return new BufferedImage((int)image_dimension.getWidth(),(int)image_dimension.getHeight(),BufferedImage.TYPE_4BYTE_ABGR);
	}

	private void addImage()
	{
		image_panel=new ImagePanel(image_dimension,this.rotate);

		GridBagConstraints c=new GridBagConstraints();
		c.gridheight=0;
		c.gridwidth=1;
		c.fill=GridBagConstraints.NONE;
		c.insets=new Insets(5,5,5,5);
		c.anchor=GridBagConstraints.FIRST_LINE_START;

		image_panel.setMaximumSize(image_dimension);
		image_panel.setMinimumSize(image_dimension);
		image_panel.setPreferredSize(image_dimension);

		main_frame.getContentPane().add(image_panel,c);	
		// A blank transparent image of the panel size is shown until a real one is cached.
		image_panel.loadImage(getBlankImage());

	}

	public void keyReleased(KeyEvent e)
	{}

	public void keyPressed(KeyEvent e)
	{}

	public void keyTyped(KeyEvent e)
	{
		int key=e.getKeyChar();
		// 's' skips the current image without voting.
		if(key=='q')	
		{
			System.exit(0);
		}
		if(key=='s')
		{
			setNewImage();
		}
		if(current_image!=null)
		{
			// backtick is an alternative key for a zero vote
			if(key=='`')
			{
				key='0';
			}
			if(key>='0'&&key<='5')
			{
				// The key is one of '0' to '5' here, so parsing its character gives the vote, e.g.
				// '3' gives 3.
				int vote=Integer.parseInt(""+(char)key);
				VoteData vd=new VoteData();
				vd.image_id=current_image.image_id;
				vd.vote=vote;
				try{
					votes_to_save.put(vd);
				}catch(InterruptedException z){z.printStackTrace();}


				incLabel("Votes");
				incLabel("Votes "+((char)key));
				vote_sum+=vote;
				vote_count++;

				// Averages the running sums to four places, e.g. votes 5, 3 and 4 give 12/3 =
				// 4.0000.
				updateLabel("Average Vote",new DecimalFormat("0.0000").format((double)vote_sum/vote_count));

				setNewImage();
			}
		}
	}
	
	// takes only an image already cached: with none, the panel is blank until setNewImageIfNone shows the next
	private synchronized void setNewImage()
	{
		try{
			ImageData idata=cached_images.poll();
			current_image=idata;

			if(idata==null)
			{
				image_panel.loadImage(getBlankImage());
				updateLabel("Image ID","loading..............");
				main_frame.repaint();
				return;
			}

			image_panel.loadImage(idata.image);

			updateLabel("Image ID",idata.image_id);
			// Shows the count after removal, so it drops by one for each image shown.
			updateLabel("Download Cache",""+cached_images.size());

			main_frame.repaint();
		}catch(Exception e){e.printStackTrace();}
	}

	// ImageCacher calls this for each image it caches
	public synchronized void setNewImageIfNone()
	{
		// Only fills an empty slot, so an image being voted on is never replaced by a new
		// download.
		if(current_image==null)
		{
			setNewImage();
		}
	}

	/**
	 * Pairs a display field with its name and value; the field always shows "name: value".
	 */
	public class InfoLabel
	{
		JTextField field;
		String value;
		String label_string;
		public InfoLabel(String label_string,String value)
		{
			field=newDisplayField();
			this.label_string=label_string;
			this.value=value;
			update();
		}

		public void update(String value)
		{
			this.value=value;
			update();
		}

		public void update()
		{
			field.setText(label_string+": "+value);
			field.repaint();
		}
	}

}
