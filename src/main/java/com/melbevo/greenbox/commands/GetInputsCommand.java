/*
 * Answers the GetInputs command by scanning every translation pair from Translators and, for each
 * whose output type equals the requested one, writing a line with the pair's input type and
 * translator name. The output type is the first argument; a lone help argument gives usage text
 * only while debugging is on.
 */
package com.melbevo.greenbox.commands;

import com.melbevo.greenbox.translators.Translators;
import com.melbevo.greenbox.util.Debug;

import java.text.BreakIterator;

public class GetInputsCommand implements Command {
    private static final String commandName = "GetInputs";

    /**
     * States if help was called.
     */
    private boolean wantHelp = false;

    /**
     * The output type.
     */
    private String outputType = null;

    public Response run() {
        Response response = new Response();

        if (wantHelp) {
            response.setText("GetInputs [outputType]: gets the input types for the\n"
                             +"\tgiven output type."
                             );
        } else if (outputType == null) {
            // Set when the constructor got no usable first argument.
            response.setStatus("AbsentArgument");
        } else {
            String[] translationPairs = Translators.getTranslationPairs();
            if (translationPairs == null) {
                return response;
            }

            // Parse the translationPairs into the individual fields.
            String inputType;
            String pairOutputType;
            String translatorName;

            // Used to parse the strings into tokens.
            BreakIterator it = BreakIterator.getWordInstance();

            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < translationPairs.length; i++) {
                // Parse the data apart. Each string is expected to hold
                // inputType outputType translatorName.
                it.setText(translationPairs[i]);
                // Each next() is evaluated left to right, so the second and third substrings skip
                // the separator segment: for "text html Conv" the boundaries are 0, 4, 5, 9, 10,
                // 14, giving "text", "html" and "Conv". Each field must therefore be one word with
                // a single separator between fields.
                inputType = translationPairs[i].substring(it.first(),it.next());
                pairOutputType = translationPairs[i].substring(it.next(),it.next());
                translatorName = translationPairs[i].substring(it.next(),it.next());

                if (pairOutputType.equals(outputType)) {
                    // The match is exact and case-sensitive; each line holds the input type and
                    // translator name separated by a space.
                    buffer.append(inputType+' '+translatorName+'\n');
                }
            }

            response.setText(new String(buffer));

            response.setStatus("Success");
        }

        return response;
    }

    protected GetInputsCommand(String[] args) {
        if (args != null && args.length > 0 && args[0] != null && args[0].equals("help")) {
            wantHelp = Debug.debugging();
        } else if (args == null || args.length < 1 || args[0] == null) {
            return;
        } else {
            outputType = args[0];
        }
    }

    public static String getCommandName() {
        return commandName;
    }

    private GetInputsCommand() {}
}
