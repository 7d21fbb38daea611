// Stand-in for the ratings server (getn.php, vote.php) and the image bucket (<size>/<id>_<size>.png),
// which can't be reached here. Start: java stubs/NestServer.java PORT IMAGES_FOLDER
// Its catalogue is the image ids of IMAGES_FOLDER/<size>/<id>_<size>.png; votes are tallied in memory.
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NestServer
{
	// image id -> {number of votes, sum of votes}
	private static final TreeMap<String,long[]>tally=new TreeMap<String,long[]>();
	// "/<size>/<id>_<size>.png" -> its file
	private static final TreeMap<String,File>images=new TreeMap<String,File>();

	public static void main(String args[])throws Exception
	{
		for(File size_folder:new File(args[1]).listFiles(File::isDirectory))
		{
			String suffix="_"+size_folder.getName()+".png";
			for(File file:size_folder.listFiles())
			{
				if(file.getName().endsWith(suffix))
				{
					String id=file.getName().substring(0,file.getName().length()-suffix.length());
					tally.putIfAbsent(id,new long[2]);
					images.put("/"+size_folder.getName()+"/"+file.getName(),file);
				}
			}
		}

		HttpServer server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),Integer.parseInt(args[0])),0);
		server.createContext("/nest/getn.php",exchange->
		{
			// fewest votes first; the sort is stable, so ties stay in id order
			ArrayList<String>ids=new ArrayList<String>(tally.keySet());
			ids.sort(Comparator.comparingLong(id->tally.get(id)[0]));
			int n=Integer.parseInt(query(exchange).get("n"));
			StringBuilder lines=new StringBuilder();
			for(String id:ids.subList(0,Math.min(n,ids.size())))
			{
				lines.append(line(id));
			}
			reply(exchange,200,"text/plain",lines.toString().getBytes());
		});
		server.createContext("/nest/vote.php",exchange->
		{
			Map<String,String>query=query(exchange);
			long vote_data[]=tally.get(query.get("a"));
			if(vote_data==null)
			{
				reply(exchange,404,"text/plain","no such image\n".getBytes());
				return;
			}
			int vote=Integer.parseInt(query.get("v"));
			vote_data[0]++;
			vote_data[1]+=vote;
			reply(exchange,200,"text/plain",line(query.get("a")).getBytes());
		});
		server.createContext("/",exchange->
		{
			File file=images.get(exchange.getRequestURI().getPath());
			if(file==null)
			{
				reply(exchange,404,"text/plain","no such image\n".getBytes());
				return;
			}
			reply(exchange,200,"image/png",Files.readAllBytes(file.toPath()));
		});
		server.start();
		System.out.println("NestServer: "+tally.size()+" images on port "+args[0]);
	}

	private static String line(String id)
	{
		long vote_data[]=tally.get(id);
		return id+","+vote_data[0]+","+(vote_data[0]==0?0.0:(double)vote_data[1]/vote_data[0])+"\n";
	}

	private static Map<String,String>query(HttpExchange exchange)
	{
		HashMap<String,String>query=new HashMap<String,String>();
		for(String pair:exchange.getRequestURI().getQuery().split("&"))
		{
			String key_value[]=pair.split("=",2);
			query.put(key_value[0],key_value.length>1?key_value[1]:"");
		}
		return query;
	}

	private static void reply(HttpExchange exchange,int code,String type,byte body[])throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type",type);
		exchange.sendResponseHeaders(code,body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
