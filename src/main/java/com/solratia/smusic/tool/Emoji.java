/*
 * Converts between emoji characters and bracketed index markers like "[em5]", using each emoji's
 * position in one space-separated table. emojiToIndex scans text and replaces each table emoji
 * with its marker. indexToEmoji splits on the marker prefix and puts the table entry back. Both
 * methods split the same table again on every call, share no other state, and return null or empty
 * input unchanged.
 */
package com.solratia.smusic.tool;

import java.util.ArrayList;

public class Emoji {

    /**
     * A token's position in this table is the number used in its marker. Each token is one or two
     * UTF-16 chars, and split(" ") drops the empty token after the trailing space. Reordering or
     * inserting entries changes what every stored marker decodes to.
     */
    static final String tString = "\ud83d\ude0a \ud83d\ude0d \ud83d\ude18 " +
            "\ud83d\ude33 \ud83d\ude21 \ud83d\ude13 \ud83d\ude32 " +
            "\ud83d\ude2d \ud83d\ude01 \ud83d\ude31 \ud83d\ude16 " +
            "\ud83d\ude09 \ud83d\ude0f \ud83d\ude1c \ud83d\ude30 " +
            "\ud83d\ude0c \ud83d\ude20 \ud83d\ude14 \ud83d\ude23 " +
            "\ud83d\ude2a \ud83d\ude04 \ud83d\ude1a \ud83d\ude22 " +
            "\ud83d\ude1d \ud83d\ude02 \ud83d\ude25 \ud83d\ude03 " +
            "\ud83d\ude28 \ud83d\ude12 \ud83d\ude37 \ud83d\ude1e " +
            "\ud83d\udc94 \u2764 \ud83d\udc42 \ud83d\udc44 " +
            "\ud83d\udc43 \ud83d\udc40 \ud83d\udc7d \ud83d\udc7f " +
            "\ud83d\udc98 \ud83d\udc9d \ud83d\udc9c \ud83d\udc9b " +
            "\ud83d\udc9a \ud83d\udc99 \ud83d\udca9 \ud83d\udc4d " +
            "\ud83d\udc48 \ud83d\udc47 \ud83d\udc46 \ud83d\udcaa " +
            "\ud83d\udc4c \u270c \ud83d\udc4a \ud83d\udc4e " +
            "\ud83d\udc49 \u270a \ud83d\udc50 \ud83d\ude4f " +
            "\ud83d\ude4c \ud83d\udc4f \ud83d\udc67 \ud83d\udc66 " +
            "\ud83d\udc71 \ud83d\udc72 \ud83d\udc73 \ud83d\udc74 " +
            "\ud83d\udc75 \ud83d\udc76 \ud83d\udc68 \ud83d\udc69 " +
            "\ud83d\udc78 \ud83d\udc81 \ud83d\udc6f \ud83d\udc77 " +
            "\ud83d\udc82 \ud83d\udc6b \ud83c\udf8e \ud83d\udc6e " +
            "\ud83d\ude46 \ud83d\udeb6 \ud83c\udfc3 \ud83d\ude45 " +
            "\ud83d\udc87 \ud83d\udc83 \ud83d\udc91 \ud83d\udc86 " +
            "\ud83d\udc8f \ud83d\udc7c \ud83d\udc80 \ud83d\udc31 " +
            "\ud83d\udc36 \ud83d\udc2d \ud83d\udc39 \ud83d\udc17 " +
            "\ud83d\udc2e \ud83d\udc37 \ud83d\udc3b \ud83d\udc28 " +
            "\ud83d\udc2f \ud83d\udc38 \ud83d\udc3a \ud83d\udc35 " +
            "\ud83d\udc34 \ud83d\udc0d \ud83d\udc26 \ud83d\udc14 " +
            "\ud83d\udc27 \ud83d\udc1b \ud83d\udc19 \ud83d\udc30 " +
            "\ud83d\udc20 \ud83d\udc33 \ud83d\udc2c \u2600 " +
            "\u2614 \ud83c\udf19 \u2728 \u2b50 " +
            "\ud83d\udca6 \ud83d\udca4 \u2753 \u2757 " +
            "\ud83c\udf0a \u26c4 \u2601 \u26a1 " +
            "\ud83c\udfb5 \ud83c\udf40 \ud83c\udf85 \ud83d\udc7b " +
            "\ud83c\udf3e \ud83d\udd25 \ud83c\udf39 \ud83c\udf43 " +
            "\ud83c\udf83 \ud83c\udf84 \ud83c\udf3a \ud83c\udf42 " +
            "\ud83c\udf41 \ud83c\udf3b \ud83d\udd14 \ud83c\udf89 " +
            "\ud83c\udf8d \ud83c\udf37 \ud83c\udf38 \ud83c\udf34 " +
            "\ud83c\udf88 \ud83d\udcbf \ud83c\udf35 \ud83d\udc90 " +
            "\ud83d\udca1 \ud83c\udfc8 \u26bd \ud83d\udd11 " +
            "\ud83d\udd12 \ud83d\udca3 \ud83d\udc8a \ud83d\udd13 " +
            "\ud83d\udcfa \ud83d\udd2b \ud83d\udcb0 \ud83d\udcbb " +
            "\ud83c\udfa5 \ud83d\udec0 \ud83d\udcec \ud83d\udcf7 " +
            "\ud83c\udfc0 \ud83c\udfb8 \ud83c\udf81 \ud83d\udc8e " +
            "\ud83d\udc59 \ud83c\udfbe \ud83c\udfbf \ud83d\udc51 " +
            "\u2615 \ud83c\udf82 \ud83c\udf02 \ud83c\udfc4 " +
            "\ud83c\udfca \ud83d\udc5c \ud83c\udf70 \ud83c\udf7a " +
            "\ud83d\udc84 \ud83c\udfc6 \ud83d\udc7e \ud83d\udc85 " +
            "\ud83c\udf7b \ud83c\udf78 \ud83d\udc8d \ud83c\udfa4 " +
            "\ud83c\udf66 \ud83c\udf71 \ud83d\ude80 \ud83c\udf4a " +
            "\ud83c\udf72 \ud83c\udf67 \ud83c\udf5c \ud83c\udf5a " +
            "\ud83c\udf45 \ud83c\udf5d \ud83c\udf5b \ud83c\udf46 " +
            "\ud83c\udf49 \ud83c\udf5e \ud83c\udf5f \ud83c\udf54 " +
            "\ud83c\udf58 \ud83c\udf53 \ud83c\udf4e \ud83c\udf59 " +
            "\ud83c\udf76 \ud83c\udf75 \ud83c\udf61 \ud83c\udf63 " +
            "\ud83c\udf4e \ud83c\udf53 \ud83c\udf49 \ud83c\udf46 " +
            "\ud83c\udf45 \ud83c\udf4a \ud83d\ude80 \ud83d\ude91 " +
            "\ud83d\ude92 \ud83d\ude93 \ud83d\ude95 \ud83d\ude83 " +
            "\ud83d\ude97 \ud83d\ude89 \ud83d\ude84 \ud83d\ude99 " +
            "\ud83d\udeb2 \ud83c\udfc1 \ud83d\udeb9 \ud83d\udeba " +
            "\u2b55 \u274c ";

