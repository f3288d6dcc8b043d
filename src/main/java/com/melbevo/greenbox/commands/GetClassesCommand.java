/*
 * Answers the GetClasses command by listing the translator class names from Translators, one per
 * line, with a Success status; when built with a lone help argument while debugging is on, it
 * returns usage text instead.
 */
package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.translators.Translators;
import com.melbevo.greenbox.util.Debug;

public class GetClassesCommand implements Command {
    private static final String commandName = "GetClasses";

    /**
     * States if help was called.
     */
    private boolean wantHelp = false;

    public Response run() {
        Response response = new Response();

        if (wantHelp) {
            response.setText("GetClasses: returns a list of translator classes.");
        } else {
            String[] translationClasses = Translators.getTranslationClasses();
            // No list means neither text nor status is set on the returned response.
            if (translationClasses == null) {
                return response;
            }

            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < translationClasses.length; i++) {
                // Every name, the last included, ends in a newline, so two class names give two
                // newline-ended lines.
                buffer.append(translationClasses[i]+"\n");
            }

            response.setText(new String(buffer));

            response.setStatus("Success");
        }

        return response;
    }

    protected GetClassesCommand(String[] args) {
        if (args != null && args.length > 0 && args[0] != null && args[0].equals("help")) {
            wantHelp = Debug.debugging();
        }
    }

    public static String getCommandName() {
        return commandName;
    }

    private GetClassesCommand() {}
}
