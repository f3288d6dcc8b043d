package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.util.Debug;
import com.melbevo.greenbox.util.Properties;

import java.util.Iterator;

/**
 * Command to display or set the internal properties of GreenBox.
 */
public class PropertyCommand implements Command {
	private static final String commandName = "Property";
	
	// Command parameters:
	private boolean wantHelp = false;
	private String name = null;
	private String value = null;

	public Response run() {
		Response response = new Response();

		if(wantHelp) {
			response.setText("Property {name} {value}: gets or sets the value of the named property\n" +
					"	or gets all properties. Set only if debugging.");
		} else if(name != null){
			// Set property value if we have it.
			if(value != null) {
				// A value is only present while debugging, so setting is a debug-only feature. The
				// echo below reads back through Properties.get.
				System.setProperty(name,value);
			}
			// Return property value. 
			response.setText(name + " = " + Properties.get(name));
			response.setStatus("Success");
		} else{
			// List all the properties.
			Iterator it = Properties.propertyNames();
			StringBuffer buf = new StringBuffer();
			while(it.hasNext()) {
				// This local hides the name field. The field is null in this branch.
				String name = (String)it.next();
				buf.append(name);
				buf.append(" = ");
				buf.append(Properties.get(name));
				buf.append('\n');
			}
			response.setText(new String(buf));
			response.setStatus("Success");
		}

		return response;
	}

	/**
	 * @param args Arguments for the command: {name} {value}.
	 */
	protected PropertyCommand(String[] args) {
		if(args != null && args.length > 0 && args[0] != null && args[0].equals("help")) {
			wantHelp = Debug.debugging();
		} else if(args != null && args.length > 0){
			name = args[0];
			// The value is ignored unless debugging, so outside debugging the command only reads.
			if(args.length > 1 && Debug.debugging()) value = args[1];
		}
	}
	
	/**
	 * @return Returns the commandName.
	 */
	public static String getCommandName() {
		return commandName;
	}
	
	private PropertyCommand() {}
}
