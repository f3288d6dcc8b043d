/*
 * Parses the command arguments once in the constructor into fields that run() then reads to pick
 * one of three paths: help text, a lookup in an input or output node of a given filetype, or an
 * xpath lookup on a translator chosen by input and output type. An Element result is returned as
 * XML and an Attribute result as its value text. With "all", the matches from getNodes are
 * returned as XML. A missing translator or xpath turns the status into AbsentArgument.
 */
package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.translators.Translator;
import com.melbevo.greenbox.translators.Translators;
import com.melbevo.greenbox.util.Debug;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Command to return an attribute or element from an XML config
 * file in a particular translator.
 */
public class GetNodeCommand implements Command {
	private static final String commandName = "GetNode";
	
	// Normal command parameters:
	private boolean wantHelp = false;
	private Translator translator = null;
	private String xpath = null;
	private String prefix = null;
	private boolean all = false;
	private boolean getFromDocs = false;
	
	// Input/output node command parameters:
	private boolean fromInput = false;
	private boolean fromOutput = false;
	private String filetype = null;
	
	/**
	 * Help text is enabled only when Debug.debugging() is true; otherwise "help" leaves every
	 * field unset and run() answers AbsentArgument. Fewer than four arguments also leave the
	 * fields unset.
	 */
	protected GetNodeCommand(String[] args) {
		if(args != null && args.length > 0 && args[0] != null &&
				args[0].equals("help")) {
			wantHelp = Debug.debugging();
		} else if(args != null && args.length >= 4) {
			// The node form needs exactly five arguments; six arguments with "input" first fall
			// into the pair form below.
			if(args.length == 5 && (args[0].equalsIgnoreCase("input") ||
					args[0].equalsIgnoreCase("output"))) {
				translator = Translators.getTranslator(args[1]);
				filetype = args[2];
				prefix = args[3];
				xpath = args[4];
				fromInput = args[0].equalsIgnoreCase("input");
				fromOutput = args[0].equalsIgnoreCase("output");
			} else {
				translator = Translators.getTranslator(args[0], args[1]);
				prefix = args[2];
				xpath = args[3];
				
				// The flags are positional: {"xml","pdf","p","//a","all","docs"} sets both, while
				// {"xml","pdf","p","//a","docs"} sets only getFromDocs, because "docs" is tested
				// on the last argument.
				if(args.length >= 5 && args[4].equalsIgnoreCase("all")) {
					all = true;
				}
				
				if(args != null && args[args.length - 1] != null && 
						args[args.length - 1].equalsIgnoreCase("docs")) {
					getFromDocs = true;
				}
			}
		}
	}

	public Response run() {
		Response response = new Response();
		
		// Success is set up front and is kept when the lookup returns null or a node that is
		// neither an Element nor an Attribute, so such a response carries no text or XML.
		response.setStatus("Success");

		if(wantHelp) {
			response.setText("GetNode [inputType] [outputType] [prefix] [xpath] {all} {docs}: Gets\n" +
					"\tan XML attribute or element from the translator that matches\n" +
					"\tthe input and output types. The node is selected using the\n" +
					"\tgiven xpath which uses the given namespace prefix. If \"all\"\n" +
					"\tis specified all matching nodes are returned not just the first.\n" +
					"\tIf \"docs\" is specified the node or nodes are retrieved from the\n" +
					"\tthe translator's documentation, if available.\n\n" +
					"\t\"input\"/\"output\" [id] [filetype] [prefix] [xpath]: Gets\n" +
					"\tan attribute or element from the input or output node of\n" +
					"\ta particular filetype in a particular translation group.");
		} else {
			if((fromInput || fromOutput) && translator != null) {
				// Get node from input or output specified.  
				Object node = null;
				if(fromInput) {
					node = translator.getFromInputNode(filetype, prefix, xpath);
				} else {
					node = translator.getFromOutputNode(filetype, prefix, xpath);
				}
				
				if(node != null && node instanceof Element) {
					response.setXML((Element)node);
				} else if(node != null && node instanceof Attribute) {
					response.setText(((Attribute)node).getValue());
				}
			} else if(translator != null && xpath != null) {
				if(!all) {
					Object node = translator.getNode(prefix, xpath, getFromDocs);	// can return an Element or an Attribute
					
					if(node != null && node instanceof Element) {
						response.setXML((Element)node);
					} else if(node != null && node instanceof Attribute) {
						response.setText(((Attribute)node).getValue());
					}
				} else {
					response.setXML(translator.getNodes(prefix, xpath, getFromDocs));
				}
			} else {
				response.setStatus("AbsentArgument");
			}
		}
		
		return response;
	}

	/**
	 * @return Returns the commandName.
	 */
	public static String getCommandName() {
		return commandName;
	}
	
	private GetNodeCommand() {}
}
