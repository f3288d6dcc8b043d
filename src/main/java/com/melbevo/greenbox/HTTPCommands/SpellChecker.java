package com.melbevo.greenbox.HTTPCommands;

import com.melbevo.greenbox.util.Debug;
import com.swabunga.spell.engine.GenericSpellDictionary;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.Word;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is used to provide spelling suggestions.  A spell checker
 * object is created with a dictionary.
 */
public class SpellChecker
{
    /**
     * The SpellChecker object is a singleton.  This is the pointer to
     * the only instance of the class.
     */
    private static SpellChecker spellChecker = null;

    /**
     * This is the pointer to the actual dictionary used for spell
     * checking.
     */
    private SpellDictionary dictionary = null;

    /**
     * This method is used to obtain a pointer to the spell checker object.
     */
    static synchronized public SpellChecker getInstance(File docRoot)
    {
        // If construction fails, the instance stays null, so the next call tries to load the
        // dictionary again.
        if (spellChecker == null) {
            try {
                spellChecker = new SpellChecker(docRoot);
            } catch (FileNotFoundException e) {
                Debug.append("Failed to locate the spell dictionary.\n" + e.getMessage());
            } catch (IOException e) {
                Debug.append("Failed to open the spell dictionary.\n" + e.getMessage());
            }
        }
        return spellChecker;
    }

    /**
     * This is the class constructor.  It is used to allocate the
     * GenericSpellDictionary object.
     */
    private SpellChecker(File docRoot) throws FileNotFoundException, IOException
    {
        // The dictionary is read from a fixed path below the document root.
        File path = new File(docRoot, "misc/dictionary.txt");
        dictionary = new GenericSpellDictionary(path);
    }

    /**
     * This method is used to return the "best" spelling suggestion for
     * the specified word.
     */
    public String check(String word)
    {
        if (dictionary == null)
            return null;
        List suggestions = null;
        // One dictionary is shared by all callers of the singleton, so lookups are serialized on
        // it.
        synchronized(dictionary) {
            suggestions = dictionary.getSuggestions(word, 10);
        }
        if ((suggestions == null) || suggestions.isEmpty())
            return null;
        // Only the first, best-ranked suggestion is used.
        Word suggestion = (Word)suggestions.get(0);
        if (suggestion == null)
            return null;
        String str = suggestion.getWord();
        // A suggestion equal to the word, or equal to the word with an "s" added, is not reported.
        // This keeps correct words and simple plurals from being flagged.
        if (str.equals(word))
            return null;
        if (str.equals(word + "s"))
            return null;
        return str;
    }

    /**
     * This method is used to return the "best" spelling suggestions for
     * the specified array of words.
     */
    public String[] check(String[] words)
    {
        if ((dictionary == null) || (words == null))
            return null;
        // Each result keeps the index of its word, with null where no suggestion is given.
        String[] results = new String[words.length];
        for (int i=0; i<results.length; i++)
            results[i] = check(words[i]);
        return results;
    }

    /**
     * This method is used to return the "best" spelling suggestions for
     * the specified List of words.
     */
    public List check(List words)
    {
        if ((dictionary == null) || (words == null))
            return null;
        LinkedList results = new LinkedList();
        Iterator iter = words.iterator();
        while (iter.hasNext()) {
            String word = (String)iter.next();
            // Nulls are kept in the list, so the results line up with the input words one to one.
            results.addLast(check(word));
        }
        return results;
    }
}