    public static String indexToEmoji(String content) {
        if (content != null && content.length() != 0) {
            StringBuffer sb = new StringBuffer();
            String[] emojis = tString.split(" ");
            // Example: "hi[em0]yo" splits into "hi" and "0]yo". Text before the first marker is
            // kept verbatim by the i == 0 branch; it may be empty, as for "[em0]x".
            String[] pieces = content.split("\\[em");
            int i = 0;
            for (String string : pieces) {
                if (i == 0) {
                    sb.append(string);
                } else {
                    // temp=09913]这里.
                    if (string.contains("]")) {
                        // Limit 2 splits only at the first "]", so list[1] holds all the remaining
                        // text, including any later "]". For example, "0]yo" gives "0" and "yo".
                        String[] list = string.split("\\]", 2);
                        try {
                            // A non-numeric, negative or too large index throws and the exception
                            // is swallowed. The marker then disappears, but the text after "]" is
                            // still appended below.
                            int index = Integer.parseInt(list[0]);

                            sb.append(emojis[index]);
                        } catch (Exception e) {

                        }
                        if (list.length == 2) {
                            sb.append(list[1]);
                        }
                    } else {
                        // A piece without "]" is appended without its "[em" prefix, which the
                        // split has already removed.
                        sb.append(string);
                    }

                }
                i++;
            }


            content = sb.toString();

        }
        return content;
    }

    public static String emojiToIndex(String content) {

        if (content != null && content.length() != 0) {
            StringBuffer sb = new StringBuffer();
            String[] emojis = tString.split(" ");
            // The tokens are copied into a list only to use indexOf. A token listed more than once
            // always encodes to its first position.
            ArrayList<String> emojiList = new ArrayList<>();
            for (String string : emojis) {
                emojiList.add(string);
            }
            for (int i = 0; i < content.length(); i++) {
                char c = content.charAt(i);
                // Single-char tokens are tried first. A lone high surrogate never matches, so it
                // falls through to the two-char lookup.
                int index = emojiList.indexOf(c + "");
                if (index != -1) {
                    sb.append("[em" + index + "]");
                } else {
                    // The last char has no following char to pair with, so it is appended
                    // unchanged.
                    if (i == content.length() - 1) {
                        sb.append(c);
                    } else {
                        // most emoji are a surrogate pair, so try two chars
                        char c2 = content.charAt(i + 1);
                        // Example: the table's first token followed by "!" pairs its two chars
                        // into entry 0, giving "[em0]". The "!" is then the last char, so the
                        // result is "[em0]!".
                        index = emojiList.indexOf(c + "" + c2);
                        if (index != -1) {
                            sb.append("[em" + index + "]");
                            // Skips the second char of the matched pair so it is not looked up
                            // again on its own.
                            i++;
                        } else {
                            // Only c is appended; c2 is examined again on the next pass of the
                            // loop.
                            sb.append(c);
                        }
                    }
                }
            }


            content = sb.toString();

        }

        return content;
    }
}
