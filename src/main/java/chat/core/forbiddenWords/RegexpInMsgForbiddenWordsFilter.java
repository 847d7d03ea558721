/*
 * Filters a message by turning each vetoed word into a case-insensitive regular expression that
 * also takes any run of adjacent punctuation. Every match is replaced with four copies of the
 * token. The patterns run one after another, each over the previous one's output, in the order the
 * word set yields them. The main method loads words from a text file, skipping lines that start
 * with '#', and times ten thousand filter runs.
 */
package chat.core.forbiddenWords;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/** Reemplaza en los mensajes las palabras vetadas mediante expresiones regulares. <br>
 *  La puntuaci&oacute;n pegada a una palabra vetada se reemplaza junto con ella. */
public class RegexpInMsgForbiddenWordsFilter implements ForbiddenWordsFilter
{
	public Set<String> forbiddenWords = null;
	public String token = "*";
	private String punctuationRegExp = "[\\|'¿´\\+\\{\\}<,\\.\\-°\\!\"#\\$%&/\\(\\)=\\?¡¨\\*\\[\\];:_¬\\\\~\\^`>]*";
	
	public RegexpInMsgForbiddenWordsFilter(Set<String> forbiddenWords, String token)
	{
		super();
		this.forbiddenWords = new LinkedHashSet<String>();
		for (String word : forbiddenWords){
			// The word goes in unquoted, so regex metacharacters in it act as syntax. With no word
			// boundaries it also matches inside longer words: for word abc, '¡abc!, abcd' becomes
			// '**** ****d'.
			this.forbiddenWords.add("(?i)"+punctuationRegExp+word+punctuationRegExp+"");
		}
		this.token = token+token+token+token;
	}
	
	@Override
	public String filterMessage(String message){
		for (String word : forbiddenWords){
			message = message.replaceAll(word, token);
		}
		return message;
	}

	public static void main(String a[]){
		File f = new File("C:/tmp/forbidden.txt");
		if(f.exists()){
			String line;
		    BufferedReader br = null;
		    Set<String> fw = new LinkedHashSet<String>();
		    try{
		        br = new BufferedReader(new FileReader(f));
		        while ((line = br.readLine()) != null){
		        	if (!line.startsWith("#"))
		        		fw.add(line);
		        }
		    }catch(IOException e){
		        e.printStackTrace();
		    }finally{
		        if (br != null){
			        try {
			            br.close();
			        }catch (IOException e){
			            e.printStackTrace();
			        }
		      }
		    }
			if(fw.size()>0)
			{
				ForbiddenWordsFilter fwf = new RegexpInMsgForbiddenWordsFilter(fw,"*");
				
				long t1 = System.currentTimeMillis();
				for(int i=0; i<10000; i++)
					fwf.filterMessage("pitos!. bReAsts Penisilina necesita la pitonisa por mordedura de una piton");
				long t2 = System.currentTimeMillis();
				System.out.println("REGEXP_IN_MESSAGE - Tiempo: "+ (t2-t1) +" ("+ ((t2-t1)/1000)+"seg)");
				System.out.println(fwf.filterMessage("pitos!. bReAsts Penisilina necesita la pitonisa por mordedura de una piton"));
			} else
			{
				System.out.println("No hay palabras prohibidas");
			}
		}
	}

}
