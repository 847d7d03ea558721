/*
 * Filters a message by splitting it on each mark of a fixed punctuation list in turn, one
 * recursion level per mark, and rebuilding it with the same marks. At every level, each piece
 * between marks is looked up in the vetoed word set. A piece whose lowercased form is in the set
 * has each character replaced by the token, so only whole pieces match, never parts of longer
 * words. The main method loads words from a text file, skipping '#' lines, and asserts that short
 * strings survive unchanged.
 */
package chat.core.forbiddenWords;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/** Divide el mensaje recursivamente por cada signo de puntuaci&oacute;n y
 *  reemplaza las palabras que est&aacute;n en el conjunto de palabras vetadas. */
public class SearchInSetForbiddenWordsFilter implements ForbiddenWordsFilter
{
	/**
	 * Held by reference, not copied, so later changes to the caller's set change what is filtered.
	 * Entries must be lowercase, since only the message side is lowercased.
	 */
	private Set<String> forbiddenWords = null;
	private String token;
	
	/**
	 * Regex forms of the separators, used by split. punctuationsTxt holds the same marks as plain
	 * text at the same index for rejoining, so both arrays must keep one order and length.
	 */
	private String[] punctuations = new String[]{" ", "\\.", "\\|", "'", "¿", "´", "\\+", 
		              "\\{", "\\}", "<", ",", "\\-", "°", "\\!", "\"", "#", "\\$", "%", "&", "/", 
		              "\\(", "\\)", "=", "\\?", "¡", "¨", "\\*", "\\[", "\\]", ";", ":", "_",	"¬", 
		              "\\\\", "~", "\\^", "`", ">"};
	private String[] punctuationsTxt = new String[]{" ", ".", "|", "'", "¿", "´", "+", "{", "}", "<", 
            ",", "-", "°", "!", "\"", "#", "$", "%", "&", "/", "(", ")", "=", "?", "¡", 
            "¨", "*", "[", "]", ";", ":", "_",	"¬", "\\", "~", "^", "`", ">"};
	
	
	public SearchInSetForbiddenWordsFilter(Set<String> forbiddenWords,String token) {
		super();
		this.forbiddenWords = forbiddenWords;
		this.token = token;
	}

	@Override
	public String filterMessage(String message){
		return searchInForbiddenWords(message,0);
	}

	private String searchInForbiddenWords(String message, int i)
	{
		if(punctuations.length<=i)
			return message;
		String filteredMessage = "";
		// A limit of -1 keeps trailing empty pieces, so separators at the end survive the rejoin.
		// For set {abc}, 'Hi ABC.' splits on space into 'Hi' and 'ABC.'. 'ABC.' then splits on '.'
		// into 'ABC' and '', 'ABC' becomes '***', and the result is 'Hi ***.'.
		String[] words = message.split(punctuations[i],-1);
		int j = 0;
		for (String word : words){
			if(j>0)
				filteredMessage+=punctuationsTxt[i];
			word = searchInForbiddenWords(word,i+1);
			// Each character becomes one token, so with a one-character token a masked word keeps
			// its length.
			if (forbiddenWords.contains(word.toLowerCase()))
				filteredMessage+=word.replaceAll(".", token);
			else
				filteredMessage+=word;
			j++;
		}
		// Si el mensaje solo tenia el signo actual, se rellena con el mismo signo
		if(message.length()>0 && filteredMessage.length()==0){
			// Each separator is a single character, so this appends exactly message.length()
			// copies.
			for(; filteredMessage.length()<message.length(); filteredMessage+=punctuationsTxt[i]);
		}
		return filteredMessage;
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
				ForbiddenWordsFilter fwf = new SearchInSetForbiddenWordsFilter(fw,"*");
				
				// These asserts run only when the JVM enables assertions. Each expects the string
				// back unchanged, which holds only if the loaded words include neither 'a' nor
				// 'aa'.
				String msg = "a";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "aa";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = ".a";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "..a";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "a.";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "a..";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = ".a.";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "..a.";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = ".a..";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "..a..";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = ".aa";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "..aa";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "aa.";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "aa..";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = ".aa.";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "..aa.";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = ".aa..";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "..aa..";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				 
				msg = "a.a";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "aa.aa";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "a..a";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = ".a.a";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "a.a.";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				msg = "a..a";
				assert msg.equals(fwf.filterMessage(msg)) : "Error para "+msg;
				
				System.out.println("TODO OK");
			} else
			{
				System.out.println("No hay palabras prohibidas");
			}
		}
	}
}
