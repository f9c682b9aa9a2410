package com.dornevan.app.util;

import android.content.Context;

import com.dornevan.app.models.PlaybackSettings;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Playback markup: {} marks a delete block and [] a pause. Settings are read once, when the shared
 * instance is created.
 */
public class PlaybackUtil {

    Context context;
    PlaybackSettings playbackSettings;

    private static PlaybackUtil instance;

    /**
     * A brace block runs from '{' to the first '}' with no other '{' between, so it may contain []
     * pauses; a pause likewise ends at the first ']'. patSpaces matches runs of horizontal
     * whitespace only and leaves line breaks intact.
     */
    Pattern patBraces = Pattern.compile("\\{[^\\{]*?\\}");
    Pattern patBracket = Pattern.compile("\\[[^\\[]*?\\]");
    Pattern patSpaces = Pattern.compile("[^\\S\\r\\n]+");

    public PlaybackUtil(Context c) {
        context = c;
        playbackSettings = loadPlaybackSettings();
    }

    /**
     * The first caller's context is kept for the life of the process.
     */
    public static PlaybackUtil getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new PlaybackUtil(context);
        }
        return instance;
    }

    public PlaybackSettings getPlaybackSettings()
    {
        return playbackSettings;
    }

    /**
     * The final message is from the message itself stripped of any playback
     * markups such as [] delays or {} deletes.  This is the text that will
     * remain at the end of the playback;
     * @param message with delete and delay playback markups
     * @return text with all markups stripped
     */
    public String getFinalMessage(String message) {

        boolean leadingSpace = false;
        if (message.length() > 0) {
            leadingSpace = message.charAt(0) == ' ';
        }

        // Delete blocks go first, so pauses inside them vanish with them. Example: "Hi{ab[]}[]
        // there" becomes "Hi there".
        String finalMsg = patBraces.matcher(message).replaceAll("");
        finalMsg = patBracket.matcher(finalMsg).replaceAll("");

        // compress multiple spaces into a single space for the property view
        finalMsg = patSpaces.matcher(finalMsg).replaceAll(" ");

        // we are also removing a leading space as our system doesn't appear to
        // like rendering a leading space correctly.  however, we don't want to do this if
        // the user specified a leading space
        if (!leadingSpace && finalMsg.length() > 0) {
            if (finalMsg.charAt(0) == ' ') {
                finalMsg = finalMsg.substring(1, finalMsg.length());
            }
        }

        return finalMsg;
    }

    /**
     * The number of deletes in a recorded message; only looks
     * at the {} blocks used to delete text in a bryq
     * playback
     * @param message
     * @return number of deletes
     */
    public int getDeletesCount(String message) {
        Matcher braceRegMatcher = patBraces.matcher(message);
        int count=0;
        while (braceRegMatcher.find()) {
            count++;
        }

        return count;
    }

    /**
     * Bryq playbacks can have pauses, typically
     * when the user has inserted a [] playback block in a bryq message
     * @param message
     * @return total number of pauses on playback
     */
    public int getPausesCount(String message) {
        Matcher bracketRegMatcher = patBracket.matcher(message);
        int count=0;
        while (bracketRegMatcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * This method returns the total actual playback time in milliseconds
     * of the bryq message.
     *
     * @param message raw bryq message with markups such as {} delete blocks
     *                and [] delay blocks should pass in the full message
     *                including delays and deletes
     * @return total milliseconds for display of the final message on playback
     */
    public int getPlaybackTime(String message) {
        // extract the number of {} and [] blocks
        Matcher braceRegMatcher = patBraces.matcher(message);
        Matcher bracketRegMatcher = patBracket.matcher(message);

        int totalTime = 0;

        // first we need to consider any characters that are deleted with
        // a typical backspace operation, these are enclosed in curly braces

        // in our regex we are considering that there could be a [] square bracket
        // delay pause applied to a backspace or other Delete String operation
        String section;
        String cleanedSection;

        // consider each deletion
        while (braceRegMatcher.find()) {
            // start and ending of any delete operation
            section = message.substring(braceRegMatcher.start(), braceRegMatcher.end());
            cleanedSection = patBracket.matcher(section).replaceAll("");
            cleanedSection = patSpaces.matcher(cleanedSection).replaceAll(" ");
            totalTime += (cleanedSection.length() - 2) * playbackSettings.charDisplayDelay + playbackSettings.deleteBlockDelay;
        }

        // consider each [] bracket used as a pause
        while (bracketRegMatcher.find()) {
           // Pauses inside delete blocks are counted here too, because this matcher scans the
           // whole message.
           totalTime += playbackSettings.pauseDelay;
        }

        String finalMsg = getFinalMessage(message);
        totalTime += finalMsg.length() * playbackSettings.charDisplayDelay;

        // we need to diminish the total time if there are any high surrogate pairs
        // because these characters will happen in one character display event
        int emojicount = 0;
        // Surrogate pairs are counted over the whole message, including deleted text. Each pair
        // removes one charDisplayDelay.
        for(int i=0;i<message.length()-1;i++){
            if(i+1 < message.length()){
                if(Character.isHighSurrogate(message.charAt(i)) && Character.isSurrogatePair(message.charAt(i),message.charAt(i+1))) {
                    emojicount++;
                }
            }
        }

        // remove one character delay for each surrogate pair found
        totalTime = totalTime - emojicount * playbackSettings.charDisplayDelay;

        return totalTime;
    }

    /**
     * Longest delete block (braces excluded, pauses removed, spaces not collapsed) plus final text
     * length. Example: "ab{cde}f" gives 3 + 3 = 6.
     */
    public int getMaxStringPlaybackSize(String message) {
        // extract the {} blocks
        Matcher braceRegMatcher = patBraces.matcher(message);

        int longest = 0;

        // consider each deletion
        while (braceRegMatcher.find()) {
            // start and ending of any delete operation
            String section = message.substring(braceRegMatcher.start(), braceRegMatcher.end());
            int sublength = patBracket.matcher(section).replaceAll("").length() - 2;
            if (sublength > longest) {
                longest = sublength;
            }
        }

        String finalMsg = getFinalMessage(message);
        return longest + finalMsg.length();
    }

    /**
     * Loads the playback settings from the "settings" json file.
     * @return playback settings
     */
    public PlaybackSettings loadPlaybackSettings(){
        // Runs from the constructor. The JSON must hold a top-level "playback_settings" object, or
        // creating the instance fails.
        String jsonFileName = "settings";
        String json = TestDataUtil.getFileJSon(jsonFileName, context);
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        JsonElement jelement = parser.parse(json);
        JsonObject jobject = jelement.getAsJsonObject();
        jobject = jobject.getAsJsonObject("playback_settings");
        PlaybackSettings settings = gson.fromJson(jobject, PlaybackSettings.class);
        return settings;
    }


}
