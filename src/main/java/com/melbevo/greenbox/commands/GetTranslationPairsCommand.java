package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.translators.Translators;
import com.melbevo.greenbox.util.Debug;

/**
 * Command to return a list of the available translation pairs.
 */
public class GetTranslationPairsCommand implements Command {
	private static final String commandName = "GetPairs";
	
	// Command parameter:
	private String className = null;
	private boolean wantHelp = false;

	public Response run() {
		Response response = new Response();

		
		if(wantHelp) {
			response.setText("GetPairs {className}: Gets a list of all the translation pairs.\n" +
					"	The first string in the response is the input type,\n" +
					"	the second is the output type, and the third is the\n" +
					"	translation group. After this are listed products that\n" +
					"	are authorized to do the translation, or 'all' if all\n" +
					"	products are permitted the translation.\n" +
					"	If className is given then only translation pairs in\n" +
					"	the class are returned.");
		} else {
			// If className is null then it will return all the translation pairs.
			String[] pairs = Translators.getTranslationPairs(className);
			// If no pairs are returned, the response goes back without a status.
			if(pairs == null) return response;
			
			StringBuffer buf = new StringBuffer();
			for(int i = 0; i < pairs.length; ++i) {
				// One pair per line.
				buf.append(pairs[i] + "\n");
			}
			
			response.setText(new String(buf));
			response.setStatus("Success");
		}
		
		return response;
	}

	/**
	 * @param args Arguments for the command.
	 */
	protected GetTranslationPairsCommand(String[] args) {
		if(args != null && args.length > 0 && args[0] != null)
			if(args[0].equals("help")) {
				wantHelp = Debug.debugging();
			} else {
				// Any first argument other than "help" filters the pairs by class. "help" outside
				// debugging leaves className null, so every pair is listed.
				className = args[0];
			}
	}
	
	/**
	 * @return Returns the commandName.
	 */
	public static String getCommandName() {
		return commandName;
	}
	
	private GetTranslationPairsCommand() {}
}
