/**
 * Carries one image id and its 0 to 5 rating to the saver.
 */
public class VoteData
{
	public String image_id;
	public int vote;
}
