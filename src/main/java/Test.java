/*
 * Lists, through reflection, every method ServerEngine declares with its return type, then fetches
 * destroyConversation by its parameter signature.
 */
import chat.core.Conversation;
import chat.core.ServerEngine;

import java.lang.reflect.Method;

public class Test {
	public static void main(String[] args) throws Exception {
		//get all methods
		Method methods[] = ServerEngine.class.getDeclaredMethods();
		// getDeclaredMethods includes private methods but not inherited ones.
		for(Method method : methods){
			System.out.println(method.getName() + " - " + method.getReturnType());
		}
		
		//look up a specific method
		Method destroyConversationMethod = ServerEngine.class.getDeclaredMethod("destroyConversation", new Class[] {Conversation.class});
	}
}
