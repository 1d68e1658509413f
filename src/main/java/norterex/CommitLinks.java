package norterex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommitLinks {
    /**
     * A hash is a hex run of 8 to 12 or 40 characters, or of the length from
     * CommitParsers.hashFormat, with no word character or slash on either side; the lookarounds
     * keep hex inside longer words or paths from matching.
     */
    private static final Pattern HASH_PATTERN = Pattern.compile("(?<![\\w/])(?:[0-9a-fA-F]{8,12}|[0-9a-fA-F]{40}|[0-9a-fA-F]{" + CommitParsers.hashFormat.hashLength() + "})(?![\\w/])");

    static boolean isHash(@NotNull String text) {
        return HASH_PATTERN.matcher(text).matches();
    }

    @Nullable
    static String extractCommitHash(@NotNull String url) {
        String s = url;
        if (url.startsWith("norterex://selectCommit?"))
            s = url.substring("norterex://selectCommit?".length());
        return isHash(s) ? s : null;
    }

    @NotNull
    static String linkifyMarkdown(@NotNull String markdown) {
        StringBuilder sb = new StringBuilder(markdown.length());
        // Non-null inside a fenced block; it holds the opening fence so only a matching closer
        // ends the block.
        CodeFence activeFence = null;
        int pos = 0;
        while (pos < markdown.length()) {
            int lineEnd = markdown.indexOf('\n', pos);
            if (lineEnd < 0) lineEnd = markdown.length();
            String line = markdown.substring(pos, lineEnd);

            // Lines inside a fence, the closing fence included, are copied verbatim so hashes in
            // code blocks stay plain text.
            if (activeFence != null) {
                sb.append(line);
                if (isFenceClose(line, activeFence))
                    activeFence = null;
            } else {
                CodeFence open = parseFence(line);
                if (open != null) {
                    sb.append(line);
                    activeFence = open;
                } else {
                    sb.append(linkifyLine(line));
                }
            }
            // A newline is written back only if one ended this line, so a trailing newline is kept
            // exactly as it was.
            if (lineEnd < markdown.length())
                sb.append('\n');
            pos = lineEnd + 1;
        }
        return sb.toString();
    }

    static boolean isUrl(@NotNull String text) {
        return text.regionMatches(true, 0, "http://", 0, "http://".length()) ||
                text.regionMatches(true, 0, "https://", 0, "https://".length());
    }

    private static String commitUrl(@NotNull String hash) {
        return "norterex://selectCommit?" + hash;
    }

    // escaped characters, existing links and URLs stay as they are; commit hashes become links
    @NotNull
    private static String linkifyLine(@NotNull String line) {
        StringBuilder sb = new StringBuilder(line.length());
        int pos = 0;
        while (pos < line.length()) {
            char c = line.charAt(pos);
            // An escaped character is copied with its backslash so it cannot start a link, a code
            // span or a hash.
            if (c == '\\' && pos + 1 < line.length()) {
                sb.append(line, pos, pos + 2);
                pos += 2;
                continue;
            }
            int linkEnd = c == '[' ? findLinkEnd(line, pos) : -1;
            if (linkEnd >= 0) {
                sb.append(line, pos, linkEnd);
                pos = linkEnd;
            } else if (c == '`') {
                int fence = countRun(line, pos, '`');
                int close = findClosingRun(line, pos + fence, fence, '`');
                if (close >= 0) {
                    String content = line.substring(pos + fence, close);
                    String leading = matchLeadingHash(content);
                    if (leading != null) {
                        appendLinkWithTarget(sb, content, leading);
                    } else {
                        sb.append(line, pos, close + fence);
                    }
                    pos = close + fence;
                } else {
                    sb.append(c);
                    ++pos;
                }
            } else if (isUrl(line.substring(pos))) {
                // The URL is copied up to the next whitespace, so hex inside it is never linked.
                int end = skipToken(line, pos);
                sb.append(line, pos, end);
                pos = end;
            } else {
                Matcher m = HASH_PATTERN.matcher(line);
                // Transparent bounds let the lookbehind see the character before pos, so a hex run
                // that follows a letter or slash is not taken as a hash.
                m.useTransparentBounds(true);
                m.region(pos, line.length());
                if (m.lookingAt()) {
                    appendLink(sb, m.group());
                    pos = m.end();
                } else {
                    sb.append(c);
                    ++pos;
                }
            }
        }
        return sb.toString();
    }

    private static void appendLink(@NotNull StringBuilder sb, @NotNull String hash) {
        appendLinkWithTarget(sb, hash, hash);
    }

    private static void appendLinkWithTarget(@NotNull StringBuilder sb, @NotNull String label, @NotNull String hash) {
        sb.append('[');

        // Backslashes and brackets in the label are escaped so they cannot end the link text
        // early.
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            if (c == '\\' || c == '[' || c == ']')
                sb.append('\\');
            sb.append(c);
        }
        sb.append("](").append(commitUrl(hash)).append(')');
    }

    @Nullable
    private static String matchLeadingHash(@NotNull String content) {
        Matcher m = HASH_PATTERN.matcher(content);
        return m.lookingAt() ? m.group() : null;
    }

    // the end of a link [text](url) or [text][ref], else -1
    private static int findLinkEnd(@NotNull String line, int open) {
        // Returns the index just past the link, skipping escaped characters; nested parentheses
        // are counted, so "[a](b(c))" returns 9, its full length.
        int close = indexOfUnescaped(line, open + 1, ']');
        // A ']' at the end of the line, or one followed by anything but '[' or '(', does not end a
        // link.
        if (close < 0 || close + 1 >= line.length())
            return -1;
        char next = line.charAt(close + 1);
        if (next == '[') {
            int ref = indexOfUnescaped(line, close + 2, ']');
            return ref >= 0 ? ref + 1 : -1;
        } else if (next == '(') {
            int depth = 1;
            for (int i = close + 2; i < line.length(); i++) {
                if (line.charAt(i) == '\\' && i + 1 < line.length()) {
                    ++i;
                } else if (line.charAt(i) == '(') {
                    ++depth;
                } else if (line.charAt(i) == ')' && --depth == 0) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    private static int indexOfUnescaped(@NotNull String line, int start, char target) {
        for (int i = start; i < line.length(); i++) {
            if (line.charAt(i) == '\\' && i + 1 < line.length()) {
                ++i;
            } else if (line.charAt(i) == target) {
                return i;
            }
        }
        return -1;
    }

    private static int countRun(@NotNull String line, int start, char c) {
        int i = start;
        while (i < line.length() && line.charAt(i) == c) ++i;
        return i - start;
    }

    /**
     * Only a run of exactly run characters closes the span, and other runs are skipped whole: with
     * run 1 in "a``b`", the double run is passed over and the lone backtick's index is returned.
     */
    private static int findClosingRun(@NotNull String line, int start, int run, char c) {
        for (int i = start; i < line.length(); i++) {
            if (line.charAt(i) != c)
                continue;
            int r = countRun(line, i, c);
            if (r == run)
                return i;
            i += r - 1;
        }
        return -1;
    }

    private static int skipToken(@NotNull String line, int start) {
        int i = start;
        while (i < line.length() && !Character.isWhitespace(line.charAt(i)))
            ++i;
        return i;
    }

    /**
     * An opening fence is up to three spaces, then at least three backticks or tildes; text after
     * the run is not checked.
     */
    @Nullable
    private static CodeFence parseFence(@NotNull String line) {
        int pos = 0;
        while (pos < line.length() && pos < 3 && line.charAt(pos) == ' ')
            ++pos;
        if (pos >= line.length() || line.charAt(pos) != '`' && line.charAt(pos) != '~')
            return null;
        char marker = line.charAt(pos);
        int len = countRun(line, pos, marker);
        return len >= 3 ? new CodeFence(marker, len) : null;
    }

    /**
     * A closer needs the same marker, a run at least as long as the opener's and only whitespace
     * after it, so a "````" block is not ended by "```".
     */
    private static boolean isFenceClose(@NotNull String line, @NotNull CodeFence open) {
        int pos = 0;
        while (pos < line.length() && pos < 3 && line.charAt(pos) == ' ')
            ++pos;
        if (pos >= line.length() || line.charAt(pos) != open.marker())
            return false;
        int len = countRun(line, pos, open.marker());
        return len >= open.length() && line.substring(pos + len).trim().isEmpty();
    }
}
