/*
 * Filters the translation pairs down to those whose input type equals the argument and returns one
 * "outType group" line per match with status Success, even when nothing matches.
 */
package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.translators.Translators;
import com.melbevo.greenbox.util.Debug;

import java.text.BreakIterator;

/**
 * Command to get the output types supported for a given
 * input type.
 */
public class GetOutputsCommand implements Command {
	private static final String commandName = "GetOutputs";
	
	// Command parameters:
	private boolean wantHelp = false;
	private String inputType = null;

	public Response run() {
		Response response = new Response();

		if(wantHelp) {
			response.setText("GetOutputs [inputType]: gets the translator output types\n" + 
					"\t for the given input type.");
		} else if(inputType != null) {
			String[] pairs = Translators.getTranslationPairs();
			// A null pair list returns the response with no status set.
			if(pairs == null) return response;
			BreakIterator boundary = BreakIterator.getWordInstance();
			StringBuffer outputs = new StringBuffer();
			for(int i = 0; i < pairs.length; ++i) {
				boundary.setText(pairs[i]);
				// Java evaluates arguments left to right, so each pair of next() calls skips the
				// separator and ends at the following word: for "xml pdf grp" the boundaries are
				// 0,3,4,7,8,11, which gives "xml", "pdf" and "grp".
				String inType = pairs[i].substring(boundary.first(),boundary.next());
				String outType = pairs[i].substring(boundary.next(),boundary.next());
				String group = pairs[i].substring(boundary.next(),boundary.next());
				if(inType.equals(inputType)) {
					outputs.append(outType + ' ' + group + '\n');
				}
			}
			response.setText(new String(outputs));
			response.setStatus("Success");
		} else {
			response.setStatus("AbsentArgument");
		}
		
		return response;
	}

	/**
	 * @param args Arguments for the command.
	 */
	protected GetOutputsCommand(String[] args) {
		if(args != null && args.length > 0 && args[0] != null &&
				args[0].equals("help")) {
			wantHelp = Debug.debugging();
		} else if(args != null && args.length >= 1 && args[0] != null){
			// Any non-null first argument other than "help" becomes the input type; later
			// arguments are ignored.
			inputType = args[0];
		}
	}

	/**
	 * @return Returns the commandName.
	 */
	public static String getCommandName() {
		return commandName;
	}
	
	private GetOutputsCommand() {}
}
